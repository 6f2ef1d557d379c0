package com.dradanor.cityserviceandroid;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dradanor.adapters.DradaNorPromocionesNegociosAdapter;
import com.dradanor.adapters.ServiciosSearchActivityListAdapter;
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.cityserviceandroid.promocions.PromocionesNegociosActivityDetail;
import com.dradanor.cityserviceandroid.service.ServiciosNegociosActivityDetail;
import com.dradanor.constants.Constants;
import com.dradanor.geolocation.CitiesAndLocalities;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the item-selected listener for both spinners; onItemSelected tells them apart by the
 * parent view's id.
 */
public class SearchActivityList extends FragmentActivity implements AdapterView.OnItemSelectedListener  {
	
	/**
	 * Made visible and indeterminate in onCreate, then hidden by the success and both failure
	 * callbacks of either search request.
	 */
	private ProgressBar theProgressBar;
	
	/**
	 * Search string from the "query" extra, sent to the server as "cadena".
	 */
	private String query;
	private ListView mylistview;
	/**
	 * Coordinates arrive as strings from the launching Intent and are passed to the server
	 * unchanged; they may be null if the extras are absent.
	 */
	private String latitud;
	private String longitud;
	/**
	 * Distance limit in metres, kept as a string; both requests send it divided by 1000, so "1250"
	 * goes out as "1.25" and the no-limit value "2000000" as "2000.0".
	 */
	private String distancia;
	/**
	 * Kept so that a newer network alert cancels the one still on screen rather than queuing
	 * behind it.
	 */
	private Toast toast; 
	private SharedPreferences clicoSharedPrefs;
	private String registeredUserEmail;
	/**
	 * Chooses which request every trigger sends: refreshPromos when true, refresh when false.
	 */
	private Boolean onlyPromos;
	private Boolean todos;
	/**
	 * Name shown in the locality spinner; setLocality and the spinner callbacks fall back to
	 * Constants.DEFAULT_VILLAGE when it is not in the list.
	 */
	private String selectedLocality = "";
	/**
	 * Name shown in the city spinner; unknown names fall back to Constants.DEFAULT_CITY once the
	 * city list is loaded.
	 */
	private String selectedCity = "";


	// Real id of selected city and locality.
	private int selectedCityId = 1;
	/**
	 * These initial values are replaced in onCreate by the saved ids, or by -1 when none were
	 * saved.
	 */
	private int selectedLocalityId = 307;
	/**
	 * Parallel to citiesIds: index i of one matches index i of the other, which onItemSelected
	 * relies on to turn the chosen name into an id.
	 */
	private ArrayList<String> cities;
	private ArrayList<Integer> citiesIds;
	/**
	 * The four locality lists are parallel in the same way and always start with two fixed entries
	 * added in loadLocalitiesSpinner.
	 */
	private ArrayList<String> localities;
	private ArrayList<Integer> localitiesIds;
	private ArrayList<String> localitiesLatitude;
	private ArrayList<String> localitiesLongitude;
	/**
	 * Remains null until the city list arrives; setCity uses that null to decide whether to load
	 * the list or select within it.
	 */
	private ArrayAdapter<String> adapterCities;
	/**
	 * Remains null until the locality list arrives; setLocality checks it the same way.
	 */
	private ArrayAdapter<String> adapterLocalities;
	
	private Spinner spinnerCities;
	private Spinner spinnerLocalities;
	private TextView textViewDistanceFilter;
	private SeekBar seekBarDistanceFilter;
	/**
	 * Container of the distance seek bar; shown only while the default locality is selected.
	 */
	private RelativeLayout sliderDistancia;
	
	
	public static final String ITEM_NAME = "itemName";
    public static final String IMAGE_RESOURCE_ID = "iconResourceID";
    	
	/**
	 * Reads the launch extras, styles the action bar and wires the spinners and seek bar. No
	 * search is started here directly: the first request comes from a spinner selection reaching
	 * onItemSelected, or from the user releasing the seek bar.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity_list);
		
    	getActionBar().setDisplayHomeAsUpEnabled(true);
        ActionBar ab  = getActionBar();
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#0C0C2B"));
	    ab.setBackgroundDrawable(colorDrawable);
        ab.setTitle("Lista de busqueda");
		
		
		Intent intent = getIntent();	 
		query = intent.getStringExtra("query");
		latitud = intent.getStringExtra("latitud");
		longitud = intent.getStringExtra("longitud");
		distancia = intent.getStringExtra("distancia");
		onlyPromos = intent.getBooleanExtra("promos", false);
		
		todos = intent.getBooleanExtra("todos", false);
		
		// The indeterminate bar stays up until the first search response, success or failure,
		// arrives.
		theProgressBar = (ProgressBar)findViewById(R.id.myProgressBar);
		theProgressBar.setIndeterminate(true);
		theProgressBar.setVisibility(View.VISIBLE);
		
		sliderDistancia = (RelativeLayout ) findViewById(R.id.first_quadrant);
		
		// Missing distance falls back below to 2000000, the same value the seek bar's last
		// position gives for "no limit".
		distancia = intent.getStringExtra("distancia");
		
		if(distancia == null) {
			distancia = "2000000";
		}
		
		
		// Missing strings read as "" and missing ids as -1, and the empty strings lead to the
		// default city and locality below.
		clicoSharedPrefs = getSharedPreferences("clicoSharedPrefs", MODE_PRIVATE);
		String savedCity = clicoSharedPrefs.getString("city", "");
		String savedGeoCity = clicoSharedPrefs.getString("geo_city", "");
		int savedCityId = clicoSharedPrefs.getInt("id_city", -1);
		String savedLocality = clicoSharedPrefs.getString("locality", "");
		String savedGeoLocality = clicoSharedPrefs.getString("geo_locality", "");
		int savedLocalityId = clicoSharedPrefs.getInt("id_locality", -1);
		// Saved ids replace the field defaults; if nothing was saved they stay -1 until
		// onItemSelected maps a spinner choice to an id from the loaded lists.
		selectedCityId = savedCityId;
		selectedLocalityId = savedLocalityId;

		// Falls back to Constants.DEFAULT_USER_EMAIL so both requests always send an email
		// parameter.
		registeredUserEmail = clicoSharedPrefs.getString("email", 
				Constants.DEFAULT_USER_EMAIL);

		Log.d("SearchActivityList", "City: " + savedCity + ", " + savedGeoCity + ", " + savedCityId +
				". Locality: " + savedLocality + ", " + savedGeoLocality + ", " + savedLocalityId);
		
		spinnerCities = (Spinner)findViewById(R.id.sp_provincia);
		spinnerLocalities = (Spinner)findViewById(R.id.sp_localidad);
		
	
		// The city list is built in a callback; that callback selects selectedCity, which setCity
		// sets just below, or DEFAULT_CITY if the name is not listed.
		loadSpinners();
		
		// An empty saved name chooses the default; setCity also writes the chosen name back to
		// preferences.
		if((!savedCity.isEmpty()) && (savedCity != null)) {
			setCity(savedCity);
		} else {
			setCity(Constants.DEFAULT_CITY);
		}
		
		
		// Same fallback for the locality; setLocality loads the localities of selectedCityId if
		// that list is not built yet.
		if((!savedLocality.isEmpty()) && (savedLocality != null)) {
			setLocality(savedLocality);
		} else {
			setLocality(Constants.DEFAULT_VILLAGE);
		}		
				
		
		// Starting label matches the no-limit default distance.
		textViewDistanceFilter = (TextView) findViewById(R.id.textView);
        textViewDistanceFilter.setText("Sin limite");
		
		seekBarDistanceFilter = (SeekBar) findViewById(R.id.volume_bar);
        // onProgressChanged only updates the label and distancia; the request is sent from
        // onStopTrackingTouch when the user lifts the finger, so dragging across many positions
        // sends one request, not one per step.
        seekBarDistanceFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Last position reported by the bar, read by the mapping below.
            int progressChanged = 0;
	       
	       // Sends the search with whatever distancia the last onProgressChanged set.
	       @Override
	           public void onStopTrackingTouch(SeekBar seekBar) {
	    	   if(onlyPromos)
	           {
	    		   refreshPromos();
	           }
	           else
	           {
	        	   refresh();
	           }
	       }
	       
	       @Override
	           public void onStartTrackingTouch(SeekBar seekBar) {
	       }
	       
	       @Override
	           public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	           progressChanged = progress;
	
	           	// The bar position maps to a distance in metres: up to 4 gives 500, then 250 m
	           	// steps up to 3000 at 14, 500 m steps up to 9000 at 26, and 1000 m steps up to
	           	// 20000 at 37. Positions 38 and 39 also give 20000, and 40 means no limit
	           	// (2000000). Each branch sets the label and distancia together, so the label
	           	// always shows distancia divided by 1000 in km, for example 1250 becomes "1.25km".
	           	if(progressChanged  <= 4 ){
	           		textViewDistanceFilter.setText(Double.toString(500.0/(double)1000)+"km");
               		distancia = Integer.toString(500);
	           	}else if (progressChanged == 5) {
               		textViewDistanceFilter.setText(Double.toString(750.0/(double)1000)+"km");
               		distancia = Integer.toString(750);
               	}else if (progressChanged == 6) {
               		textViewDistanceFilter.setText(Double.toString(1000.0/(double)1000)+"km");
               		distancia = Integer.toString(1000);
               	}else if (progressChanged == 7) {
               		textViewDistanceFilter.setText(Double.toString(1250.0/(double)1000)+"km");
               		distancia = Integer.toString(1250);
               	}else if (progressChanged == 8) {
               		textViewDistanceFilter.setText(Double.toString(1500.0/(double)1000)+"km");
               		distancia = Integer.toString(1500);
               	}else if (progressChanged == 9) {
               		textViewDistanceFilter.setText(Double.toString(1750.0/(double)1000)+"km");
               		distancia = Integer.toString(1750);
               	}else if (progressChanged == 10) {
               		textViewDistanceFilter.setText(Double.toString(2000.0/(double)1000)+"km");
               		distancia = Integer.toString(2000);
               	}else if (progressChanged == 11) {
               		textViewDistanceFilter.setText(Double.toString(2250.0/(double)1000)+"km");
               		distancia = Integer.toString(2250);
               	}else if (progressChanged == 12) {
               		textViewDistanceFilter.setText(Double.toString(2500.0/(double)1000)+"km");
               		distancia = Integer.toString(2500);
               	}else if (progressChanged == 13) {
               		textViewDistanceFilter.setText(Double.toString(2750.0/(double)1000)+"km");
               		distancia = Integer.toString(2750);
               	}else if (progressChanged == 14) {
               		textViewDistanceFilter.setText(Double.toString(3000.0/(double)1000)+"km");
               		distancia = Integer.toString(3000);
               	}else if (progressChanged == 15) {
               		textViewDistanceFilter.setText(Double.toString(3500.0/(double)1000)+"km");
               		distancia = Integer.toString(3500);
               	}else if (progressChanged == 16) {
               		textViewDistanceFilter.setText(Double.toString(4000.0/(double)1000)+"km");
               		distancia = Integer.toString(4000);
               	}else if (progressChanged == 17) {
               		textViewDistanceFilter.setText(Double.toString(4500.0/(double)1000)+"km");
               		distancia = Integer.toString(4500);
               	}else if (progressChanged == 18) {
               		textViewDistanceFilter.setText(Double.toString(5000.0/(double)1000)+"km");
               		distancia = Integer.toString(5000);
               	}else if (progressChanged == 19) {
               		textViewDistanceFilter.setText(Double.toString(5500.0/(double)1000)+"km");
               		distancia = Integer.toString(5500);
               	}else if (progressChanged == 20) {
               		textViewDistanceFilter.setText(Double.toString(6000.0/(double)1000)+"km");
               		distancia = Integer.toString(6000);
               	}else if (progressChanged == 21) {
               		textViewDistanceFilter.setText(Double.toString(6500.0/(double)1000)+"km");
               		distancia = Integer.toString(6500);
               	}else if (progressChanged == 22) {
               		textViewDistanceFilter.setText(Double.toString(7000.0/(double)1000)+"km");
               		distancia = Integer.toString(7000);
               	}else if (progressChanged == 23) {
               		textViewDistanceFilter.setText(Double.toString(7500.0/(double)1000)+"km");
               		distancia = Integer.toString(7500);
               	}else if (progressChanged == 24) {
               		textViewDistanceFilter.setText(Double.toString(8000.0/(double)1000)+"km");
               		distancia = Integer.toString(8000);
               	}else if (progressChanged == 25) {
               		textViewDistanceFilter.setText(Double.toString(8500.0/(double)1000)+"km");
               		distancia = Integer.toString(8500);
               	}else if (progressChanged == 26) {
               		textViewDistanceFilter.setText(Double.toString(9000.0/(double)1000)+"km");
               		distancia = Integer.toString(9000);
               	}else if (progressChanged == 27) {
               		textViewDistanceFilter.setText(Double.toString(10000.0/(double)1000)+"km");
               		distancia = Integer.toString(10000);
               	}else if (progressChanged == 28) {
               		textViewDistanceFilter.setText(Double.toString(11000.0/(double)1000)+"km");
               		distancia = Integer.toString(11000);
               	}else if (progressChanged == 29) {
               		textViewDistanceFilter.setText(Double.toString(12000.0/(double)1000)+"km");
               		distancia = Integer.toString(12000);
               	}else if (progressChanged == 30) {
               		textViewDistanceFilter.setText(Double.toString(13000.0/(double)1000)+"km");
               		distancia = Integer.toString(13000);
               	}else if (progressChanged == 31) {
               		textViewDistanceFilter.setText(Double.toString(14000.0/(double)1000)+"km");
               		distancia = Integer.toString(14000);
               	}else if (progressChanged == 32) {
               		textViewDistanceFilter.setText(Double.toString(15000.0/(double)1000)+"km");
               		distancia = Integer.toString(15000);
               	}else if (progressChanged == 33) {
               		textViewDistanceFilter.setText(Double.toString(16000.0/(double)1000)+"km");
               		distancia = Integer.toString(16000);
               	}else if (progressChanged == 34) {
               		textViewDistanceFilter.setText(Double.toString(17000.0/(double)1000)+"km");
               		distancia = Integer.toString(17000);
               	}else if (progressChanged == 35) {
               		textViewDistanceFilter.setText(Double.toString(18000.0/(double)1000)+"km");
               		distancia = Integer.toString(18000);
               	}else if (progressChanged == 36) {
               		textViewDistanceFilter.setText(Double.toString(19000.0/(double)1000)+"km");
               		distancia = Integer.toString(19000);
               	}else if (progressChanged == 37) {
               		textViewDistanceFilter.setText(Double.toString(20000.0/(double)1000)+"km");
               		distancia = Integer.toString(20000);
               	}
               	else if (progressChanged == 38) {
               		textViewDistanceFilter.setText(Double.toString(20000.0/(double)1000)+"km");
               		distancia = Integer.toString(20000);
               	}
               	else if (progressChanged == 39) {
               		textViewDistanceFilter.setText(Double.toString(20000.0/(double)1000)+"km");
               		distancia = Integer.toString(20000);
               	}
               	else if (progressChanged == 40) {
               		textViewDistanceFilter.setText("Sin límite");
               		distancia = Integer.toString(2000000);
               	}
           }
       });
        
        
        // SeekBar clamps this value to the bar's maximum, moving it to the last position; when the
        // position changes, onProgressChanged sets the label and distancia for that position
        // before any search runs.
        seekBarDistanceFilter.setProgress(2000000);
		
	}
	
	
	/**
	 * Posts the current filters to buscar_promociones.php and, on success, replaces the list with
	 * a promotions adapter whose rows open PromocionesNegociosActivityDetail.
	 */
	private void refreshPromos() {
		RequestParams params = new RequestParams();
		params.put("email", registeredUserEmail);
		params.put("cadena",query);
		
		params.put("latitud",latitud);
		params.put("longitud",longitud);
		// Metres to kilometres for the server, for example "500" becomes "0.5".
		params.put("distancia", String.valueOf(Float.parseFloat(distancia)/1000));
		params.put("provincia", selectedCityId);
		params.put("pueblo", selectedLocalityId);
		if(todos) {
			params.put("todos", 1);
		}
		Log.d("SearchActivity", "params: " + params);
		
		//query es el valor que el usuario quiere buscar.
        ClicoAPI.post("buscar_promociones.php", params, new JsonHttpResponseHandler() {
	          
    			  @Override
		          public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		        	  theProgressBar.setVisibility(View.GONE);
		        	  ArrayList<HashMap<String, String>> listadoPromociones = new ArrayList<HashMap<String, String>>();
		        	 
		        	  try {
						// A missing "negocios" key or a missing field in an entry throws
						// JSONException, which ends the loop; rows already built are still shown
						// by the code after the catch.
						JSONArray array = response.getJSONArray("negocios");
						
						Log.d("SearchActivity", "promociones: " + array);
						
						for(int i= 0; i<array.length();i++)
						{
							JSONObject object = array.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("nombre", object.getString("nombre"));
							map.put("direccion", object.getString("direccion"));
							map.put("telefono",object.getString("telefono"));
							map.put("longitud",object.getString("longitud"));
							map.put("latitud",object.getString("latitud"));
							map.put("pueblo", object.getString("pueblo"));
							// The server sends the text "null" when it has no distance, and that
							// row gets an empty distance string.
							String stringDistance = object.getString("distancia");
							if(!stringDistance.equals("null"))
							{
								try {
									 
									// The value is parsed with US rules so '.' is the decimal
									// point, then multiplied by 10000. It is formatted in the
									// default locale with no grouping, truncated
									// (RoundingMode.DOWN) to at most 3 fraction digits below 1 and
									// 2 otherwise, and any '.' is turned into ','. For example
									// "0.125" gives 1250 and the text "1250".
									NumberFormat nf = NumberFormat.getInstance(Locale.US);
									Number number = nf.parse(stringDistance);
									double distanciaMetros = (number.doubleValue() * 10000);
									NumberFormat formatter = DecimalFormat.getInstance();
									formatter.setMinimumFractionDigits(0);
									if(distanciaMetros<1)
									{
										formatter.setMaximumFractionDigits(3);
									}else{
										formatter.setMaximumFractionDigits(2);
									}
									formatter.setRoundingMode(RoundingMode.DOWN);
									formatter.setGroupingUsed(false);
								    stringDistance = formatter.format(distanciaMetros);
								    stringDistance = stringDistance.replace('.', ',');
									map.put("distancia", stringDistance);
								} catch (ParseException e) {
									map.put("distancia", "");
									e.printStackTrace();
								} 

							}else {
								map.put("distancia", "");
							}
							// "foto" holds the second promotion photo and "foto_promocion" the
							// first; the click handler passes "foto" to the detail screen.
							map.put("foto", object.getString("foto_promocion2"));
							map.put("web", object.getString("web"));
							map.put("facebook", object.getString("facebook"));
							map.put("twitter", object.getString("twitter"));
							map.put("email", object.getString("email"));
							map.put("valoracion", object.getString("valoracion"));
							map.put("comentarios", object.getString("comentarios"));
							map.put("promocion", object.getString("promocion"));
							map.put("texto_1", object.getString("texto_1"));
							map.put("texto_2", object.getString("texto_2"));
							map.put("texto_3", object.getString("texto_3"));
							map.put("foto_promocion", object.getString("foto_promocion1"));
							map.put("descripcion_promocion", object.getString("descripcion_promocion"));
							listadoPromociones.add(map);
							
						}
						
	
						if(listadoPromociones != null){
							if(listadoPromociones.isEmpty()){
								
							}
						}
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				  
					// Built after the try/catch, so the list is replaced even when parsing stopped
					// partway or returned nothing; the emptyList view is shown when there are no
					// rows.
					DradaNorPromocionesNegociosAdapter adapter = new DradaNorPromocionesNegociosAdapter(SearchActivityList.this,listadoPromociones);
					adapter.setIsSearch(true);
					mylistview = (ListView)findViewById(R.id.myListView);
					mylistview.setEmptyView(findViewById(R.id.emptyList));
					mylistview.setAdapter(adapter);
					mylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							
				        	// The cast assumes the adapter returns the same row maps it was given.
				        	HashMap<String, String> negocio = (HashMap<String, String>)mylistview.getItemAtPosition(position);
							
				        
				    		Intent myIntent = new Intent(SearchActivityList.this, PromocionesNegociosActivityDetail.class);
				    		myIntent.putExtra("email", negocio.get("email"));
				    		myIntent.putExtra("comentarios", negocio.get("comentarios"));
				    		// The detail screen's "descripcion" extra is filled from the promotion
				    		// description.
				    		myIntent.putExtra("descripcion",negocio.get("descripcion_promocion"));
				    		myIntent.putExtra("web", negocio.get("web"));
				    		myIntent.putExtra("facebook",negocio.get("facebook"));
				    		myIntent.putExtra("twitter", negocio.get("twitter"));
				    		myIntent.putExtra("telefono", negocio.get("telefono"));
				    		myIntent.putExtra("latitud", negocio.get("latitud"));
				    		myIntent.putExtra("longitud", negocio.get("longitud"));
				    		myIntent.putExtra("nombre", negocio.get("nombre"));
				    		myIntent.putExtra("foto", negocio.get("foto"));
				    		myIntent.putExtra("promocion", negocio.get("promocion"));							
							startActivity(myIntent);
														
						}
					});

		          }
		          
			    // JsonHttpResponseHandler calls this overload when the error body parses as a JSON
			    // object and the String overload otherwise; both hide the progress bar and show
			    // the same alert.
			    @Override
			    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					Log.d("SearchActivityList", "Error: " + errorResponse);
					theProgressBar.setVisibility(View.GONE);
					showNetworkAlert();
		        }
			    
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable) {
					Log.d("SearchActivityList", "Error: " + errorString);
					theProgressBar.setVisibility(View.GONE);
					showNetworkAlert();
		        }
		       });
	  }
	
	/**
	 * Posts the same filters to buscar_palabras.php. Compared with refreshPromos, each row also
	 * stores "suscriptor", the distance is converted differently, and the rows are reordered
	 * before display. Clicks then open a detail screen or a call dialog.
	 */
	private void refresh()
	{
		RequestParams params = new RequestParams();
		params.put("email", registeredUserEmail);
		params.put("cadena",query);
		params.put("latitud",latitud);
		params.put("longitud",longitud);
		// Same conversion as in refreshPromos: metres become kilometres for the server.
		params.put("distancia", String.valueOf(Float.parseFloat(distancia)/1000));
		params.put("provincia", selectedCityId);
		params.put("pueblo", selectedLocalityId);
		if(todos) {
			params.put("todos", 1);
		}
		Log.d("SearchActivity", "params: " + params);
		//query es el valor que el usuario quiere buscar.
        ClicoAPI.post("buscar_palabras.php", params, new JsonHttpResponseHandler() {
	          
    			  @Override
		          public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		        	  theProgressBar.setVisibility(View.GONE);
		        	  ArrayList<HashMap<String, String>> listadoNegocios = new ArrayList<HashMap<String, String>>();
		        	 
		        	  try {
						JSONArray array = response.getJSONArray("negocios");
						
						for(int i= 0; i<array.length();i++)
						{
							JSONObject object = array.getJSONObject(i);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("suscriptor", object.getString("suscriptor"));
							map.put("nombre", object.getString("nombre"));
							map.put("direccion", object.getString("direccion"));
							map.put("telefono",object.getString("telefono"));
							map.put("longitud",object.getString("longitud"));
							map.put("latitud",object.getString("latitud"));
							map.put("pueblo", object.getString("pueblo"));
							String stringDistance = object.getString("distancia");
							if(!stringDistance.equals("null"))
							{
								try {
									 
									NumberFormat nf = NumberFormat.getInstance(Locale.US);
									Number number = nf.parse(stringDistance);
									// The US-parsed value is multiplied by 1000 and rounded to a
									// whole number, and the long result is written through
									// Double.toString. For example "0.7506" gives 750.6, rounded
									// to 751, stored as "751.0", the form the sort comparator
									// parses.
									double distanciaMetros = number.doubleValue();
									map.put("distancia", Double.toString(Math.round(distanciaMetros*1000)));
								} catch (ParseException e) {
									map.put("distancia", "");
									e.printStackTrace();
								} 

							}else {
								map.put("distancia", "");
							}
							// "foto" and "foto2" keep both photos; the detail screen is given
							// "foto2".
							map.put("foto", object.getString("foto1"));
							map.put("foto2", object.getString("foto2"));
							map.put("descripcion", object.getString("descripcion"));
							map.put("web", object.getString("web"));
							map.put("facebook", object.getString("facebook"));
							map.put("twitter", object.getString("twitter"));
							map.put("email", object.getString("email"));
							map.put("valoracion", object.getString("valoracion"));
							map.put("comentarios", object.getString("comentarios"));
							map.put("apariciones", object.getString("apariciones"));
							map.put("notificaciones", object.getString("notificaciones"));
							listadoNegocios.add(map);   
							
						}
						
	
						// Sorting sits inside the try, so a JSONException partway through leaves
						// the rows parsed so far in server order.
						if(listadoNegocios != null){
							if(listadoNegocios.isEmpty()){
								
							}else{
								listadoNegocios = ordenarListadoNegocios(listadoNegocios);
							}
						}
						
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				  
					ServiciosSearchActivityListAdapter adapter = new ServiciosSearchActivityListAdapter(SearchActivityList.this,listadoNegocios);
					mylistview = (ListView)findViewById(R.id.myListView);
					mylistview.setEmptyView(findViewById(R.id.emptyList));
					mylistview.setAdapter(adapter);
					mylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							
				        	final HashMap<String, String> negocio = (HashMap<String, String>)mylistview.getItemAtPosition(position);
							// A subscriber ("1") opens the full detail screen; any other value
							// shows a dialog offering to call the business, to show it on a map,
							// or to cancel.
							if(negocio.get("suscriptor").equals("1")){
								Intent myIntent = new Intent(SearchActivityList.this, ServiciosNegociosActivityDetail.class);
					    		myIntent.putExtra("email", negocio.get("email"));
					    		myIntent.putExtra("comentarios", negocio.get("comentarios"));
					    		myIntent.putExtra("descripcion",negocio.get("descripcion"));
					    		myIntent.putExtra("web", negocio.get("web"));
					    		myIntent.putExtra("facebook",negocio.get("facebook"));
					    		myIntent.putExtra("twitter", negocio.get("twitter"));
					    		myIntent.putExtra("telefono", negocio.get("telefono"));
					    		myIntent.putExtra("latitud", negocio.get("latitud"));
					    		myIntent.putExtra("longitud", negocio.get("longitud"));
					    		myIntent.putExtra("nombre", negocio.get("nombre"));
					    		myIntent.putExtra("foto", negocio.get("foto2"));
								startActivity(myIntent);
							}	
							else{
								AlertDialog.Builder completeDialog = new AlertDialog.Builder(SearchActivityList.this);
								TextView resultMessage = new TextView(SearchActivityList.this);

								resultMessage.setTextSize(22);
								resultMessage.setText("\n"+"Advertencia"+"\n\n "+
										"¿Quieres llamar al teléfono "+negocio.get("telefono").toString()+" ?"+"\n");

								resultMessage.setGravity(Gravity.CENTER);

								completeDialog.setView(resultMessage);

								// ACTION_CALL places the call directly instead of opening the
								// dialler, which on Android needs the CALL_PHONE permission.
								completeDialog.setPositiveButton("Llamar", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) 
									{
										Intent myIntent = new Intent(Intent.ACTION_CALL);
										String phNum = "tel:" + negocio.get("telefono").toString();
										myIntent.setData(Uri.parse(phNum));
										startActivity(myIntent); 

									}
								});

								completeDialog.setNeutralButton("Ubicar el negocio", new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int which) 
									{
										// Opens a map search for the business's latitude and
										// longitude at zoom level 10 in whatever app handles
										// ACTION_VIEW for that address.
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.es/maps?q=" + negocio.get("latitud") + "," + negocio.get("longitud") + "&z=10"));
										startActivity(intent);
									} 
								}).setNegativeButton(getString(R.string.cancelarllamada), null).show();
							}
						}
					});

		          }
		          
			    // Same failure handling as in refreshPromos for both error body forms.
			    @Override
			    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					Log.d("SearchActivityList", "Error: " + errorResponse);
					theProgressBar.setVisibility(View.GONE);
					showNetworkAlert();
		        }
			    
			    
			    @Override
			    public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable) {
					Log.d("SearchActivityList", "Error: " + errorString);
					theProgressBar.setVisibility(View.GONE);
					showNetworkAlert();
		        }
		       });
	  }
	
	/**
	 * Puts subscribers ("suscriptor" equal to "1") first and all others after, each group sorted
	 * by ascending distance. Collections.sort is stable, so equal distances keep server order. For
	 * example (0, "100.0"), (1, "900.0"), (1, ""), (0, "50.0") becomes (1, "900.0"), (1, ""), (0,
	 * "50.0"), (0, "100.0").
	 */
	private ArrayList<HashMap<String, String>> ordenarListadoNegocios(ArrayList<HashMap<String, String>> listado)
	{
		ArrayList<HashMap<String, String>> listadoNegociosSuscritos = new ArrayList<HashMap<String, String>>();
		ArrayList<HashMap<String, String>> listadoNegociosNoSuscritos = new ArrayList<HashMap<String, String>>();
		
		for(HashMap<String, String> nodo : listado) {
			
			// refresh stores "suscriptor" in every row, since getString throws when the key is
			// absent, so this lookup has a value for each row this method receives.
			if(nodo.get("suscriptor").equals("1")) {
				
				listadoNegociosSuscritos.add(nodo);
				
			} else {
				
				listadoNegociosNoSuscritos.add(nodo);				
				
			}
			
		}
		// Returns -1, 0 or 1 from explicit comparisons instead of subtracting doubles, which could
		// lose the sign when cast to int.
		Comparator<Map<String,String>> mapComparator = new Comparator<Map<String,String>>() {
		    public int compare(Map<String, String> m1, Map<String, String> m2) {
		        
		    	int result = 0;
		    	
		    	// A row without a distance ("") goes after those with one.
		    	final double distance1Km = m1.get("distancia").isEmpty() ? Double.MAX_VALUE : Double.parseDouble(m1.get("distancia"));
		    	final double distance2Km = m2.get("distancia").isEmpty() ? Double.MAX_VALUE : Double.parseDouble(m2.get("distancia"));
		    	
		        if (distance1Km < distance2Km) {
		        	
		        	result = -1;
		        	
		        } else if ( distance1Km > distance2Km) {
		        	
		        	result = 1;
		        	
		        }
		    	
		        return result;
		    }
		};
		
		
		Collections.sort(listadoNegociosSuscritos, mapComparator);
		Collections.sort(listadoNegociosNoSuscritos, mapComparator);
		
		// The copy holds the sorted subscribers, and the non-subscribers are appended after them.
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>(listadoNegociosSuscritos);
		list.addAll(listadoNegociosNoSuscritos);
		
		return list;
	}
	
	/**
	 * Inflates the custom_toast layout with the no-connection text and shows it centred,
	 * cancelling the previous toast so that several failures in a row show one message rather than
	 * a queue.
	 */
	private void showNetworkAlert() {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast,
		                               (ViewGroup) findViewById(R.id.toast_layout));

		TextView text = (TextView) layout.findViewById(R.id.toast_text_1);
		text.setText(Constants.no_conexion_servidor);

		if(toast!=null){
			toast.cancel();
		}

		toast = new Toast(this);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}
	
	/**
	 * Records the city name and selects it if the city list is already loaded; otherwise it
	 * requests the list, and the callback applies selectedCity. Only the name is saved here; the
	 * id is saved when onItemSelected handles the selection.
	 */
	public void setCity(String city) {
		selectedCity = city;
		if(adapterCities == null) {
			
			loadSpinners();
			
		} else {
			
			int spinnerPosition = adapterCities.getPosition(selectedCity);
			
			if(spinnerPosition != android.widget.AdapterView.INVALID_POSITION){
				spinnerCities.setSelection(spinnerPosition);
			}else {
				// A name missing from the list falls back to DEFAULT_CITY, which is then what gets
				// saved.
				selectedCity = Constants.DEFAULT_CITY;
				spinnerPosition = adapterCities.getPosition(selectedCity);
				spinnerCities.setSelection(spinnerPosition);
			}
		}
		
		//Save data.
		SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
		clicoEditor.putString("city", selectedCity);
		clicoEditor.commit();
	}
	
	/**
	 * Same as setCity for the locality spinner; when the list is not loaded it requests the
	 * localities of the current selectedCityId.
	 */
	public void setLocality(String locality) {
		selectedLocality = locality;
		
		if(adapterLocalities == null) {
			
			loadLocalitiesSpinner();
			
		} else {
			
			int spinnerPosition = adapterLocalities.getPosition(selectedLocality);
			
			if(spinnerPosition != android.widget.AdapterView.INVALID_POSITION){
				spinnerLocalities.setSelection(spinnerPosition);
			}else {
				selectedLocality = Constants.DEFAULT_VILLAGE;
				spinnerPosition = adapterLocalities.getPosition(selectedLocality);
				spinnerLocalities.setSelection(spinnerPosition);
			}
		}
		
		//Save data.
		SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
		clicoEditor.putString("locality", selectedLocality);
		clicoEditor.commit();
	}
	
	/**
	 * Requests the province list and, in the callback, builds the parallel name and id lists, sets
	 * the adapter, attaches this activity as listener and selects selectedCity or DEFAULT_CITY. An
	 * entry that throws JSONException is logged and the loop goes on to the next one. Errors only
	 * show the network alert.
	 */
	private void loadSpinners() {

		CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
		
		
		citiesAndLocalities.getCities(this, new CitiesAndLocalities.CitiesAndLocalitiesResult() {

			@Override
			public void gotArray(JSONArray array) {
				
				cities = new ArrayList<String>();
				citiesIds = new ArrayList<Integer>();
				
				
				for(int i = 0; i < array.length(); i++) {
					try {
						JSONObject obj = array.getJSONObject(i);
						cities.add(obj.getString("provincia"));
						citiesIds.add(obj.getInt("id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				adapterCities = new ArrayAdapter<String>(SearchActivityList.this, R.layout.white_spinner, cities);
				adapterCities.setDropDownViewResource(R.layout.spinner_item); 
				spinnerCities.setAdapter(adapterCities);
				
				
				// The listener is attached before setSelection, so the selection made below can
				// reach onItemSelected and start a search.
				spinnerCities.setOnItemSelectedListener(SearchActivityList.this);
				
				int spinnerPosition = adapterCities.getPosition(selectedCity);
				
				if(spinnerPosition != android.widget.AdapterView.INVALID_POSITION){
					spinnerCities.setSelection(spinnerPosition);
				}else {
					selectedCity = Constants.DEFAULT_CITY;
					spinnerPosition = adapterCities.getPosition(selectedCity);
					spinnerCities.setSelection(spinnerPosition);
				}

			}



			@Override
			public void onError(String errorString) {
				Log.d("Inicio", "Error: " + errorString);
				showNetworkAlert();

			}
		});
		

	}
	
	/**
	 * Requests the localities of selectedCityId and rebuilds the four parallel locality lists and
	 * the spinner, then selects selectedLocality or DEFAULT_VILLAGE. It is called again by
	 * onItemSelected whenever the province id changes.
	 */
	private void loadLocalitiesSpinner() {
		 
		CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
		
		citiesAndLocalities.getLocalitiesOfCity(this, selectedCityId, 
				new CitiesAndLocalities.CitiesAndLocalitiesResult() {

			@Override
			public void gotArray(JSONArray array) {

				localities = new ArrayList<String>();
				localitiesIds = new ArrayList<Integer>();
				localitiesLatitude = new ArrayList<String>();
				localitiesLongitude = new ArrayList<String>();
				
				// Both fixed entries carry the same id 307 and the same coordinates, so in
				// onItemSelected choosing either one yields id 307.
				localities.add(Constants.DEFAULT_VILLAGE);
				localitiesIds.add(307);
				localitiesLatitude.add("39.47024");
				localitiesLongitude.add("-0.3768049");
				
				localities.add(Constants.DEFAULT_CITY);
				localitiesIds.add(307);
				localitiesLatitude.add("39.47024");
				localitiesLongitude.add("-0.3768049");
				
				for(int i = 0; i < array.length(); i++) {
					try {
						JSONObject obj = array.getJSONObject(i);
						
						String pueblo = obj.getString("pueblo");

						// Entries with an empty "pueblo" are skipped together with their id and
						// coordinates, keeping the four lists aligned.
						if(!"".equals(pueblo)) {
							localities.add(pueblo);
							localitiesIds.add(obj.getInt("id"));
							localitiesLatitude.add(obj.getString("latitud"));
							localitiesLongitude.add(obj.getString("longitud"));
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				
				adapterLocalities = new ArrayAdapter<String>(SearchActivityList.this, R.layout.white_spinner, localities);
				adapterLocalities.setDropDownViewResource(R.layout.spinner_item); 
				spinnerLocalities.setAdapter(adapterLocalities);


				spinnerLocalities.setOnItemSelectedListener(SearchActivityList.this);
				
				
				// Runs after the listener is attached, like the city spinner, so this selection
				// can trigger a search.
				int spinnerPosition = adapterLocalities.getPosition(selectedLocality);
				
				if(spinnerPosition != android.widget.AdapterView.INVALID_POSITION){
					spinnerLocalities.setSelection(spinnerPosition);
				}else {
					selectedLocality = Constants.DEFAULT_VILLAGE;
					spinnerPosition = adapterLocalities.getPosition(selectedLocality);
					spinnerLocalities.setSelection(spinnerPosition);
				}
				
			}



			@Override
			public void onError(String errorString) {
				Log.d("Inicio", "Error: " + errorString);
				showNetworkAlert();

			}
		});

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		Log.d("SearchActivityList", "onItemSelected");
		switch(parent.getId()) {
		case R.id.sp_provincia:
				
			selectedCity = spinnerCities.getSelectedItem().toString();
			
			int oldCityId = selectedCityId;
			
			// Turns the name into an id through the parallel lists; with cities ["A", "B"] and
			// citiesIds [4, 9], choosing "B" gives index 1 and id 9.
			selectedCityId = citiesIds.get(cities.indexOf(selectedCity));
			
			// Localities are reloaded only when the id really changes, so reselecting the same
			// province keeps the current locality list.
			if(oldCityId != selectedCityId) {
				//City changed. Load localities of this city.
				loadLocalitiesSpinner();
			}
			
			
			SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
			clicoEditor.putString("city", selectedCity);
			clicoEditor.putInt("id_city", selectedCityId);
			clicoEditor.commit();
			
			if(onlyPromos) {
	    		   refreshPromos();
	           } else {
	        	   refresh();
	           }
			
			break;
		case R.id.sp_localidad:
				
			selectedLocality = spinnerLocalities.getSelectedItem().toString();
			// indexOf returns the first match, so a name listed twice always maps to the id of its
			// first entry.
			selectedLocalityId = localitiesIds.get(localities.indexOf(selectedLocality));
			SharedPreferences.Editor editor = clicoSharedPrefs.edit();
			editor.putString("locality", selectedLocality);
			editor.putInt("id_locality", selectedLocalityId);
			
			if(selectedLocality.equals(Constants.DEFAULT_VILLAGE)) {
				todos = true;
				editor.putBoolean("todos", true);
				sliderDistancia.setVisibility(View.VISIBLE);
			} else {
				todos = false;
				editor.putBoolean("todos", false);
				sliderDistancia.setVisibility(View.GONE);
				seekBarDistanceFilter.setProgress(2000000);
			}
			
			editor.commit();
			
			if(onlyPromos) {
	    		   refreshPromos();
	           } else {
	        	   refresh();
	           }
			
			break;
		}
		
	}

	/**
	 * Nothing changes when a spinner loses its selection; the last chosen values stay in effect.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

}
