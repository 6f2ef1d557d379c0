/*
 * Shows the subcategories of one category, with their notification counts, in a list. onCreate
 * styles the action bar, shows a progress bar and starts a background POST with the stored email
 * and the category id. The task builds a map per subcategory holding subcategoria, notificaciones
 * and id. It then hides the bar and binds the list to a ListView through an adapter. requestTask
 * is shared by the lifecycle methods, which cancel it or start a fresh one.
 */
package com.dradanor.notificaciones;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dradanor.adapters.DradaNorNotificacionesSubcategoriasAdapter;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.json.parser.JSONParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the subcategories of the category whose id arrives in the "TAG_ID_NEGOCIO" intent extra.
 * Loading starts in onCreate, and again in onRestart when onStop cancelled it.
 */
public class NotificacionesPorSubCategorias extends FragmentActivity {
	
	
	public static final String TAG_SUBCATEGORIA = "subcategoria";
	
	public static final String TAG_PREFERENCIAS_CP = "CP";
	
	static final String TAG_CP_FROM_GWI = "CP_from_GWI";

	/**
	 * Not assigned in this class. doInBackground declares its own local email instead.
	 */
	public static String email;
	
	public static String TAG_EMAIL = "my_email";
	
	public static String TAG_JSON_IDENTIFIER = "identifier_CUC_from_Json";
	
	public static String TAG_Json_CUC = "cuc";
	
	public static String TAG_CP_FROM_REGISTRATION = "CP";
	
	public static String TAG_CODIGO_PROMOCION_OBTENIDO = null;
	
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";
	
	public static final String ITEM_NAME = "itemName";
	
	public static final String TAG_FOTO_LISTA = "foto_";		
	
	/**
	 * Name of the JSON array read from the response.
	 */
	private final String TAG_PRODUCTS = "subcategorias";
	
	static final String TAG_FOTO_AMPLIADA = "foto__";	
	
	private ListView mylistview;
	
	private ProgressBar dradaNorProgressBar;
	
	/**
	 * Written on the background thread in doInBackground.
	 */
	private JSONArray products = null;
	
	public String web_service;
	
	public String direccion_pagina_web;
	
	private PostRequestmundoAppTask requestTask;
	
	/**
	 * Set once in onCreate, so a reload started by onRestart sends the same category id.
	 */
	private String TAG_SEND_ID_NEGOCIO;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notificaciones_por_subcategorias);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		ActionBar ab = getActionBar();

		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#0C0C2B"));

		ab.setBackgroundDrawable(colorDrawable);

		ab.setTitle("Notificaciones Subcategorias");
		
		dradaNorProgressBar = (ProgressBar) findViewById(R.id.mundoAppprogressBar);
		
		dradaNorProgressBar.setIndeterminate(true);
		
		dradaNorProgressBar.setVisibility(View.VISIBLE);
		
		String id_negocio = getIntent().getStringExtra("TAG_ID_NEGOCIO");
		TAG_SEND_ID_NEGOCIO = id_negocio;
		
		requestTask = (PostRequestmundoAppTask) new PostRequestmundoAppTask().execute();

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Cancels only an unfinished load. The cancelled state is what onRestart checks to decide
		// whether to reload.
		if (requestTask != null && requestTask.getStatus() != Status.FINISHED) {

			requestTask.cancel(true);

		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// A load that onStop cancelled starts again.
		if (requestTask != null && requestTask.isCancelled()) {

			// A new task is needed because an AsyncTask instance can run only once. A task that
			// finished normally reports isCancelled as false, so no reload happens in that case.
			requestTask = (PostRequestmundoAppTask) new PostRequestmundoAppTask().execute();

		}
	}
	
	@Override
	public void onBackPressed() {
		// The activity is finished first, and then any running load is cancelled.
		super.onBackPressed();
		
		if (requestTask != null && requestTask.getStatus() != Status.FINISHED) {

			requestTask.cancel(true);

		}
		
	}
	
	private class PostRequestmundoAppTask extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(String... uri) {

			// If the task is cancelled before it starts, it returns null without making a request.
			if (!isCancelled()) {

				SharedPreferences prefs = getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
				String email = prefs.getString("email", "");
				
								
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				// This request sends the email under the key "email", whereas the category request
				// sends it under "usuario".
				params.add(new BasicNameValuePair("email", email));
				params.add(new BasicNameValuePair("categoria", TAG_SEND_ID_NEGOCIO));
				
				Log.d("NotificacionesPorSubCategorias", "params: " + params.toString());
				
				ArrayList<HashMap<String, String>> listadoSubcategorias = new ArrayList<HashMap<String, String>>();

				try {
					JSONParser jParser = new JSONParser();
					// Sends the email and the category id as a POST to the base URL plus
					// subcategorias.php.
					JSONObject json = jParser.makeHttpRequest(ClicoAPI.getBaseUrl()+ "subcategorias.php", "POST", params);

					products = json.getJSONArray(TAG_PRODUCTS);
					Log.d("NotificacionesSubcategorias", "subcategorias: " + products);

					// A missing key in any entry throws a JSONException. That ends the loop, but
					// the maps built before it are kept.
					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);


						String subcategoria = c.getString(TAG_SUBCATEGORIA);
						
						HashMap<String, String> map = new HashMap<String, String>();

						map.put(TAG_SUBCATEGORIA, subcategoria);
						
						map.put("notificaciones", c.getString("notificaciones"));
						
						map.put("id", c.getString("id"));
						

						listadoSubcategorias.add(map);
						
						// Prints each map's values to standard output as a trace.
						Collection<?> values = map.values();
						
						System.out.println("TRACEvalues@sampleApp: " + values);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!isCancelled()) {
					return listadoSubcategorias;
				}

			}

			return null;

		}
		
        @Override
        protected void onCancelled() {
        	super.onCancelled();
            
        }
        
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> result) {

			// result is not null here, because null only comes from a cancelled task, and a
			// cancelled task does not call onPostExecute.
			dradaNorProgressBar.setVisibility(View.GONE);

			DradaNorNotificacionesSubcategoriasAdapter adapter = new DradaNorNotificacionesSubcategoriasAdapter(
					NotificacionesPorSubCategorias.this, result);

			mylistview = (ListView) findViewById(R.id.mymundoApplistview);

			mylistview.setAdapter(adapter);
		}

	}

}
