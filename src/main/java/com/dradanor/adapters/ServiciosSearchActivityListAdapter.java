/*
 * Turns a list of string maps, one per business, into search result rows, and reuses inflated rows
 * through a ViewContainer kept in each view's tag. getView first puts every widget back to the
 * plain-row state, then fills in name, address, town, phone and a formatted distance. Rows whose
 * "suscriptor" is "1" show a rating, photo, offer count and notification checkbox in place of the
 * phone. A checkbox click calls configNotificaciones, which posts the new state with the stored
 * email, writes it into the row's map on success and redraws the list either way. The adapter
 * keeps the caller's list by reference, so changes to its maps show after the next redraw.
 */
package com.dradanor.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.SearchActivityList;
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.constants.Constants;
import com.dradanor.imageloaders.ImageManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class ServiciosSearchActivityListAdapter extends BaseAdapter {
	/**
	 * Rows are read straight from this list by position, so getCount, getItem and getView always
	 * reflect its current contents.
	 */
	private ArrayList<HashMap<String, String>> listSearch_data;
	private SearchActivityList search_activity;
	/**
	 * Static and reassigned by every constructor call, so all instances inflate with the inflater
	 * from the most recently built adapter.
	 */
	private static LayoutInflater search_inflater = null;

	/**
	 * Used only for subscriber rows, to load the photo into the row's image while its progress bar
	 * is shown.
	 */
	public ImageManager imageManager;

	// Constructor
	public ServiciosSearchActivityListAdapter( SearchActivityList searchActivityList, ArrayList<HashMap<String, String>> list_Origin ) {		
		this.search_activity=searchActivityList;
		this.listSearch_data=list_Origin;
		search_inflater = (LayoutInflater) search_activity
				.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		imageManager = new ImageManager(search_activity.getApplicationContext());
	}

	@Override
	public int getCount() {
		return listSearch_data.size();
	}

	@Override
	public Object getItem(int position) {
		return listSearch_data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable if the list is reordered or changed.
		return position;
	}
	


	@SuppressLint("InflateParams") @Override
	public View getView(final int position, View view, ViewGroup parent) {


		View vi = view;

		 ViewContainer viewContainer;



		// Only a new row inflates the layout and looks up its views. A recycled row reuses the
		// holder from its tag, so the star tint and initial hiding below run once per inflated
		// view.
		if (vi == null) {
			vi = search_inflater.inflate(R.layout.servicios_search_activity_list_item, null);

			viewContainer = new  ViewContainer();

			viewContainer.categoria_list_adapter_image = (ImageView) vi.findViewById(R.id.mismarcaslistsimagesitemmismarcas); 
			viewContainer.categoria_list_adapter_progress = (ProgressBar) vi.findViewById(R.id.mismarcaslistprogressbar);
			viewContainer.mRatingBar = (RatingBar) vi.findViewById(R.id.coloredRatingBar1);
			// The cast requires the rating bar's progress drawable to be a LayerDrawable with at
			// least three layers; layer index 2 is tinted opaque blue (0x0F, 0x73, 0xb9).
			LayerDrawable stars = (LayerDrawable) viewContainer.mRatingBar.getProgressDrawable();
			stars.getDrawable(2).setColorFilter(Color.argb(0xff, 0x0F, 0x73, 0xb9), PorterDuff.Mode.SRC_ATOP);
			viewContainer.mRatingBar.setVisibility(View.GONE);


			viewContainer.nombre_negocio = (TextView) vi.findViewById(R.id.mismarcaslistitemmismarcas1); // title
			viewContainer.metros_distancia = (TextView) vi.findViewById(R.id.mismarcaslistitemmismarcas3);
			viewContainer.direccion_negocio = (TextView) vi.findViewById(R.id.mismarcaslistitemmismarcas4);
			viewContainer.pueblo_negocio = (TextView) vi.findViewById(R.id.mismarcaslistitemmismarcas5);
			viewContainer.telefono_texto = (TextView) vi.findViewById(R.id.telefono_texto);
			viewContainer.telefono_negocio = (TextView) vi.findViewById(R.id.telefono_from_json);
			viewContainer.meters = (TextView) vi.findViewById(R.id.mismarcaslistitemmismarcas2);

			viewContainer.apariciones_image = (ImageView) vi.findViewById(R.id.apariciones_image);

			viewContainer.apariciones = (TextView) vi.findViewById(R.id.apariciones);

			viewContainer.mCheckBox = (CheckBox) vi.findViewById(R.id.categoriaslistitemimaageview);
			viewContainer.mCheckBox.setVisibility(View.GONE);

			vi.setTag(viewContainer);

		}else{
			viewContainer = (ViewContainer) vi.getTag();
		}

		// Rows are recycled, so every widget a subscriber row may change is reset here first.
		// Without this, a reused subscriber view would keep its rating, checkbox or offer count
		// when bound to a plain row.
		viewContainer.telefono_negocio.setVisibility(View.VISIBLE);
		viewContainer.telefono_texto.setVisibility(View.VISIBLE);
		viewContainer.mCheckBox.setVisibility(View.GONE);

		viewContainer.apariciones.setVisibility(View.GONE);
		viewContainer.apariciones_image.setVisibility(View.GONE);

		HashMap<String, String> negocio = listSearch_data.get(position);

		// Must be non-null: it is compared at the subscriber test with no null check.
		String suscriptor = negocio.get("suscriptor");

		viewContainer.nombre_negocio.setText(negocio.get("nombre"));
		viewContainer.direccion_negocio.setText(negocio.get("direccion"));
		viewContainer.pueblo_negocio.setText(negocio.get("pueblo"));
		viewContainer.telefono_texto.setText("Tel.  ");
		viewContainer.telefono_negocio.setText(negocio.get("telefono"));

		viewContainer.mRatingBar.setVisibility(View.GONE);
		viewContainer.categoria_list_adapter_image.setVisibility(View.GONE);
		viewContainer.categoria_list_adapter_progress.setVisibility(View.GONE);

		// Precondition: every row needs a non-null "distancia", because this line and the test
		// below run outside the try. Only a trailing ".0" is stripped, so "1500.0" becomes "1500"; a value
		// with other decimals fails to parse and the text is cleared.
		String distancia_string = negocio.get("distancia").replaceAll("\\.0$", "");

		try {
			// Example: "1500.0" becomes 1500, shown as "1.5 km."; "750.0" becomes "750 m.".
			// DecimalFormat uses the default locale, so the decimal separator may be a comma.
			int distancia = Integer.parseInt(distancia_string);
			
			if (distancia >= 1000){
				float distancia_float = ((float) distancia) / 1000.0f;
				DecimalFormat formatter = new DecimalFormat();
				formatter.setMaximumFractionDigits(2); 
				viewContainer.metros_distancia.setText(String.valueOf(formatter.format(distancia_float)) + " km.");  
			}else{
				viewContainer.metros_distancia.setText(String.valueOf(distancia) + " m.");
			}
			
		}catch (Exception e){
			viewContainer.metros_distancia.setText("");
		} 

		// Visibility follows the raw string, not whether parsing worked. "" or "0.0" hide the
		// distance; "0" shows "0 m."; "12.5" fails to parse, so the view stays visible but empty.
		if (!negocio.get("distancia").equals("") && !negocio.get("distancia").equals("0.0")){
			viewContainer.metros_distancia.setVisibility(View.VISIBLE);
			viewContainer.meters.setVisibility(View.VISIBLE);
			// The unit is already part of metros_distancia's text, so this label is left blank.
			viewContainer.meters.setText("");
		}else{
			viewContainer.metros_distancia.setVisibility(View.GONE);
			viewContainer.meters.setVisibility(View.GONE);
		}


		// if suscriptor es 1 -> puntuacion, apariciones, foto, notificacion
		if (suscriptor.equals("1")){
			viewContainer.mCheckBox.setVisibility(View.VISIBLE);
			viewContainer.mRatingBar.setVisibility(View.VISIBLE);
			viewContainer.categoria_list_adapter_progress.setVisibility(View.VISIBLE);
			viewContainer.categoria_list_adapter_image.setVisibility(View.VISIBLE);
			viewContainer.telefono_negocio.setVisibility(View.GONE);
			viewContainer.telefono_texto.setVisibility(View.GONE);

			viewContainer.nombre_negocio.setText(negocio.get("nombre"));
			viewContainer.direccion_negocio.setText(negocio.get("direccion"));
			viewContainer.pueblo_negocio.setText(negocio.get("pueblo"));

			String apariciones = negocio.get("apariciones");

			// Example: null or "0" hide the offer count, "1" shows "1 oferta", and "3" shows "3
			// ofertas".
			if (apariciones == null || "0".equals(apariciones)){
				viewContainer.apariciones.setVisibility(View.GONE);
				viewContainer.apariciones_image.setVisibility(View.GONE);
			}else{

				viewContainer.apariciones.setVisibility(View.VISIBLE);
				viewContainer.apariciones_image.setVisibility(View.VISIBLE);

				if ("1".equals(apariciones)){
					viewContainer.apariciones.setText((String) negocio.get("apariciones")+ " oferta");
				}else{
					viewContainer.apariciones.setText((String) negocio.get("apariciones") + " ofertas");	
				}

			}

			// Must be a parseable number. A null or malformed "valoracion" throws out of getView,
			// because no try wraps it.
			double valoracion_string = Double.parseDouble(negocio.get("valoracion"));	

			viewContainer.mRatingBar.setRating((float)valoracion_string);			                     
			// The photo URL is the API image base, then "suscriptores/", then the row's "foto"
			// value.
			imageManager.displayImage(ClicoAPI.getImgUrl() + "suscriptores/" + negocio.get("foto"), viewContainer.categoria_list_adapter_image, viewContainer.categoria_list_adapter_progress);

			String notificaciones = negocio.get("notificaciones");

			// Only the exact string "0" leaves the box unchecked; any other value, null included,
			// shows it checked.
			if ("0".equals(notificaciones)){
				viewContainer.mCheckBox.setChecked(false);
				viewContainer.mCheckBox.setSelected(false);
			}else{
				viewContainer.mCheckBox.setChecked(true);
				viewContainer.mCheckBox.setSelected(true);			
			}

			// A final copy lets the listener reach this row's widgets.
			final ViewContainer container = viewContainer;

			// The listener is replaced on every bind, so it always captures the position currently
			// shown. Plain rows keep whatever listener they had, but their checkbox is hidden.
			viewContainer.mCheckBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HashMap<String, String> negocio = listSearch_data.get(position);

					Log.d("SearchAdapter", "onClick " + (String) negocio.get("comentarios"));

					// CheckBox has already toggled itself before onClick runs, so isChecked() is
					// the new wanted state. The map is updated once the server has kept it.
					if(container.mCheckBox.isChecked()){		

						configNotificaciones( negocio.get("comentarios") , true, container, negocio );

					} else {				
						configNotificaciones( negocio.get("comentarios") , false, container, negocio );
					}
				}
			});

		} 

		return vi;
	}





	/**
	 * The map is changed only when the server answers with success. On failure, or when no email
	 * is stored, only notifyDataSetChanged runs, so the row is redrawn from its unchanged
	 * "notificaciones" value and the user's toggle is undone.
	 */
	private void configNotificaciones(String id, Boolean activado, final ViewContainer viewContainer, final HashMap<String, String> negocio) {

		final Boolean activado_final = activado;     // para acceder a activado en onSuccess()

		SharedPreferences appArgs = search_activity.getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);		
		// An empty email is treated as not registered: no request is sent, and the info toast
		// shows instead.
		String email = appArgs.getString("email", "");

		Log.d("DradaNorServiciosNegociosAdapter", "id: " + id + ", activado: " + activado + 
				", email: " + email + ", tipo: negocio");

		if (!email.isEmpty()) {
			
			RequestParams params = new RequestParams();
			// The id sent is the row's "comentarios" value, with "activado" as "1" or "0".
			params.put("item_id", id);
			params.put("email", email);
			params.put("item_tipo", "negocio");
			if (activado){
				params.put("activado", "1");
			}else{
				params.put("activado", "0");
			}

			ClicoAPI.post("config_notificaciones.php", params, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response){
					Log.d("DradaNorServiciosNegociosAdapter", "Response: " + response);					

					// The checkbox and the map are both set, so the next redraw keeps the new
					// state.
					if (activado_final){
						viewContainer.mCheckBox.setChecked(true);
						viewContainer.mCheckBox.setSelected(true);
						negocio.put("notificaciones", "1");
					}else{
						viewContainer.mCheckBox.setChecked(false);
						viewContainer.mCheckBox.setSelected(false);
						negocio.put("notificaciones", "0");						
					}
					// Rows show what their maps hold, also when this row's view now shows another one.
					notifyDataSetChanged();

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
					Log.d("DradaNorServiciosNegociosAdapter", "Error: " + errorResponse);
					notifyDataSetChanged();
					Toast.makeText(search_activity, Constants.no_conexion_servidor, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String errorString,Throwable throwable){  
					Log.d("DradaNorServiciosNegociosAdapter", "Error: " + errorString);
					notifyDataSetChanged();
					Toast.makeText(search_activity, Constants.no_conexion_servidor, Toast.LENGTH_SHORT).show();
				}
			});  			


		} else {
			// mensaje 'para configurar notificaciones debe registrarse'
			makeInfoToast();
			notifyDataSetChanged();
		}


	}

	/**
	 * Shows a short, centred toast with the custom info layout, telling the user that registration
	 * is needed.
	 */
	private void makeInfoToast() {
		LayoutInflater inflater = search_activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_info_toast,
		    (ViewGroup) search_activity.findViewById(R.id.toast_info_layout));

		TextView vt = (TextView) layout.findViewById(R.id.toast_text_1);
		vt.setText( Constants.no_access_without_registered );

		Toast toast = new Toast(search_activity.getBaseContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();

	}

	/**
	 * Holds one row's views, so a recycled view can be bound again without repeated findViewById
	 * calls.
	 */
	public static class ViewContainer {

		public ProgressBar categoria_list_adapter_progress;
		public RatingBar mRatingBar;  
		public ImageView categoria_list_adapter_image;
		public CheckBox mCheckBox;
		public TextView apariciones;
		public ImageView apariciones_image;
		public TextView nombre_negocio;
		public TextView metros_distancia;
		public TextView direccion_negocio;
		public TextView pueblo_negocio;
		public TextView telefono_texto;
		public TextView telefono_negocio;
		public TextView meters;

	}

}
