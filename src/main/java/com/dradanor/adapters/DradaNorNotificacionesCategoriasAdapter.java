/*
 * Shows notification categories inside NotificacionesFragment as rows with an image and a
 * checkbox, so the user can switch each category on or off. Each bind sets the checkbox from the
 * row map's "notificaciones" value and attaches two listeners. Checkbox clicks go to
 * configNotificaciones, which posts the new state to the server, and image clicks on checked rows
 * open NotificacionesPorSubCategorias with the row's id. The row maps change only after the server
 * call succeeds, and notifyDataSetChanged then rebinds the visible rows from them. Context comes
 * from the fragment's getActivity() at each use, so every call here needs the fragment attached.
 */
package com.dradanor.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.constants.Constants;
import com.dradanor.imageloaders.ImageManager;
import com.dradanor.notificaciones.NotificacionesFragment;
import com.dradanor.notificaciones.NotificacionesPorSubCategorias;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

/** DradaNor adapter for Notificaciones Fragment Categorias*/
public class DradaNorNotificacionesCategoriasAdapter extends BaseAdapter{
	
	private String myemail;
	
	private ArrayList<HashMap<String, String>> mundoappnotificacionesfragment_data;
	private NotificacionesFragment dradaNor_notificacionesFragment;
	
	/**
	 * Static, so all instances share it; each constructor overwrites it using the fragment's
	 * current activity.
	 */
	private static LayoutInflater DradaNorNotificacionesCategorias_inflater = null;
    public ImageManager imageManager;
    
    public static class ViewContainer{
        public ImageView categoria_list_adapter_image;
        public ProgressBar categoria_list_adapter_progress;
        public CheckBox mCheckBox;

	}
	
	/**
	 * The fragment must be attached when this runs, since the inflater and the ImageManager
	 * context come from getActivity().
	 */
	public DradaNorNotificacionesCategoriasAdapter(NotificacionesFragment notificacionesFragment, ArrayList<HashMap<String, String>> result) {
		this.dradaNor_notificacionesFragment = notificacionesFragment;
		this.mundoappnotificacionesfragment_data = result;
		this.DradaNorNotificacionesCategorias_inflater = (LayoutInflater)dradaNor_notificacionesFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    imageManager = new ImageManager(dradaNor_notificacionesFragment.getActivity().getApplicationContext());
	}

	@Override
	public int getCount() {
		return mundoappnotificacionesfragment_data.size();
	}

	@Override
	public Object getItem(int position) {
		return mundoappnotificacionesfragment_data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, and the listeners also find their row map by position.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
    public View getView(final int position, View rowView, ViewGroup parent) {
     
        ViewContainer viewContainer = null;
        if(rowView==null){
      	  rowView = DradaNorNotificacionesCategorias_inflater.inflate(R.layout.fragment_layout_notificaciones_item, null);
          
      	  viewContainer = new ViewContainer();
      	  viewContainer.categoria_list_adapter_image = (ImageView)rowView.findViewById(R.id.mismarcaslistsimagesitemmismarcas);
      	  viewContainer.categoria_list_adapter_progress = (ProgressBar)rowView.findViewById(R.id.mismarcaslistprogressbar);	   
      	  viewContainer.mCheckBox = (CheckBox) rowView.findViewById(R.id.categoriaslistitemimaageview);
      	  
      	  rowView.setTag(viewContainer);
      	  
        }else{
      	viewContainer = (ViewContainer) rowView.getTag();
        }

        HashMap<String, String> categoria = mundoappnotificacionesfragment_data.get(position);
        
        imageManager.displayImage(categoria.get("foto_"),viewContainer.categoria_list_adapter_image, 
		    		  			  viewContainer.categoria_list_adapter_progress);			
        
        // Unchecked only for the exact string "0"; a missing key or any other text counts as
        // enabled.
        String notificaciones = categoria.get("notificaciones");
        if("0".equals(notificaciones)) {
        	viewContainer.mCheckBox.setChecked(false);
        	viewContainer.mCheckBox.setSelected(false);
        } else {
        	viewContainer.mCheckBox.setChecked(true);
        	viewContainer.mCheckBox.setSelected(true);
        } 
        
	   //SETEO DE EVENTOS
	   final ViewContainer container = viewContainer;
	   viewContainer.mCheckBox.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HashMap<String, String> categoria = mundoappnotificacionesfragment_data.get(position);
            
            // CheckBox toggles itself before calling onClick, so isChecked() already gives the
            // requested state.
            if (container.mCheckBox.isChecked()) {
            	configNotificaciones(categoria.get("id"),true, container, categoria);
            } else {
            	configNotificaciones(categoria.get("id"),false, container, categoria);
            }
			
		}});
	   
	   final ViewContainer containerClick = viewContainer;
	   viewContainer.categoria_list_adapter_image.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Opening subcategories is allowed only while the checkbox shows enabled.
			if(containerClick.mCheckBox.isChecked()) {
				HashMap<String, String> categoria = mundoappnotificacionesfragment_data.get(position);
	            
	         // define las intents
		        Intent myIntent = new Intent(dradaNor_notificacionesFragment.getActivity(), NotificacionesPorSubCategorias.class);
		
		        myIntent.putExtra("TAG_ID_NEGOCIO", categoria.get("id"));
		        dradaNor_notificacionesFragment.getActivity().startActivity(myIntent);
			}
			
		}
	});
	  
        return rowView;
	}
	
	
	 /**
	  * Posts one category's requested state to config_notificaciones.php with the stored email and
	  * item type "categoria"; the row map and checkbox follow only after onSuccess.
	  */
	 private void configNotificaciones(String item_id, final Boolean activado, final ViewContainer viewContainer, final HashMap<String, String> categoria) {
	    	
	    	// An empty stored email skips the request entirely, so the checkbox stays toggled on
	    	// screen while the map keeps the old value until the next rebind.
	    	String email = dradaNor_notificacionesFragment.getActivity().getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE).getString("email", "");
	    	
	    	Log.d("DradaNorNotificacionesAdapter","id: " + item_id + ", activado: " + activado + ", email: " + email + ", tipo: categoria");
	    	
	    	if(!email.isEmpty()) {
	    		RequestParams params = new RequestParams();
	    		
	        	params.put("item_id", item_id);
	        	params.put("email", email);
	        	params.put("item_tipo", "categoria");
	        	if(activado) {
	        		params.put("activado", "1");
	        	} else {
	        		params.put("activado", "0");
	        	}
	    	    
	    	    // A failed call leaves the map unchanged, so the rebind in each onFailure puts the
	    	    // checkbox back to the last confirmed value.
	    	    ClicoAPI.post("config_notificaciones.php", params, new JsonHttpResponseHandler()
	    	    {
	    	        @Override
	    	        public void onSuccess(int statusCode, Header[] headers, JSONObject response) 
	    	        {  
	    	       
	    	    	// The body is only logged; reaching onSuccess is enough to apply the state.
	    	    	Log.d("DradaNorNotificacionesAdapter","Response: " + response);
	    	        	if(activado) {
		    	        	viewContainer.mCheckBox.setChecked(true);
		    	        	viewContainer.mCheckBox.setSelected(true);
		    	        	categoria.put("notificaciones", "1");
	    	        	} else {
		    	        	viewContainer.mCheckBox.setChecked(false);
		    	        	viewContainer.mCheckBox.setSelected(false);
		    	        	categoria.put("notificaciones", "0");
	    	        	}
	    	        	// Rows show what their maps hold, also when this row's view now shows another one.
	    	        	notifyDataSetChanged();
	    	        } 
	    	        
	    	        @Override
	    	        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) 
	    	        {
	    	          Log.d("DradaNorNotificacionesAdapter","Error: " + errorResponse);
	    	          notifyDataSetChanged();
	    	          Toast.makeText(dradaNor_notificacionesFragment.getActivity(), Constants.no_conexion_servidor, Toast.LENGTH_SHORT).show();
	    	        }
	    	        
	    	        // This overload handles an error body that is not JSON; it reacts the same way
	    	        // as the JSON one above.
	    	        @Override
	    	        public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable) 
	    	        {
	    	          Log.d("DradaNorNotificacionesAdapter","Error: " + errorString);
	    	          notifyDataSetChanged();
	    	          Toast.makeText(dradaNor_notificacionesFragment.getActivity(), Constants.no_conexion_servidor, Toast.LENGTH_SHORT).show();
	    	        }
	    	    });
	    	}    	
	    }

}
