/*
 * Lists notification categories as rows with an image and a checkbox, and lets the user switch
 * each category's notifications on or off. getView binds the checkbox from the map's
 * "notificaciones" value and sets two click listeners on each bind. The checkbox calls
 * configNotificaciones, which posts the new state to the server, and the image opens
 * NotificacionesPorSubCategorias for checked rows. The row maps are the shared state: they change
 * only when the server call succeeds, and notifyDataSetChanged then rebinds the visible rows from
 * them.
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
import com.dradanor.notificaciones.NotificacionesActivity;
import com.dradanor.notificaciones.NotificacionesPorSubCategorias;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class DradaNorNotificacionesActivityCategoriasAdapter extends BaseAdapter{
	
	private String myemail;
	
	private ArrayList<HashMap<String, String>> mundoappnotificaciones_data;
	private NotificacionesActivity dradaNor_notificacionesActivity;
	
	/**
	 * Static and shared by all instances; each constructor replaces it with the inflater of its
	 * own activity.
	 */
	private static LayoutInflater mundoappnotificaciones_inflater = null;
    public ImageManager imageManager;
    
    /**
     * Holds the child views of one inflated row, found once and kept as the row's tag for recycled
     * views.
     */
    public static class ViewContainer{
        public ImageView categoria_list_adapter_image;
        public ProgressBar categoria_list_adapter_progress;
        public CheckBox mCheckBox;

	}
	
    public DradaNorNotificacionesActivityCategoriasAdapter(NotificacionesActivity notificacionesActivity, ArrayList<HashMap<String, String>> result) {
		this.dradaNor_notificacionesActivity = notificacionesActivity;
		this.mundoappnotificaciones_data = result;
		this.mundoappnotificaciones_inflater = (LayoutInflater)dradaNor_notificacionesActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	    this.imageManager = new ImageManager(dradaNor_notificacionesActivity.getApplicationContext());
	}
	
	@Override
	public int getCount() {
		return mundoappnotificaciones_data.size();
	}

	@Override
	public Object getItem(int position) {
		return mundoappnotificaciones_data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, and the listeners below also look rows up by position.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
    public View getView(final int position, View rowView, ViewGroup parent) {
     
        ViewContainer viewContainer = null;
        if(rowView==null){
      	  rowView = mundoappnotificaciones_inflater.inflate(R.layout.fragment_layout_notificaciones_item, null);
          
      	  viewContainer = new ViewContainer();
      	  viewContainer.categoria_list_adapter_image = (ImageView)rowView.findViewById(R.id.mismarcaslistsimagesitemmismarcas);
      	  viewContainer.categoria_list_adapter_progress = (ProgressBar)rowView.findViewById(R.id.mismarcaslistprogressbar);	   
      	  viewContainer.mCheckBox = (CheckBox) rowView.findViewById(R.id.categoriaslistitemimaageview);
      	  
      	  rowView.setTag(viewContainer);
      	  
        }else{
      	viewContainer = (ViewContainer) rowView.getTag();
        }

        HashMap<String, String> categoria = mundoappnotificaciones_data.get(position);
        
        // The image is requested on every bind, so a recycled view gets the new row's picture.
        imageManager.displayImage(categoria.get("foto_"),viewContainer.categoria_list_adapter_image, 
		    		  			  viewContainer.categoria_list_adapter_progress);			
        
        // Only the exact string "0" unchecks; a missing key or any other value shows the row as
        // checked.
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
			HashMap<String, String> categoria = mundoappnotificaciones_data.get(position);
            
            // The CheckBox has already toggled before onClick runs, so isChecked() is the state
            // the user asks for, not the old one.
            if(container.mCheckBox.isChecked()) {
            	configNotificaciones(categoria.get("id"), true, container, categoria);
            } else {
            	configNotificaciones(categoria.get("id"), false, container, categoria);
            }
			
		}});
	   
	   final ViewContainer containerClick = viewContainer;
	   viewContainer.categoria_list_adapter_image.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The image opens the subcategory screen only for rows whose checkbox currently shows
			// checked.
			if(containerClick.mCheckBox.isChecked()) {
				HashMap<String, String> categoria = mundoappnotificaciones_data.get(position);
	            
	         // define las intents
		        Intent myIntent = new Intent(dradaNor_notificacionesActivity, NotificacionesPorSubCategorias.class);
		
		        // The row's "id" travels under the extra key "TAG_ID_NEGOCIO".
		        myIntent.putExtra("TAG_ID_NEGOCIO", categoria.get("id"));
		        dradaNor_notificacionesActivity.startActivity(myIntent);
			}
			
		}
	});
	  
        return rowView;
	}
	
	
	 /**
	  * Sends the requested state for one category to config_notificaciones.php, together with the
	  * stored email and item type "categoria". On success it copies that state into the checkbox
	  * and the row map.
	  */
	 private void configNotificaciones(String item_id, final Boolean activado, final ViewContainer viewContainer, final HashMap<String, String> categoria) {
	    	
	    	// With no stored email nothing is sent: the checkbox keeps the state the click gave it
	    	// while the map keeps the old one, until the row is bound again.
	    	String email = dradaNor_notificacionesActivity.getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE).getString("email", "");
	    	
	    	Log.d("DradaNorNotificacionesAdapter","id: " + item_id + ", activado: " + activado + ", email: " + email + ", tipo: categoria");
	    	
	    	if(!email.isEmpty()) {
	    		RequestParams params = new RequestParams();
	    		
	        	params.put("item_id", item_id);
	        	params.put("email", email);
	        	params.put("item_tipo", "categoria");
	        	// activado is sent as "1" or "0", the same encoding the map uses for
	        	// "notificaciones".
	        	if(activado) {
	        		params.put("activado", "1");
	        	} else {
	        		params.put("activado", "0");
	        	}
	    	    
	    	    // The row map changes only on success. After a failure the map keeps the old value,
	    	    // and the rows are bound again to show it.
	    	    ClicoAPI.post("config_notificaciones.php", params, new JsonHttpResponseHandler()
	    	    {
	    	        @Override
	    	        public void onSuccess(int statusCode, Header[] headers, JSONObject response) 
	    	        {  
	    	        	Log.d("DradaNorNotificacionesAdapter","Response: " + response);
	    	        	// The response body is only logged; any call that reaches onSuccess
	    	        	// applies the requested state.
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
	    	        
	    	        // Two overloads cover an error body that parses as JSON and one that does not;
	    	        // both rebind the rows and show the no-connection toast.
	    	        @Override
	    	        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) 
	    	        {
	    	          Log.d("DradaNorNotificacionesAdapter","Error: " + errorResponse);
	    	          notifyDataSetChanged();
	    	          Toast.makeText(dradaNor_notificacionesActivity, Constants.no_conexion_servidor, Toast.LENGTH_SHORT).show();
	    	        }
	    	        
	    	        @Override
	    	        public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable) 
	    	        {
	    	          Log.d("DradaNorNotificacionesAdapter","Error: " + errorString);
	    	          notifyDataSetChanged();
	    	          Toast.makeText(dradaNor_notificacionesActivity, Constants.no_conexion_servidor, Toast.LENGTH_SHORT).show();
	    	        }
	    	    });
	    	}    	
	    }

}
