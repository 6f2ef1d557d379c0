/*
 * Shows a grid of categories fetched for the registered user and opens the subcategory screen for
 * a tapped one. onCreate shows an indeterminate progress bar and starts a background task. That
 * task posts the stored email to categorias.php and turns each element of the "categorias" array
 * into a string map. onPostExecute hides the bar, binds the maps to the grid through an adapter,
 * and installs a click listener that checks connectivity before starting
 * NotificacionesPorSubCategorias with the category id. onDestroy cancels an unfinished task, so no
 * result is bound after the activity ends.
 */
package com.dradanor.notificaciones;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dradanor.adapters.DradaNorNotificacionesActivityCategoriasAdapter;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.constants.Constants;
import com.dradanor.json.parser.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificacionesActivity extends Activity
{
	public static final String GETPREFERENCES = "com.dradanor.cityserviceandroid.geo";
	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";
	public static final String TAG_CATEGORIA = "categoria";
	/**
	 * Used as the map key holding each row's full image URL, built from the "imagen" value.
	 */
	public static final String TAG_FOTO_LISTA = "foto_";
	static final String TAG_FOTO_AMPLIADA = "foto__";
	String TAG_PREFERENCIAS_CP_GEO, TAG_PREFERENCES;
	SharedPreferences share_preferences_GEO_Location;
	SharedPreferences.Editor myEditorGeo;
	public String web_service, direccion_pagina_web;
	public Object onNotificationListener;
	GridView notificacionesActivitylistactivity_lview;
	private ProgressBar nProgressBar;
	private String registeredUserEmail;
	private PostRequestNotificacionesActivityTask postRequestTask;
	
	private static String TAG_ID = "id";
	private static String TAG_ACTIVADO = "activado";
	private final String TAG_PRODUCTS = "categorias";
	private JSONArray categorias = null;
	private final String TAG_IMAGEN = "imagen";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    // The layout must be set before the findViewById calls below, or they would return null.
	    setContentView(R.layout.fragment_layout_notificaciones);
	     
	    /* ActionBar */
	    ActionBar ab = getActionBar();
	  	ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#0C0C2B"));
	  	ab.setBackgroundDrawable(colorDrawable);
	  	ab.setTitle("Notificaciones");
	    
	    notificacionesActivitylistactivity_lview = (GridView) findViewById(R.id.notificacionesgridview);
        
    	nProgressBar = (ProgressBar)findViewById(R.id.nProgressBar);
        nProgressBar.setIndeterminate(true);
    	
        nProgressBar.setVisibility(View.VISIBLE); 

	    // The task is kept so onDestroy can cancel it. execute() is called with no arguments, so
	    // postRequestData in doInBackground is an empty array.
	    postRequestTask =
	    		(PostRequestNotificacionesActivityTask) new PostRequestNotificacionesActivityTask().execute();

	}
	
	/**
	 * Called from the grid's click listener when no network is connected.
	 */
	public void showNoConnectionToast() {
		
				makeToast();
	}
	
	private void makeToast() {
		
                LayoutInflater inflater = getLayoutInflater();
                // Builds a custom toast view whose text comes from Constants.no_conexion_servidor.
                // It is shown centred for the short duration.
                View layout = inflater.inflate(R.layout.custom_toast,
                  (ViewGroup) findViewById(R.id.toast_layout));
                // set a message
                TextView text = (TextView) layout.findViewById(R.id.toast_text_1);
                text.setText(Constants.no_conexion_servidor);
                // Toast...
                Toast toast = new Toast(getBaseContext());
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(layout);
                toast.show();
		
	}
	
	/**
	 * Returns true when any network whose type name is WIFI or MOBILE (compared
	 * case-insensitively) reports isConnected; other network types are ignored. Example: wifi
	 * disconnected and mobile connected gives false || true = true.
	 */
	private boolean isNetworkAvailable() {
		
			boolean haveConnectedWifi = false;
			boolean haveConnectedMobile = false;

			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();
				
			for (NetworkInfo ni : netInfo) {
				if (ni.getTypeName().equalsIgnoreCase("WIFI"))
					if (ni.isConnected())
						haveConnectedWifi = true;
				if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
					if (ni.isConnected())
						haveConnectedMobile = true;
			}	
			return haveConnectedWifi || haveConnectedMobile;
		
		}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();

		// cancel(true) also interrupts the worker thread. A cancelled AsyncTask runs onCancelled
		// instead of onPostExecute, so the grid is never touched after destroy.
		if(postRequestTask != null && postRequestTask.getStatus() != AsyncTask.Status.FINISHED) {
			postRequestTask.cancel(true);
		}
	}
	
	private class PostRequestNotificacionesActivityTask extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {

		@Override
        protected ArrayList<HashMap<String, String>> doInBackground
        (String... postRequestData)
        {
			// Cancellation is checked on entry and again before returning, so a task cancelled
			// during the HTTP call returns null rather than the list.
			if (!isCancelled()) {
				// The email is read from the private "clicoSharedPrefs" file and posted as the
				// "usuario" field.
				SharedPreferences clicoSharedPrefs = getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
			    registeredUserEmail = clicoSharedPrefs.getString("email", ""); 
				

				 // Building Parameters
	            List<NameValuePair> params = new ArrayList<NameValuePair>();
	            params.add(new BasicNameValuePair("usuario", registeredUserEmail));
	            
	            
				 // Result list
	            ArrayList<HashMap<String, String>> listadoCategorias = new ArrayList<HashMap<String, String>>();
			
	            
	            
	    		
	    		try
	            {		
	    			JSONParser jParser = new JSONParser();
					// The URL is ClicoAPI's base URL with categorias.php appended. The request
					// runs synchronously here, which is acceptable only because doInBackground
					// executes on a worker thread.
					JSONObject json = jParser.makeHttpRequest(ClicoAPI.getBaseUrl()
							+
	            			"categorias.php",
	            			"POST", params);
					
					// A missing "categorias" key, a null response or any other exception is only
					// printed. The method still returns the maps added before the failure, which
					// may be an empty list.
					categorias = json.getJSONArray(TAG_PRODUCTS);

		            Log.d("NotificacionesActivity", "notificaciones: " + categorias);
					
					// looping through all categories
					for (int i = 0; i < categorias.length(); i++) 
					{
						// getString throws on any absent key, which ends the loop at that element
						// while keeping the earlier rows.
						JSONObject c = categorias.getJSONObject(i);
						
						// Storing each json item in variable
						String servicios_categorias_grid = c.getString(TAG_CATEGORIA);
						String servicios_categorias_id = c.getString(TAG_ID);
						String servicios_categorias_activado = c.getString(TAG_ACTIVADO);
						String foto = c.getString(TAG_IMAGEN);
						// creando nuevo HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						map.put(TAG_CATEGORIA, servicios_categorias_grid);
						// Put in HashMap
						map.put(TAG_ID, servicios_categorias_id);
						map.put(TAG_ACTIVADO, servicios_categorias_activado);
						map.put(TAG_IMAGEN, foto);
						// Example: an imagen value of "x" stores getImgUrl() followed by "x.png".
						map.put(TAG_FOTO_LISTA, ClicoAPI
								.getImgUrl() + foto + ".png");
						map.put("notificaciones", c.getString("notificaciones"));
						listadoCategorias.add(map);
						
					}
	            }
				catch (JSONException e)
	            {e.printStackTrace();}
				catch (Exception e)
				{e.printStackTrace();}
	    		if (!isCancelled()) {
	    			return listadoCategorias;
	    		}
	    	}
			return null;
	    }	
        
		@Override
        protected void onCancelled() {
            super.onCancelled();
        }
		
        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> result)
        {
        	// result is non-null here, because null is returned only when the task was cancelled,
        	// and then onPostExecute is skipped. It can still be empty or partial after a parse
        	// error.
        	nProgressBar.setVisibility(View.GONE);
        	
        	DradaNorNotificacionesActivityCategoriasAdapter adapter = new DradaNorNotificacionesActivityCategoriasAdapter(NotificacionesActivity.this, result);
        	notificacionesActivitylistactivity_lview = (GridView) findViewById(R.id.notificacionesgridview);
            notificacionesActivitylistactivity_lview.setAdapter(adapter);
            adapter.notifyDataSetChanged();  
            // Launching new screen on Selecting Single ListItem
            notificacionesActivitylistactivity_lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {

					// Connectivity is checked on every tap; when offline, the toast is shown and
					// the tap is ignored.
					if (!isNetworkAvailable()) {
						showNoConnectionToast();
						return;
					}
					
					if (isNetworkAvailable()) {

		            // getting values from selected ListItem
		            HashMap<String, String> item = (HashMap<String, String>) notificacionesActivitylistactivity_lview.getItemAtPosition(position);
		            // Starting new intent NotificacionesPorSubCategorias
		            // Send single item details
		                
	            	Intent myIntent = new Intent(NotificacionesActivity.this, NotificacionesPorSubCategorias.class);
	            	// Sending category id to next activity
	                myIntent.putExtra("TAG_ID_NEGOCIO", item.get(TAG_ID));
	            	// The category's "id" string travels under the extra name TAG_ID_NEGOCIO. The
	            	// map comes from the adapter's item at the tapped position.
	            	startActivity(myIntent);
					}
				}
            });
        }
	}
}
