/*
 * Binds a list of businesses, each held as a string map, to recycled list rows, and lets
 * subscriber rows switch notifications on or off on the server. getView reuses the ViewContainer
 * kept in a row's tag. It resets every optional view to its default, then fills name, address,
 * town, phone and a formatted distance. For rows whose "suscriptor" is "1" it swaps the phone for
 * a photo, rating, offer count and notification checkbox. A checkbox click calls
 * configNotificaciones, which posts the new state with the email saved in shared preferences; the
 * row map's "notificaciones" entry changes only on success, and every outcome ends in
 * notifyDataSetChanged so rows are redrawn from their maps.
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
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.cityserviceandroid.service.ServiciosNegociosListRowTypesActivity;
import com.dradanor.constants.Constants;
import com.dradanor.imageloaders.ImageManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class DradaNorServiciosNegociosAdapter  extends BaseAdapter{

	/**
	 * Static, so all instances share one inflater; each constructor overwrites it with one taken
	 * from its own activity.
	 */
	private static LayoutInflater servicios_negocios_listrow_inflater = null;
    public ImageManager imageManager;
    private ServiciosNegociosListRowTypesActivity servicios_negocios_listrow_types_activity;
    private ArrayList<HashMap<String, String>> servicios_negocios_listrow_types_activity_data;
    /**
     * Holds the "suscriptor" value of the row bound last; getView assigns it before reading it, so
     * a bind never sees another row's value.
     */
    private String esSuscriptor = "";

    /**
     * result is stored as the same list object, so the activity and this adapter share the maps,
     * and configNotificaciones writes its changes back into them.
     */
    public DradaNorServiciosNegociosAdapter(ServiciosNegociosListRowTypesActivity serviciosNegociosListRowTypesActivity,ArrayList<HashMap<String, String>> result) {

    	this.servicios_negocios_listrow_types_activity = serviciosNegociosListRowTypesActivity;
    	this.servicios_negocios_listrow_types_activity_data = result;
    	this.servicios_negocios_listrow_inflater = (LayoutInflater)this.servicios_negocios_listrow_types_activity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        this.imageManager = new ImageManager(this.servicios_negocios_listrow_types_activity.getApplicationContext());		        
    }
   
	public int getCount() {
        return this.servicios_negocios_listrow_types_activity_data.size();
    }

    public Object getItem(int position) {
        return this.servicios_negocios_listrow_types_activity_data.get(position);
    }

    /**
     * Ids are just positions, so an id follows whatever map sits at that index.
     */
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Holder for one row's views, stored in the row's tag so a reused row skips the findViewById
     * lookups.
     */
    public static class ViewContainer 
    {
    	public ImageView categoria_list_adapter_image;
    	public ProgressBar categoria_list_adapter_progress;
    	public CheckBox mCheckBox;
        public TextView nombre_negocio;
        public TextView direccion_negocio;
        public TextView pueblo_negocio;
        
        public TextView apariciones;
        public TextView telefono_negocio;
        public TextView telefono_texto;
        public TextView metros_distancia;
        public TextView meters ;
        public ImageView apariciones_image;
        public RatingBar mRatingBar;
        
    };
    
    @SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) 
    {
    	// Final so the checkbox click listener created below can reach this row's views.
    	final ViewContainer container;

        if(convertView == null)
        {            
    		convertView =  servicios_negocios_listrow_inflater.inflate(R.layout.servicios_negocios_list_row_types_activity_item, null);            
            container = new ViewContainer();            
            
            container.apariciones_image = (ImageView) convertView.findViewById(R.id.apariciones_image);
            
            container.categoria_list_adapter_image = (ImageView) convertView.findViewById(R.id.mismarcaslistsimagesitemmismarcas);
            container.categoria_list_adapter_progress = (ProgressBar) convertView.findViewById(R.id.mismarcaslistprogressbar);

            container.mCheckBox = (CheckBox) convertView.findViewById(R.id.categoriaslistitemimaageview);
            container.mCheckBox.setVisibility(View.GONE);
            
            container.mRatingBar = (RatingBar) convertView.findViewById(R.id.coloredRatingBar1);

            // Tint the filled stars of the rating bar
            LayerDrawable stars = (LayerDrawable) container.mRatingBar.getProgressDrawable();
            // Done only when a row is inflated, because the tint stays on the drawable when the
            // row is later reused.
            stars.getDrawable(2).setColorFilter(Color.argb(255, 15, 115, 185), PorterDuff.Mode.SRC_ATOP);
            
            container.nombre_negocio = (TextView) convertView.findViewById(R.id.mismarcaslistitemmismarcas1);
            container.metros_distancia = (TextView) convertView.findViewById(R.id.mismarcaslistitemmismarcas3);
            container.direccion_negocio = (TextView) convertView.findViewById(R.id.mismarcaslistitemmismarcas4);
            container.pueblo_negocio = (TextView) convertView.findViewById(R.id.mismarcaslistitemmismarcas5);
            
            container.apariciones = (TextView) convertView.findViewById(R.id.apariciones);
            container.telefono_texto = (TextView) convertView.findViewById(R.id.telefono_texto);
            container.telefono_negocio = (TextView) convertView.findViewById(R.id.telefono_from_json);
            
            container.meters = (TextView) convertView.findViewById(R.id.mismarcaslistitemmismarcas2);

        	convertView.setTag(container);
        }
        else
        	container = (ViewContainer)convertView.getTag();

        HashMap<String, String> negocio = servicios_negocios_listrow_types_activity_data.get(position);        
        
        esSuscriptor = negocio.get("suscriptor");                 
        container.nombre_negocio.setText(negocio.get("nombre"));
        container.direccion_negocio.setText(negocio.get("direccion"));
        container.pueblo_negocio.setText(negocio.get("pueblo"));        
        
    	// A reused view may come from a subscriber row, so every view the subscriber branch
    	// changes is put back into the plain-row state here: phone shown; checkbox, rating, photo,
    	// progress and offer views hidden.
    	container.telefono_negocio.setVisibility(View.VISIBLE);
    	container.telefono_texto.setVisibility(View.VISIBLE);
    	container.telefono_texto.setText("Tel.  ");
        container.telefono_negocio.setText(negocio.get("telefono"));
        
        
        container.mCheckBox.setVisibility(View.GONE);
        
        container.mRatingBar.setVisibility(View.GONE);
        container.apariciones_image.setVisibility(View.GONE);
        
        container.categoria_list_adapter_image.setVisibility(View.GONE);
        container.categoria_list_adapter_progress.setVisibility(View.GONE);
        container.apariciones.setVisibility(View.GONE);
        
        
        // Distance comes in meters; shown in km from 1000 m on
        String distancia = negocio.get("distancia");
        // Only whole-number values survive the parse. A trailing ".0" is dropped, so "1500.0"
        // becomes 1500; a value like "1500.5" makes parseInt throw and the field is blanked.
        distancia = distancia.replaceAll("\\.0$", "");
        try{
			// Example: "1500.0" becomes 1500 and shows as 1.5 km in the default locale's number
			// format; 2000 gives "2 km." because trailing zeros are dropped; "850" shows "850 m.".
			int d = Integer.parseInt(distancia); 
			if (d >= 1000){
				float f = (float)d/(float)1000;
				DecimalFormat df = new DecimalFormat();
				df.setMaximumFractionDigits(2);
				container.metros_distancia.setText(String.valueOf(df.format(f)) + " km.");					
			}else{
				container.metros_distancia.setText(String.valueOf(d) + " m.");
			}
		}catch(Exception e1){
			container.metros_distancia.setText("");
		}
              
        // Tests the raw string, not the parsed number: "" and "0.0" hide both distance views,
        // while "0" passes and shows "0 m.".
        if (!negocio.get("distancia").equals("") && !negocio.get("distancia").equals("0.0")){

        	container.metros_distancia.setVisibility(View.VISIBLE);
        	container.meters.setVisibility(View.VISIBLE);
        	container.meters.setText("");        	
        }else{
        	container.metros_distancia.setVisibility(View.GONE);
        	container.meters.setVisibility(View.GONE);
        }
                
    	
    	// Subscriber rows trade the phone for a photo, rating, offer count and checkbox; the
    	// resets above undo this when the view is reused for a plain row.
    	if (esSuscriptor.equals("1")){
    	    container.mCheckBox.setVisibility(View.VISIBLE);
            
            container.mRatingBar.setVisibility(View.VISIBLE);

            
    		container.categoria_list_adapter_progress.setVisibility(View.VISIBLE);
    		container.categoria_list_adapter_image.setVisibility(View.VISIBLE);
    		 
    		// Layout params are in pixels, so the photo is 224 by 224 pixels whatever the screen
    		// density.
    		container.categoria_list_adapter_image.getLayoutParams().height = 224;
    		container.categoria_list_adapter_image.getLayoutParams().width = 224;    	            
                        
            container.telefono_negocio.setVisibility(View.GONE);
            container.telefono_texto.setVisibility(View.GONE);
            
            container.nombre_negocio.setText(negocio.get("nombre"));
            container.direccion_negocio.setText(negocio.get("direccion"));
            container.pueblo_negocio.setText(negocio.get("pueblo"));
        	
            String apariciones = negocio.get("apariciones");                
            // A missing or "0" count hides both offer views; "1" takes the singular "oferta", and
            // any other value takes the plural.
            if ((apariciones != null) && (!"0".equals(apariciones))){
                	
                container.apariciones.setVisibility(View.VISIBLE);
                container.apariciones_image.setVisibility(View.VISIBLE);
                
                if ("1".equals(apariciones)){
                	container.apariciones.setText(String.valueOf(negocio.get("apariciones")) + " oferta");
                }else{
                	container.apariciones.setText(String.valueOf(negocio.get("apariciones")) + " ofertas");
                }                        
            }else{
            	container.apariciones.setVisibility(View.GONE);
            	container.apariciones_image.setVisibility(View.GONE);
            }
            
        	String valoracion = negocio.get("valoracion");
        	// The rating string is parsed as a double, so "3.5" becomes 3.5f on the bar.
        	float valoracionFloat = (float)Double.parseDouble(valoracion);
        	container.mRatingBar.setRating(valoracionFloat);
               
            // The photo URL is the API image base, then "suscriptores/", then the row's "foto"
            // value; the progress bar is passed along with the image view.
            String imagePath = ClicoAPI.getImgUrl() + "suscriptores/" + negocio.get("foto");            
            imageManager.displayImage(imagePath,container.categoria_list_adapter_image, container.categoria_list_adapter_progress);
            
            String notificaciones = negocio.get("notificaciones");
            // Only "0" leaves the checkbox unchecked; "1", any other value or a missing key checks
            // it.
            if ("0".equals(notificaciones)){
            	container.mCheckBox.setChecked(false);
            	container.mCheckBox.setSelected(false);
            }else{
            	container.mCheckBox.setChecked(true);
            	container.mCheckBox.setSelected(true);
            }
            Log.d("DradaNorServiciosNegociosAdapter", "setOnClickListener " + negocio.get("comentarios"));
            // Each bind replaces the listener left by the row this view showed before. The
            // position is captured at bind time, and when onClick runs the checkbox has already
            // toggled, so isChecked is the state the user asked for.
            container.mCheckBox.setOnClickListener(new View.OnClickListener() {
            	@Override
                public void onClick(View v) {

            		HashMap<String, String> negocioPulsado = servicios_negocios_listrow_types_activity_data.get(position);
            		Log.d("DradaNorServiciosNegociosAdapter", "onClick " + negocioPulsado.get("comentarios"));
            		if (container.mCheckBox.isChecked()){            			
            			// The row's "comentarios" value is what goes to the server as the item id.
            			configNotificaciones(negocioPulsado.get("comentarios"), true, container, negocioPulsado);
            		}else{            			
            			configNotificaciones(negocioPulsado.get("comentarios"), false, container, negocioPulsado);
            		}
                }
            });
       
    	}
    	return convertView;
    }
    
    /**
     * Sends the wanted notification state for one business and brings the checkbox in line with
     * the outcome; the row map changes only after a successful response.
     */
    private void configNotificaciones(String  id, Boolean activado, ViewContainer container, final HashMap<String, String> negocio){

    	// Copied into finals so the anonymous response handler can read them.
    	final ViewContainer viewContainer = container;
    	final Boolean activarcheckbox = activado;
    	final HashMap<String, String> details = negocio;
    	
    	// The email saved under "clicoSharedPrefs" marks a registered user; the default "" means
    	// none is stored.
    	SharedPreferences prefs = servicios_negocios_listrow_types_activity.getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
    	String email = prefs.getString("email", "");
    	    	
    	Log.d("DradaNorServiciosNegociosAdapter", "id: " + id + ", activado: " + activado + ", email: " + email + ", tipo: negocio");
    	
    	// Without an email nothing is sent: a toast says registration is needed, and the redraw
    	// sets the checkbox back from the unchanged map, undoing the click.
    	if (!email.isEmpty()){
    		
    		RequestParams params = new RequestParams();
    		params.put("item_id", id);
    		params.put("email", email);
    	    params.put("item_tipo", "negocio");
    	    
    	    if (activado){
    	    	params.put("activado", "1");
    	    }else{
    	    	params.put("activado", "0");
    	    }
    	    
    	    // Posts the form fields item_id, email, item_tipo "negocio" and activado "1" or "0".
    	    ClicoAPI.post("config_notificaciones.php", params, new JsonHttpResponseHandler(){    	    
    	    				
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			    	Log.d("DradaNorServiciosNegociosAdapter","Response: " + response);
			    	// Writing the new state into the map makes later binds, which read
			    	// "notificaciones", keep it.
			    	if (activarcheckbox){
			    		viewContainer.mCheckBox.setChecked(true);
			    		viewContainer.mCheckBox.setSelected(true);	
			    		details.put("notificaciones", "1");
			    	}else{
			    		viewContainer.mCheckBox.setChecked(false);
			    		viewContainer.mCheckBox.setSelected(false);
			    		details.put("notificaciones", "0");
			    	}
			    	// Rows show what their maps hold, also when this row's view now shows another one.
			    	notifyDataSetChanged();
			    }
			    			    
			    // On a failure the map keeps its previous value, and the rows are bound again to
			    // show the checkbox in that state.
			    @Override
			    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {			    	
			    	Log.d("DradaNorServiciosNegociosAdapter", "Error: " + errorResponse);			    	
			    	notifyDataSetChanged();
			    	Toast.makeText(servicios_negocios_listrow_types_activity, Constants.no_conexion_servidor, Toast.LENGTH_SHORT).show();
			    }
			    
			    // Covers responses whose body is not JSON, handled the same way as the JSON
			    // failure above.
			    @Override
			    public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable) {			    	
			    	Log.d("DradaNorServiciosNegociosAdapter", "Error: " + errorString);			    	
			    	notifyDataSetChanged();
			    	Toast.makeText(servicios_negocios_listrow_types_activity, Constants.no_conexion_servidor, Toast.LENGTH_SHORT).show();
			    }			    
			    
    	    });  
    	}else{
    		makeInfoToast();
    		notifyDataSetChanged();
    	}
    	
    }
    
    /**
     * Shows a short, centred toast built from the custom info layout, with the message that access
     * needs registration.
     */
    private void makeInfoToast(){
    
    	LayoutInflater inflater = servicios_negocios_listrow_types_activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_info_toast, (ViewGroup)servicios_negocios_listrow_types_activity.findViewById(R.id.toast_info_layout));		 
		TextView vt = (TextView) layout.findViewById(R.id.toast_text_1);
		vt.setText(Constants.no_access_without_registered);
		Toast toast = new Toast(servicios_negocios_listrow_types_activity.getBaseContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show(); 
    }
    
}
