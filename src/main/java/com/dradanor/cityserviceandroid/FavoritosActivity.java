/*
 * Shows the signed-in user's favourite businesses, fetched from the server, and lets the user open
 * or remove one. A PostRequestFavoritosTask posts the email saved in the "clicoSharedPrefs"
 * preferences and turns each JSON business into a string map. Back on the UI thread, it binds the
 * maps to the list and sets tap and long-press handlers. A tap starts the detail screen for a
 * result. A long press asks for confirmation, posts a removal, then reloads the list with a fresh
 * task. requestTask points to the most recently started task, so onDestroy can cancel it.
 */
package com.dradanor.cityserviceandroid;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dradanor.adapters.DradaNorFavoritosAdapter;
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.cityserviceandroid.service.ServiciosNegociosActivityDetail;
import com.dradanor.constants.Constants;
import com.dradanor.json.parser.JSONParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CutPasteId") 
public class FavoritosActivity extends FragmentActivity {
	public final static String TAG = "FavoritosActivity";
	
	/**
	 * Most recently started load. It is replaced on every reload (onCreate, onResume, after a
	 * removal), and earlier tasks are no longer referenced from here.
	 */
	private PostRequestFavoritosTask requestTask;
	private final String TAG_NEGOCIOS = "negocios";
	/**
	 * Holds the long-pressed row's "comentarios" value. It is set before the dialog is shown and
	 * read when "Sí" is pressed, where it is sent as the "negocio" parameter.
	 */
	private String TAG_BUSINESS_TO_ERASE;
	/**
	 * Read in onCreate only when a network is found, so it stays null otherwise; it is an empty
	 * string if no email was saved.
	 */
	private String registeredUserEmail;
	
	/**
	 * Written on the background thread from the response's "negocios" array.
	 */
	private JSONArray negocios = null;
	
	private	ProgressBar favoritosProgressBar;
	ListView favoritosListView; 
	String setting_boton_periocity_state; 
    
    public static final String TAG_SUSCRIPTOR = "suscriptor";
    
    /**
     * These strings are the JSON keys read from each business, the map keys the list rows use, and
     * the extra names sent to the detail screen.
     */
    public static final String TAG_NOMBRE_TIENDA = "nombre";
    public static final String TAG_DIRECCION_TIENDA = "direccion";
    public static final String TAG_PUEBLO_TIENDA = "pueblo";
    public static final String TAG_DESCRIPCION_PROMOCION = "descripcion";
    public static final String TAG_DISTANCIA = "distancia";
    
    public static final String TAG_TELEFONO = "telefono";
    public static final String TAG_LATITUD = "latitud";
    public static final String TAG_LONGITUD = "longitud";
    public static final String TAG_EMAIL = "email";
    public static final String TAG_VALORACION = "valoracion";
    public static final String TAG_COMENTARIOS = "comentarios";
    public static final String TAG_WEB = "web";
    public static final String TAG_FACEBOOK = "facebook";
    public static final String TAG_TWITTER = "twitter";
    
    /**
     * "foto1" holds only a file name; "foto_" is the map key for the full image URL built from it.
     */
    public static final String TAG_FOTO = "foto1";
    public static final String TAG_FOTO_LISTA = "foto_";
    
    static String TAG_google_maps = null;
    
    static String map_link = "";
	
	@SuppressLint("CutPasteId") 
	@Override
	public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
				
		setContentView(R.layout.favoritos_list_layout);

		ActionBar ab = getActionBar();
		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#0C0C2B"));
		ab.setBackgroundDrawable(colorDrawable);
		ab.setTitle("Favoritos");
		
		// Without a network, nothing is loaded here and only the toast is shown; onResume still
		// starts a load afterwards.
		if (!isNetworkAvailable()) {
			showNoConnectionToast();
		} else {
			if (isNetworkAvailable()) {
				SharedPreferences settings =
						this.getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
				registeredUserEmail = settings.getString("email", "");
				
				// The bar stays visible until onPostExecute hides it.
				favoritosProgressBar = (ProgressBar) findViewById(R.id.favoritosProgressBar);
				favoritosProgressBar.setIndeterminate(true); 
				favoritosProgressBar.setVisibility(View.VISIBLE); 	

				// execute() returns the task itself, so the cast holds. requestTask is what onDestroy
				// cancels.
				requestTask = (PostRequestFavoritosTask) new PostRequestFavoritosTask().execute(); 

			}
		}	
	}
	
    /**
     * Because setResult comes before finish, the caller receives 7100 in turn, so the close
     * request travels up the chain of screens.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    
       // The detail screen asked to close: pass the request on to the caller
       if(resultCode == (7100 + 1)){
          
          Intent resultado = new Intent();
          this.setResult(7100, resultado);
          this.finish();
       }
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both the settings item and the home arrow just close this screen.
		switch (item.getItemId()) {
			case R.id.action_settings:
				finish();
				return true;
			case android.R.id.home:
			    this.finish();
			    return true;
			default:
				return super.onOptionsItemSelected(item);

		}
	}
	
	/**
	 * Runs the favourites request off the UI thread and returns one map per business, or null when
	 * cancelled. onPostExecute then builds a new adapter and new listeners from that result.
	 */
	private class PostRequestFavoritosTask extends AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {

				@Override
				protected ArrayList<HashMap<String, String>> doInBackground(String... urls) {
					
					// Cancellation is checked before the request and again after parsing, so a
					// task cancelled at either point returns null instead of a list.
					if (!isCancelled()){

						List<NameValuePair> params = new ArrayList<NameValuePair>();
						
						// The server picks the favourites by this email alone.
						params.add(new BasicNameValuePair("email", registeredUserEmail));

						ArrayList<HashMap<String, String>> listadoFavoritos = new ArrayList<HashMap<String, String>>();

						try {
							JSONParser jParser = new JSONParser();

							JSONObject json = jParser.makeHttpRequest(ClicoAPI.getBaseUrl()+"lista_favoritos_consultar.php", "POST", params);

							negocios = json.getJSONArray(TAG_NEGOCIOS);

							// Every key is read with getString, which throws if the key is
							// missing. The exception ends the loop, and the rows built before it
							// are still returned.
							for(int i = 0; i < negocios.length(); i++){
								JSONObject c = negocios.getJSONObject(i);
									
									String negocios_suscriptor = c.getString(TAG_SUSCRIPTOR);
									String negocios_nombre_tienda = c.getString(TAG_NOMBRE_TIENDA);
									
									String direccion_tienda = c.getString(TAG_DIRECCION_TIENDA);
									String pueblo_tienda = c.getString(TAG_PUEBLO_TIENDA);
			 
									String descripcion_promocion = c.getString(TAG_DESCRIPCION_PROMOCION);
									
									String negocios_latitud = c.getString(TAG_LATITUD);
									String negocios_longitud = c.getString(TAG_LONGITUD);
									
									String negocios_telefono = c.getString(TAG_TELEFONO);
									String negocios_email = c.getString(TAG_EMAIL);
									String negocios_valoracion = c.getString(TAG_VALORACION);
									String negocios_valor_comentarios = c.getString(TAG_COMENTARIOS);
									String fotoFromJsonWithOutURL = c.getString(TAG_FOTO);
									String web_url = c.getString(TAG_WEB);
									Log.d(TAG, "web_url: "+web_url);
									String facebook_url = c.getString(TAG_FACEBOOK);
									String twitter_url = c.getString(TAG_TWITTER);
									String negocios_distancia = c.getString(TAG_DISTANCIA);
									
									// The distance is scaled by 100, rounded to a whole number,
									// and kept as a double string. For example, "0.1234" gives
									// 12.34, which rounds to 12 and is stored as "12.0". A
									// non-numeric value throws and is caught below like a JSON
									// error.
									double distanciaFromGoogle = Double.parseDouble(negocios_distancia);
									double distance = Math.round(distanciaFromGoogle * 100);
									String myRealDistance = Double.toString(distance);
									
									HashMap<String, String> map = new HashMap<String, String>();
									
									map.put(TAG_SUSCRIPTOR, negocios_suscriptor);
									
									map.put(TAG_NOMBRE_TIENDA, negocios_nombre_tienda);
									
									map.put(TAG_DIRECCION_TIENDA, direccion_tienda);
									map.put(TAG_PUEBLO_TIENDA, pueblo_tienda);
									
									map.put(TAG_DESCRIPCION_PROMOCION, descripcion_promocion);
									map.put(TAG_DISTANCIA, myRealDistance);
									
									map.put(TAG_TELEFONO, negocios_telefono);
									map.put(TAG_LATITUD, negocios_latitud);
									map.put(TAG_LONGITUD, negocios_longitud);
									
									map.put(TAG_EMAIL, negocios_email);
									map.put(TAG_VALORACION, negocios_valoracion);
									map.put(TAG_COMENTARIOS, negocios_valor_comentarios);
									map.put(TAG_WEB, web_url);
									map.put(TAG_FACEBOOK, facebook_url);
									map.put(TAG_TWITTER, twitter_url);
									
									map.put(TAG_FOTO, fotoFromJsonWithOutURL);
									map.put("foto2", c.getString("foto2"));
									// The full image URL joins the image base, the "suscriptores/"
									// folder and the "foto1" file name. "foto2" is copied
									// unchanged and later sent to the detail screen as "foto".
									map.put(TAG_FOTO_LISTA, ClicoAPI.getImgUrl()+"suscriptores/"+fotoFromJsonWithOutURL);
									map.put("apariciones", c.getString("apariciones"));

									listadoFavoritos.add(map);
									
									Collection <?> values = map.values();  	

						            System.out.println("valoresEnFavoritos:  " + values);
									
							}
						} catch (JSONException e) {
							// JSON errors and any other exception, including a failed request, are
							// only printed; the partial list then goes on to the cancellation
							// check.
							e.printStackTrace();
						}
						catch (Exception e) {
				            e.printStackTrace();
				        }

						if (!isCancelled()) {
							return listadoFavoritos;
						}
				    }

					return null;
				}
				
				@Override
		        protected void onCancelled() {
					super.onCancelled();
					if (requestTask != null) {
						if (requestTask.getStatus() != Status.FINISHED){
							requestTask.cancel(true);
						}
					}
						
				}
		
				@Override
				protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
					
					favoritosProgressBar.setVisibility(View.GONE); 
										
					ListView view = (ListView)findViewById(android.R.id.list);
					// The list shows this view in place of rows when the adapter has no items.
					view.setEmptyView(findViewById(R.id.emptyList));
					
					DradaNorFavoritosAdapter adapter = new DradaNorFavoritosAdapter(
							FavoritosActivity.this,
							result
							);
	        		
					favoritosListView = (ListView) findViewById(android.R.id.list);					

					favoritosListView.setAdapter(adapter);

					favoritosListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	                	@Override
	    				public boolean onItemLongClick(AdapterView<?> parent, View view,
	    						int position, long id) {
							
							// Rows are the maps built in doInBackground, so the cast holds for
							// items from this adapter.
							HashMap <String, String> o = (HashMap <String, String>) favoritosListView.getItemAtPosition(position);
							 
		   					// Kept in a field because the dialog's button handler runs later and
		   					// reads it from there.
		   					TAG_BUSINESS_TO_ERASE = o.get("comentarios");
			    			AlertDialog.Builder builder = new AlertDialog.Builder(FavoritosActivity.this);
			    			
							builder.setInverseBackgroundForced(true);
			    			
							builder.setTitle("¿Quieres borrar este negocio de tus favoritos?")
			    				.setCancelable(false)
			    				.setPositiveButton("Sí", new DialogInterface.OnClickListener() {
			    				public void onClick(DialogInterface dialog,	int id) {
			    					
			    					RequestParams params = new RequestParams();
			    					params.put("negocio", TAG_BUSINESS_TO_ERASE);
			    					params.put("email", registeredUserEmail);
			    					
			    					// The removal is posted asynchronously with the business value
			    					// and the email; the list is reloaded only from these
			    					// callbacks.
			    					ClicoAPI.post("lista_favoritos_eliminar.php", params, new JsonHttpResponseHandler() {
			    					    @Override
			    					    public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
			    					        Toast.makeText(FavoritosActivity.this, "Se ha borrado el favorito", Toast.LENGTH_SHORT).show();

			    					        // A new load replaces requestTask so the list matches
			    					        // the server after the removal.
			    					        requestTask = (PostRequestFavoritosTask) new PostRequestFavoritosTask().execute();
			    					        
			    					    }

			    					    @Override
			    					    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			    					        // A failure with a JSON body shows the connection
			    					        // toast and leaves the list unchanged.
			    					        Log.d(TAG, "Error: " + errorResponse);
			    					        showNoConnectionToast();
			    					        
			    					    }
			    					    
			    					    @Override
			    					    public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable) {
			    					        // A failure with a text body shows the same toast as
			    					        // success and also reloads the list.
			    					        Log.d(TAG, "Error: " + errorString);
			    					        Toast.makeText(FavoritosActivity.this, "Se ha borrado el favorito", Toast.LENGTH_SHORT).show();

			    					        requestTask = (PostRequestFavoritosTask) new PostRequestFavoritosTask().execute();
			    					    }
			    					});	
								}
			    			
			    				})
			    				.setNegativeButton("No", null);
			    			
					        // The title and buttons are styled only after show(), because
					        // getButton returns null until the dialog has been created.
					        AlertDialog alert = builder.create();
					        alert.setIcon(R.drawable.ic_launcher);
					        alert.show();
					        
					        // The title view is looked up by the framework's resource name
					        // "alertTitle" in the android package.
					        TextView titleTextView = (TextView)alert.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));					    	   
					        titleTextView.setTextSize(15);
					        titleTextView.setTypeface(null, Typeface.BOLD);
					        titleTextView.setTextColor(getResources().getColor(R.color.navyblue));
					        titleTextView.setGravity(Gravity.CENTER); 
					        
					        Button b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
					        b.setTextColor(getResources().getColor(R.color.navyblue));
					        b.setTextSize(18);
					        
					        Button b2 = alert.getButton(DialogInterface.BUTTON_POSITIVE);
					        b2.setTextColor(getResources().getColor(R.color.navyblue));
					        b2.setTextSize(18);
	    				// Returning true consumes the long press, so no ordinary click is also
	    				// delivered.
	    				return true;
	    				}  				                	
					});
					
					favoritosListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							
							HashMap <String, String> o = (HashMap <String, String>) favoritosListView.getItemAtPosition(position);
							
							// The detail screen gets the row's fields under the same keys, except
							// "foto2", which is sent as "foto".
							Intent myIntent = new Intent(FavoritosActivity.this, ServiciosNegociosActivityDetail.class);
							myIntent.putExtra(TAG_EMAIL, o.get(TAG_EMAIL));
							myIntent.putExtra(TAG_COMENTARIOS, o.get(TAG_COMENTARIOS));
							myIntent.putExtra(TAG_DESCRIPCION_PROMOCION, o.get(TAG_DESCRIPCION_PROMOCION));
							myIntent.putExtra(TAG_WEB, o.get(TAG_WEB));
							myIntent.putExtra(TAG_FACEBOOK, o.get(TAG_FACEBOOK));
							myIntent.putExtra(TAG_TWITTER, o.get(TAG_TWITTER));
							myIntent.putExtra(TAG_TELEFONO, o.get(TAG_TELEFONO));
							myIntent.putExtra(TAG_LATITUD, o.get(TAG_LATITUD));
							myIntent.putExtra(TAG_LONGITUD, o.get(TAG_LONGITUD));
							myIntent.putExtra(TAG_NOMBRE_TIENDA, o.get(TAG_NOMBRE_TIENDA));
							myIntent.putExtra("foto", o.get("foto2"));
							
							// 7101 is returned by the detail screen when the whole flow must close
							startActivityForResult(myIntent, 7101);
						}
					});
				}

	}
					
	/**
	 * Shows the server-connection message; it is used at start-up without a network and when a
	 * removal fails with a JSON body.
	 */
	public void showNoConnectionToast() {
		makeToast();
	}
	
			/**
			 * Inflates custom_toast, sets its text to Constants.no_conexion_servidor, and shows it
			 * centred for a short time.
			 */
			private void makeToast() {
				LayoutInflater inflater = getLayoutInflater();
				View layout1 = inflater.inflate(R.layout.custom_toast,
				   	                               (ViewGroup) findViewById(R.id.toast_layout));
				TextView vt = (TextView) layout1.findViewById(R.id.toast_text_1);
				vt.setText(Constants.no_conexion_servidor);
				Toast toast = new Toast(getBaseContext());
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout1);

				toast.show(); 
			}
			
			@Override
		    public void onResume() {
		         super.onResume();

		         // Also runs right after onCreate, so the first display starts two loads. requestTask
		         // keeps only the newer one.
		         requestTask = (PostRequestFavoritosTask) new PostRequestFavoritosTask().execute();		         
		    }
			
			  @Override
			  public void onDestroy() {
			    super.onDestroy();
			    // Cancels only the task requestTask points to. Passing true allows the running request
			    // thread to be interrupted.
			    if (requestTask != null) {
					if (requestTask.getStatus() != AsyncTask.Status.FINISHED){
						requestTask.cancel(true);
					}
				}
			    
			  }
			
			/**
			 * True when any WIFI or MOBILE network reported by the system is connected; other
			 * network types are ignored.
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

}
