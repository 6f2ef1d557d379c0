/*
 * Binds a list of string maps, one per subcategory, to rows that show the subcategory name, an
 * optional count with a star icon, and a notifications checkbox. Tapping the checkbox sends the
 * new state and the stored email to the notifications endpoint. On success the row's map gets its
 * new "notificaciones" value and the list is rebound. On a failure, or when no email is stored,
 * the list is only rebound, so rows show the map's unchanged state. The caller's list object is
 * held directly, so the maps edited here are the caller's own.
 */
package com.dradanor.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.cityserviceandroid.promocions.PromocionesSubcategoriasActivityList;
import com.dradanor.constants.Constants;
import com.dradanor.imageloaders.ImageManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class DradaNorPromocionesSubcategoriasListAdapter extends BaseAdapter {

	
	/**
	 * Static, so each new adapter overwrites the inflater that every instance uses; it is set
	 * before any row is inflated.
	 */
	private static LayoutInflater cDradaNorPromocionesSubcategorias_list_inflater=null;

	private PromocionesSubcategoriasActivityList promocionesSubcategoriasActivityList;

	/**
	 * Held by reference: `configNotificaciones` writes into these maps in place, and `updateData`
	 * swaps the whole list.
	 */
	private ArrayList<HashMap<String, String>> promocionesSubcategoriasActivityList_data;
	public ImageManager imageManager;

	private  String myemail;


	public DradaNorPromocionesSubcategoriasListAdapter(PromocionesSubcategoriasActivityList promocionesSubcategoriasActivityList,ArrayList<HashMap<String, String>> result) {

		this.promocionesSubcategoriasActivityList = promocionesSubcategoriasActivityList;
		promocionesSubcategoriasActivityList_data = result;
		cDradaNorPromocionesSubcategorias_list_inflater = (LayoutInflater)promocionesSubcategoriasActivityList.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		

	    imageManager = new ImageManager(promocionesSubcategoriasActivityList.getApplicationContext());

	}

	public int getCount() {
		return promocionesSubcategoriasActivityList_data.size();
	}

	public Object getItem(int position) {
		return promocionesSubcategoriasActivityList_data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		final ViewContainer viewContainer;

		// A new row is inflated and its child views cached in the tag once; recycled rows reuse
		// that cached holder.
		if(convertView == null)
		{

			// Inflating without a parent is what the `InflateParams` lint suppression above
			// covers.
			vi = cDradaNorPromocionesSubcategorias_list_inflater.inflate(R.layout.promociones_subcategoria_activity_list_item, null);
		    viewContainer = new ViewContainer();
			viewContainer.nombre_negocio = (TextView) vi.findViewById(R.id.nombre_subcategoria);
			viewContainer.mCheckBox = (CheckBox)vi.findViewById(R.id.categoriaslistitemimaageview);
			
			viewContainer.estrella = (ImageView) vi.findViewById(R.id.estrella);
			viewContainer.apariciones = (TextView) vi.findViewById(R.id.apariciones);
			vi.setTag(viewContainer);
		
		}
		else
		{
			viewContainer=(ViewContainer)vi.getTag();

		}

		if(promocionesSubcategoriasActivityList_data != null && !promocionesSubcategoriasActivityList_data.isEmpty())
		{

		   HashMap<String, String> categoria = promocionesSubcategoriasActivityList_data.get(position);

		   viewContainer.nombre_negocio.setText(categoria.get("subcategoria"));

		   // The count shows only when the key exists and is not the exact string "0". For
		   // example, "3" shows the star and "3", while null or "0" hides both.
		   if(categoria.get("apariciones") != null && !categoria.get("apariciones").equals("0"))
		   {
		   	viewContainer.estrella.setVisibility(View.VISIBLE);
		   	viewContainer.apariciones.setVisibility(View.VISIBLE);
		   	viewContainer.apariciones.setText(categoria.get("apariciones"));
		   }
		   else
		   {
		   	viewContainer.estrella.setVisibility(View.GONE);
		   	viewContainer.apariciones.setVisibility(View.GONE);
		   }

		   String notificaciones = categoria.get("notificaciones");
		   // Only the exact string "0" leaves the box unchecked; "1", any other text, or a missing
		   // key all show it checked.
		   if("0".equals(notificaciones))
		   {
			viewContainer.mCheckBox.setChecked(false);
            viewContainer.mCheckBox.setSelected(false);
		   }
		   else
		   {
			viewContainer.mCheckBox.setChecked(true);
			viewContainer.mCheckBox.setSelected(true);

		   }

		   // The listener is replaced on every bind, so a recycled row never acts on the position
		   // it showed before.
		   final ViewContainer container = viewContainer;
		   viewContainer.mCheckBox.setOnClickListener(new View.OnClickListener() {

	                @Override
	                public void onClick(View v) {

						HashMap<String, String> categoria = new HashMap<String, String>();
	            		// The map is read again at click time from the current list, using the
	            		// position this row was bound with.
	            		categoria = promocionesSubcategoriasActivityList_data.get(position);
						   
					    // The CheckBox has already toggled when onClick runs, so `isChecked` is
					    // the state the user just asked for, not the old one.
					    if (container.mCheckBox.isChecked()) {

					    	configNotificaciones(categoria.get("id"),true,container,categoria);
	                    } else {
							
							configNotificaciones(categoria.get("id"),false,container,categoria);
	                    }


	                }
	        });

		}
		else
		{
			viewContainer.nombre_negocio.setText("No hay promociones para esta categoría");
			viewContainer.estrella.setVisibility(View.GONE);
		   	viewContainer.apariciones.setVisibility(View.GONE);
		   	viewContainer.mCheckBox.setChecked(false);
		}


		return vi;
	}



	/**
	 * Reads the email saved in the "clicoSharedPrefs" preferences; an empty string means no user
	 * is signed in. The request is asynchronous, so this method returns before the map or the
	 * checkbox changes. The row's checkbox keeps its toggled look until a callback or a rebind
	 * runs.
	 */
	private void configNotificaciones(String id,Boolean activado, final ViewContainer viewContainer, final HashMap<String, String> categoria)
	{
		SharedPreferences mPrefs = promocionesSubcategoriasActivityList.getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
		String email = mPrefs.getString("email", "");

		Log.d("DradanorPromocionesSubcategoriasListAdapter","id: "+id+", activado: "+activado+", email: "+email+", tipo: categoria");


		if(!email.isEmpty())
		{
			RequestParams params = new RequestParams();
			params.put("item_id",id);
			params.put("email",email);
			params.put("item_tipo","categoria");
			// The server receives the state as the strings "1" or "0", the same encoding `getView`
			// reads back from "notificaciones".
			if(activado)
			   params.put("activado","1");
			else
			   params.put("activado","0");

			ClicoAPI.post("config_notificaciones.php", params, new JsonHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		        Log.d("DradanorPromocionesSubcategoriasListAdapter","Response: "+response);

		        // The map is updated only here, after the server answered, so its value always
		        // reflects the last confirmed state.
		        if(activado)
		        {
		        	viewContainer.mCheckBox.setChecked(true);
                    viewContainer.mCheckBox.setSelected(true);
                    categoria.put("notificaciones","1");

		        }
		        else
		        {
		        	viewContainer.mCheckBox.setChecked(false);
                    viewContainer.mCheckBox.setSelected(false);
                    categoria.put("notificaciones","0");
		        }
		        // Rows show what their maps hold, also when this row's view now shows another one.
		        notifyDataSetChanged();
		         
		    }
		    // On either failure the map keeps its old value, and the rows are bound again to
		    // show that old state.
		    @Override
		    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		        Log.d("DradanorPromocionesSubcategoriasListAdapter","Error: "+errorResponse);
		        notifyDataSetChanged();
		        Toast.makeText(promocionesSubcategoriasActivityList, Constants.no_conexion_servidor, Toast.LENGTH_SHORT).show();
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
		    	Log.d("DradanorPromocionesSubcategoriasListAdapter","Error: "+errorResponse);
		    	notifyDataSetChanged();
		    	Toast.makeText(promocionesSubcategoriasActivityList, Constants.no_conexion_servidor, Toast.LENGTH_SHORT).show();
		    }

		    });
		}
		else
		{
			//mostrar mensaje que está opción necesita que se ingrese o se registre el usuario.
			makeInfoToast();
			// Rebinding resets the toggled checkbox to the map's stored value, which undoes the
			// tap.
			notifyDataSetChanged();
		}


	}






	/**
	 * Caches a row's child views so `findViewById` runs once per inflated row rather than on every
	 * bind.
	 */
	public static class ViewContainer
	{
		public TextView nombre_negocio;
		public CheckBox mCheckBox;
		public ImageView estrella;
		public TextView apariciones;
	}

	/**
	 * Only the reference is replaced; rows are not redrawn until the caller calls
	 * `notifyDataSetChanged`.
	 */
	public void updateData(ArrayList<HashMap<String, String>> listadoSubcategorias){
		promocionesSubcategoriasActivityList_data = listadoSubcategorias;
	}

	/**
	 * Builds a short toast centred on screen. It uses a custom layout whose text is set to the
	 * registration-needed message.
	 */
	private void makeInfoToast()
	{
	  

		LayoutInflater inflater = promocionesSubcategoriasActivityList.getLayoutInflater();
		View layout1 = inflater.inflate(R.layout.custom_info_toast,(ViewGroup) promocionesSubcategoriasActivityList.findViewById(R.id.toast_info_layout));
		TextView vt=(TextView)layout1.findViewById(R.id.toast_text_1);
		vt.setText(Constants.no_access_without_registered);

		Toast toast = new Toast(promocionesSubcategoriasActivityList.getBaseContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout1);
		toast.show();
	}
	
}
