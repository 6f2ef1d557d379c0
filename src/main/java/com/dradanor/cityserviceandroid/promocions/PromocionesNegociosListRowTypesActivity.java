/*
 * Shows the promotions of one subcategory as a list, filtered by a province spinner, a locality
 * spinner and a distance bar, and reloads the list from the server when a filter changes. onCreate
 * reads the subcategory id and name from the intent and the saved place from shared preferences,
 * then fills the province spinner either from the cached general data list or from a server call.
 * Spinner selections store the chosen ids back into preferences and call refresh, which posts the
 * filters and rebuilds the list adapter. The shared preferences act as common state: the location
 * callback writes coordinates there, and refresh and search read them with fixed fallbacks.
 * Tapping a row opens the promotion detail screen, and a submitted search of three or more
 * characters opens the search list screen with the same filters.
 */
package com.dradanor.cityserviceandroid.promocions;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dradanor.adapters.DradaNorPromocionesNegociosAdapter;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.SearchActivityList;
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.constants.Constants;
import com.dradanor.data.DatoGeneral;
import com.dradanor.data.DatoPoblacion;
import com.dradanor.data.ListaDatosGenerales;
import com.dradanor.geolocation.CitiesAndLocalities;
import com.dradanor.geolocation.GoogleLocation;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the spinner selection and search-text callbacks itself, so both spinners and the
 * search field route their events into this activity; onItemSelected tells the two spinners apart
 * by view id.
 */
public class PromocionesNegociosListRowTypesActivity extends FragmentActivity implements AdapterView.OnItemSelectedListener, SearchView.OnQueryTextListener{

	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";
	private ListView listView;
	/**
	 * Kept so showNetworkAlert can cancel the previous error toast before showing a new one, which
	 * stops repeated failures from stacking toasts.
	 */
	private Toast toast;
	
	private SearchView search;
	
	/**
	 * Subcategory id from the launching intent; it is sent as the subcategoria parameter and
	 * parsed with Integer.parseInt by the spinner loaders, so it must hold a decimal integer
	 * string.
	 */
	private String id;
    /**
     * Subcategory name from the intent, used only in the action bar title.
     */
    private String subcategoria;
    
    /**
     * Email stored in preferences, or Constants.DEFAULT_USER_EMAIL when none is saved; sent with
     * every refresh.
     */
    private String registeredUserEmail;
	    
	//Distancia de búsqueda en metros
	private String distancia;
	
    //Spinner ciudades.
	private ArrayList<String> cities;
	/**
	 * Parallel to cities: citiesIds.get(i) is the province id of cities.get(i). Every sort and
	 * insert must move both lists together, since onItemSelected looks the id up by the position
	 * of the chosen name.
	 */
	private ArrayList<Integer> citiesIds;
	private Spinner spinnerCities;
	private ArrayAdapter<String> adapterCities;
	//Spinner poblaciones.
	private ArrayList<String> localities;
	/**
	 * The four locality lists are parallel by index, and the selection handler reads localitiesIds
	 * at the index of the chosen name. Inserts at positions 0 and 1 are applied to all four lists
	 * to keep them aligned.
	 */
	private ArrayList<Integer> localitiesIds;
	private ArrayList<String> localitiesLatitude;
	private ArrayList<String> localitiesLongitude;
	private Spinner spinnerLocalities;
	private ArrayAdapter<String> adapterLocalities;
	/**
	 * These starting values are placeholders: onCreate overwrites both ids from preferences (with
	 * -1 when nothing is saved) and sets both names through setCity and setLocality.
	 */
	private String selectedLocality = "";
	private String selectedCity = "";
	private int selectedCityId = 1;
	private int selectedLocalityId = 307;
	private ProgressBar progressBar;
	
	/**
	 * Container of the distance bar; it is visible only while the locality spinner shows
	 * Constants.DEFAULT_VILLAGE, and when any other locality is chosen it is hidden and the bar is
	 * reset to no limit.
	 */
	private RelativeLayout sliderDistancia;
	
	//Barra de búsqueda
	private TextView textViewDistanceFilter;
	/**
	 * Its position is turned into a distance in metres by the listener set in onCreate, which
	 * writes the result into distancia.
	 */
	private SeekBar seekBarDistanceFilter = null;
	
	//Geolocalización.
	private GoogleLocation googleLocation;
	/**
	 * Last fix delivered by locationResult; the coordinates are also copied into preferences,
	 * which is where refresh and the search screen read them.
	 */
	private Location currentLocation;
	private SharedPreferences clicoSharedPrefs;

	/**
	 * Callback handed to GoogleLocation in onStart. onStart follows onCreate, so clicoSharedPrefs
	 * is already set when gotLocation writes to it.
	 */
	public GoogleLocation.LocationResult locationResult = new GoogleLocation.LocationResult(){
		@Override
		public void gotLocation(Location location){
			Log.d("ServiciosCategoriasFragmentGrid", "Got location: "+location);
			//Guardar la localización.
			currentLocation = location;
			SharedPreferences.Editor editor = clicoSharedPrefs.edit();
			
			// Coordinates are stored as strings because readers use getString with fixed fallback
			// coordinates when no fix has been saved yet.
			editor.putString("latitude", String.valueOf(currentLocation.getLatitude()));
			editor.putString("longitude", String.valueOf(currentLocation.getLongitude()));
			editor.commit();
		}
		@Override
		public void onError(String errorString) {
			Log.d("ServiciosCategoriasFragmentGrid", "Geolocation error: "+errorString);
		}
	};
    
	/**
	 * Sets up the screen in a fixed order: intent extras and preferences first, then the search
	 * field and spinners, then the distance bar. onCreate never calls refresh itself; the first
	 * list load comes from onItemSelected once a spinner has an adapter and a selection.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promociones_negocios_list_row_types_activity);
		sliderDistancia = (RelativeLayout)findViewById(R.id.first_quadrant);
		
				Intent intent = getIntent();
				// id must be a numeric string because the loaders parse it, and distancia is a
				// distance in metres that refresh divides by 1000.
				id = intent.getStringExtra("id");
				subcategoria = intent.getStringExtra("subcategoria");				
				distancia = intent.getStringExtra("distancia");
		
				//Leer el sharedPreference y cargar la locatización proviniente de la vista de servicios.
				clicoSharedPrefs = PromocionesNegociosListRowTypesActivity.this.getSharedPreferences("clicoSharedPrefs", MODE_PRIVATE);
				String city = clicoSharedPrefs.getString("city", "");
				String geo_city = clicoSharedPrefs.getString("geo_city", "");
				// getInt returns -1 when no id is saved, and that value is sent as provincia or
				// pueblo until a spinner selection stores a real id.
				int city_id = clicoSharedPrefs.getInt("id_city", -1);					
				String locality = clicoSharedPrefs.getString("locality", "");
				String geo_locality = clicoSharedPrefs.getString("geo_locality", "");
				int locality_id = clicoSharedPrefs.getInt("id_locality", -1);
				// Replaces the field defaults with the stored ids, so a screen opened without
				// saved ids starts with -1 for both.
				selectedCityId = city_id;
				selectedLocalityId = locality_id;
				registeredUserEmail = clicoSharedPrefs.getString("email", Constants.DEFAULT_USER_EMAIL);
				Log.d("ServiciosCategoriasFragmentGrid", "City: "+city+", "+geo_city+", "+city_id+". Locality: "+locality+", "+geo_locality+", "+locality_id);
		
		// Color y título de la barra superior
		ActionBar ab = getActionBar();
		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#0C0C2B"));
		ab.setBackgroundDrawable(colorDrawable);
		ab.setTitle("Promociones - "+subcategoria);
		
		//Barra de búsqueda
		search = (SearchView) findViewById(R.id.searchView_categorias_servicios);
		// Keeps the query field expanded instead of collapsed to an icon; submits arrive through
		// onQueryTextSubmit.
		search.setIconifiedByDefault(false);
		search.setQueryHint("Buscar negocios, ofertas, etc.");
		search.setOnQueryTextListener(this);
		search.setFocusable(false);
		
		// This local id shadows the subcategory field id for the rest of onCreate; the field is
		// untouched. The lookup finds the SearchView's internal platform text view by resource
		// name so its colours, alignment and size can be set.
		int id = search.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView textView = (TextView)search.findViewById(id);
		textView.setTextColor(Color.BLACK);
		textView.setHintTextColor(Color.GRAY);
		textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		textView.setTextSize(16);
		
		// Shown until the first refresh answers; both the success and failure handlers hide it.
		progressBar = (ProgressBar)findViewById(R.id.nPromocionesProgressBar);
	    progressBar.setIndeterminate(true);
	    progressBar.setVisibility(View.VISIBLE);
	    
	    //Spinners con la lista las ciudades y poblaciones.				
		spinnerCities = (Spinner) findViewById(R.id.sp_provincia);
		spinnerLocalities = (Spinner) findViewById(R.id.sp_localidad);
		// loadSpinnersWithPromotions runs before setCity. With the cached general list the adapter already
		// exists when setCity runs, so setCity just selects. When cities come from the server the
		// adapter is still null, so setCity starts another load.
		loadSpinnersWithPromotions();
		// Falls back to Constants.DEFAULT_CITY when no city name is saved. setCity also writes the
		// chosen name back to preferences under the city key.
		if(!city.isEmpty() && city!=null){
			setCity(city);
		}else{
			setCity(Constants.DEFAULT_CITY);
		}
		
		// Same rule for the locality. With no locality adapter yet, setLocality starts
		// loadLocalitiesSpinnerWithPromotions using the selectedCityId read from preferences
		// above.
		if(!locality.isEmpty() && locality!=null){
			setLocality(locality);
		}else{
			setLocality(Constants.DEFAULT_VILLAGE);
		}
		
		//Ajustar la barra de filtrado por distancia.
				textViewDistanceFilter = (TextView) findViewById(R.id.textView);
				textViewDistanceFilter.setText("Sin limite");
				seekBarDistanceFilter = (SeekBar) findViewById(R.id.volume_bar);		
				//Listeners de la barra de filtrados.		
				seekBarDistanceFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// Holds the bar position on entry and is then overwritten with the mapped
					// distance in metres, so after the if chain it is no longer a position.
					int progressChanged = 0;

					// The server request is sent only when the user releases the thumb, so
					// dragging across many positions updates the label and distancia without one
					// request per step.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						refresh();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					//Onprogresschanged. Se lanza cada vez que cambia el progreso.
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
						// Every mapped distance is at least 500, above every position tested later
						// in the chain, so once a branch rewrites progressChanged no later branch
						// matches. Keep every mapped value above 40, or a later if would fire as
						// well. Positions above 40 match nothing and leave distancia unchanged.
						progressChanged = progress;
						// Maps the bar position to a distance in metres. Up to 4 gives 500.
						// Positions 5 to 14 step by 250 m up to 3000. Positions 15 to 26 step by
						// 500 m. Positions 27 to 37 step by 1000 m up to 20000, and 38 and 39
						// repeat 20000. Position 40 means no limit.
						if (progressChanged<=4)
						{
							// Example: position 3 gives 500, the label shows 500/1000.0 as 0.5km
							// and distancia becomes the string 500.
							progressChanged =500;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");	
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==5)
						{
							progressChanged =750;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");	
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==6)
						{
							progressChanged =1000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia =Integer.toString(progressChanged);
						}
						if (progressChanged==7)
						{
							progressChanged = 1250;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==8)
						{
							progressChanged =1500;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==9)
						{
							progressChanged = 1750;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==10)
						{
							progressChanged = 2000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==11)
						{
							progressChanged = 2250;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==12)
						{
							progressChanged = 2500;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==13)
						{
							progressChanged = 2750;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==14)
						{
							progressChanged = 3000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==15)
						{
							// Example: position 15 gives 3500, shown as 3.5km; from here each
							// position adds 500 m.
							progressChanged = 3500;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==16)
						{
							progressChanged = 4000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==17)
						{
							progressChanged = 4500;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==18)
						{
							progressChanged = 5000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==19)
						{
							progressChanged = 5500;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==20)
						{
							progressChanged = 6000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==21)
						{
							progressChanged = 6500;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==22)
						{
							progressChanged = 7000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==23)
						{
							progressChanged = 7500;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==24)
						{
							progressChanged = 8000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==25)
						{
							progressChanged = 8500;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==26)
						{
							progressChanged = 9000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==27)
						{
							// Example: position 27 gives 10000, shown as 10.0km; from here each
							// position adds 1000 m.
							progressChanged = 10000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==28)
						{
							progressChanged = 11000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==29)
						{
							progressChanged = 12000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==30)
						{
							progressChanged = 13000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==31)
						{
							progressChanged = 14000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==32)
						{
							progressChanged = 15000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==33)
						{
							progressChanged = 16000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia= Integer.toString(progressChanged);
						}
						if (progressChanged==34)
						{
							progressChanged = 17000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==35)
						{
							progressChanged = 18000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==36)
						{
							progressChanged = 19000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==37)
						{
							progressChanged = 20000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==38)
						{
							// Positions 38 and 39 keep the 20000 m value of position 37.
							progressChanged = 20000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==39)
						{
							progressChanged = 20000;
							textViewDistanceFilter.setText(progressChanged/1000.0+"km");
							distancia = Integer.toString(progressChanged);
						}
						if (progressChanged==40)
						{
							textViewDistanceFilter.setText("Sin l\u00edmite");
							// 2000*1000 is 2,000,000 m; refresh divides by 1000 and sends 2000.0
							// as the distance in km.
							progressChanged = 2000*1000;
							distancia = Integer.toString(progressChanged);
						}
					}
				});
				// SeekBar clamps the value to its maximum, so this moves the thumb to the top
				// position; the listener registered above then runs and, when the top is 40, sets
				// the no-limit distance.
				seekBarDistanceFilter.setProgress(2000000);
				///VISUALIZACION DE LA BARRA DE DISTANCIA
				if(selectedLocality.equals(Constants.DEFAULT_VILLAGE)){
					// selectedLocality was set by setLocality earlier in onCreate, so the bar is
					// shown only when the saved locality is the default one.
					sliderDistancia.setVisibility(View.VISIBLE);
				}else{
					sliderDistancia.setVisibility(View.GONE);
					// Resetting to the top keeps distancia at the no-limit value while a specific
					// locality filters the list.
					seekBarDistanceFilter.setProgress(2000000);
				}			
	}
	
	private void refresh(){
		Log.d("PromocionesNegociosListRowTypesActivity","Refresh");
		RequestParams params = new RequestParams();
		params.put("subcategoria", id);
		params.put("email", registeredUserEmail);
		// distancia is in metres and must parse as a number; for example 2500 becomes 2.5, sent as
		// the string 2.5.
		Float disKm = Float.parseFloat(distancia)/1000;				
		params.put("distancia", String.valueOf(disKm));
		// Fixed fallback coordinates are used until locationResult has stored a fix.
		params.put("latitud",clicoSharedPrefs.getString("latitude", "39.47024"));
		params.put("longitud", clicoSharedPrefs.getString("longitude", "-0.3768049"));
		if(clicoSharedPrefs.getBoolean("todos",false))
			params.put("todos", 1);
		// Both ids are -1 when preferences held none and no spinner selection has stored one yet.
		params.put("provincia", String.valueOf(selectedCityId));
		params.put("pueblo", String.valueOf(selectedLocalityId));
		Log.d("Promociones","===========================================");
		Log.d("PromocionesNegociosListRowTypesActivity","params: "+ params);
		Log.d("Promociones","===========================================");
		// The request runs asynchronously; the handlers below update the views when the reply
		// arrives, so the list keeps its previous contents until then.
		ClicoAPI.post("mostrar_promociones_subcategoria.php", params, new JsonHttpResponseHandler() {
	     
	            // A missing promociones array or any missing field in a record throws
	            // JSONException, caught below, which leaves the previous list on screen; the
	            // progress bar is hidden first either way.
	            @Override
	            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	            	//Ocultar la barra de carga
	            	progressBar.setVisibility(View.GONE);	            	
	                try {
	                    // Obtenemos las Promoaciones dentro del Array llamado "promociones"
	                    JSONArray promociones = response.getJSONArray("promociones");
	                    Log.d("PromocionesNegociosListRowActivity","promociones: "+promociones);
	                    ArrayList<HashMap<String, String>> listado_promociones = new ArrayList<HashMap<String, String>>();
	                    ArrayList<HashMap<String, String>> listado_promociones_negocio = new ArrayList<HashMap<String, String>>();
	                    // Records are grouped into runs with the same business name, compared
	                    // ignoring case, and each run is appended to listado_promociones in
	                    // reverse order. Example: A1, A2, B1 becomes A2, A1, B1. A name that
	                    // reappears after another business starts a new run.
	                    String negocio_actual = "";
	                    for (int i = 0; i < promociones.length(); i++) {
	                        JSONObject promo = promociones.getJSONObject(i);	                        
	                     	// Each row is a flat map of strings; the adapter and the click handler
	                     	// read it by these keys.
	                     	HashMap<String, String> map = new HashMap<String, String>();	                       
	                        map.put("nombre", promo.getString("nombre"));
	                        map.put("direccion", promo.getString("direccion"));
	                        map.put("telefono", promo.getString("telefono"));	                        
	                        map.put("longitud", promo.getString("longitud"));
	                        map.put("latitud", promo.getString("latitud"));
	                        map.put("pueblo", promo.getString("pueblo"));
	                        map.put("distancia", promo.getString("distancia"));
	                        // The keys do not mirror the JSON names: foto comes from
	                        // foto_promocion2 and foto_promocion from foto_promocion1.
	                        map.put("foto", promo.getString("foto_promocion2"));
	                        map.put("descripcion_suscriptor", promo.getString("descripcion_suscriptor"));
	                        map.put("web", promo.getString("web"));
	                        map.put("facebook", promo.getString("facebook"));
	                        map.put("twitter", promo.getString("twitter"));
	                        map.put("email", promo.getString("email"));
	                        map.put("valoracion", promo.getString("valoracion"));
	                        map.put("comentarios", promo.getString("comentarios"));
	                        map.put("promocion", promo.getString("promocion"));
	                        map.put("texto_1", promo.getString("texto_1"));
	                        map.put("texto_2", promo.getString("texto_2"));
	                        map.put("texto_3", promo.getString("texto_3"));
	                        map.put("foto_promocion", promo.getString("foto_promocion1"));
	                        map.put("descripcion_promocion", promo.getString("descripcion_promocion"));
	                        
	                        // Al cambiar de negocio, volcar sus promociones en orden inverso
	                        if(!negocio_actual.equalsIgnoreCase(promo.getString("nombre"))){
	                        	// The first record also passes this test because negocio_actual
	                        	// starts empty, unless its own name is empty; the buffer is still
	                        	// empty then, so nothing is flushed.
	                        	negocio_actual = promo.getString("nombre");
	                        	if(!listado_promociones_negocio.isEmpty()){
	                        		for(int j=(listado_promociones_negocio.size()-1);j>=0;j--){
	                        			listado_promociones.add(listado_promociones_negocio.get(j));
	                        		}
	                        		listado_promociones_negocio = new ArrayList<HashMap<String, String>>();
	                        	}
	                        	
	                        }
	                        
	                        listado_promociones_negocio.add(map);
	                        
	                        // The last record triggers the final flush, since no later name change
	                        // would. An empty array never enters the loop, so the adapter gets an
	                        // empty list and the empty view appears.
	                        if(i == promociones.length() - 1 && !listado_promociones_negocio.isEmpty()){
	                        	for(int j=(listado_promociones_negocio.size()-1);j>=0;j--){
                        			listado_promociones.add(listado_promociones_negocio.get(j));
                        		}
	                        }
	                       }
		                DradaNorPromocionesNegociosAdapter adapter = new DradaNorPromocionesNegociosAdapter(
		                		PromocionesNegociosListRowTypesActivity.this,
		                		
		                        listado_promociones
		                );
		                // The list view and its empty view are looked up on every successful
		                // refresh, and a new adapter replaces the old one each time.
		                listView = (ListView) findViewById(android.R.id.list);
		                listView.setEmptyView(findViewById(R.id.emptyList));
		                listView.setAdapter(adapter);		                
		                // Abrir la pantalla PromocionesNegociosActivityDetail.java
		                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		                    // Rows are the HashMaps built above, so getItemAtPosition returns one
		                    // of them; only the keys listed are passed to the detail screen, and
		                    // the descripcion extra carries descripcion_promocion.
		                    @Override
		                    public void onItemClick(AdapterView<?> parent, final View view,
		                            int position, long id) {
		                        @SuppressWarnings("unchecked")
		                        HashMap<String, String> negocio = (HashMap<String, String>) listView.getItemAtPosition(position);
		                         
		                        Intent myIntent = new Intent(PromocionesNegociosListRowTypesActivity.this, PromocionesNegociosActivityDetail.class);
		                        myIntent.putExtra("email", negocio.get("email"));
		                        myIntent.putExtra("comentarios", negocio.get("comentarios"));
		                        myIntent.putExtra("descripcion", negocio.get("descripcion_promocion"));
		                        myIntent.putExtra("web", negocio.get("web"));
		                        myIntent.putExtra("facebook", negocio.get("facebook"));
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
		            } catch (JSONException e) {
		                e.printStackTrace();	                
		            }
	            
	            }
	             
	            // Failure with a JSON error body; both failure overloads hide the progress bar and
	            // show the same network toast, leaving the current list as it was.
	            @Override
	            public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONObject errorResponse) {
	            	Log.d("ServiciosCategoriasFragmentGrid","Error: "+errorResponse);
	            	progressBar.setVisibility(View.GONE);
	            	showNetworkAlert();            	
	            }
	            
	            // Failure with a plain text body or none; handled the same way as the JSON
	            // failure.
	            @Override
	            public void onFailure(int statusCode, Header[] headers, String errorString,Throwable throwable) {
	            	Log.d("ServiciosCategoriasFragmentGrid","Error: "+errorString);
	            	progressBar.setVisibility(View.GONE);
	            	showNetworkAlert();
	            	
	            }
	        });	
	}
	
	/**
	 * Only the result code is checked: when a started activity finishes with 7101, this screen
	 * passes 7100 back to its own caller and closes. Other results, including the one from the
	 * settings screen opened by showGeolocationAlert, are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		    
		if (resultCode == 7101) {
			Intent resultado = new Intent();
			setResult(7100, resultado);
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		getMenuInflater().inflate(R.menu.main_activity_actions, menu);

		return true;

	}


	/**
	 * The refresh action reruns the request with the current filters; any other item goes to the
	 * default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_refresh:
			refresh();
			return true;
		default:
			return super.onOptionsItemSelected(item);		
		}
	}

	/**
	 * Required by OnItemSelectedListener; an empty selection keeps the current filters.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if(query.length()<3){
			Toast.makeText(this, "Introduce al menos 3 caracteres para realizar la b\u00fasqueda"+query, Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, "Buscando... "+query, Toast.LENGTH_SHORT).show();
			 search.setQuery("", false);
			 search.clearFocus();	
			Intent myIntent = new Intent(this, SearchActivityList.class);
	        myIntent.putExtra("query", query);
	        myIntent.putExtra("distancia", distancia);
	        myIntent.putExtra("latitud", clicoSharedPrefs.getString("latitude", "39.47024"));
			myIntent.putExtra("longitud", clicoSharedPrefs.getString("longitude", "-0.3768049"));
			myIntent.putExtra("promos", true);
			myIntent.putExtra("todos", clicoSharedPrefs.getBoolean("todos",false));
			myIntent.putExtra("city", selectedCityId);
			myIntent.putExtra("locality", selectedLocalityId);
	        startActivity(myIntent);
		}
		return true;
	}

	/**
	 * Returning false leaves text changes to the SearchView's default behaviour; nothing is
	 * filtered while typing.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}
	
	/**
	 * Selects the wanted city when the adapter exists, falling back to Constants.DEFAULT_CITY when
	 * the name is not listed. Without an adapter it starts a load whose callback makes the same
	 * selection later; the name saved below is then the requested one, and onItemSelected later
	 * stores the name actually shown.
	 */
	public void setCity(String city){
		selectedCity = city;
		if(adapterCities == null){
			loadSpinnersWithPromotions();
		}else{
			int spinnerPosition = adapterCities.getPosition(selectedCity);		
			if(spinnerPosition!=-1){
				spinnerCities.setSelection(spinnerPosition);
			}else{
				selectedCity = Constants.DEFAULT_CITY;
				spinnerPosition = adapterCities.getPosition(selectedCity);
				spinnerCities.setSelection(spinnerPosition);
			}
		}
		
		//Guardar la ciudad en el sharedPreferences.
		SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
		clicoEditor.putString("city", selectedCity);
		clicoEditor.commit();
		 
	}
	
	/**
	 * Same pattern for the locality; the load it may start uses selectedCityId, so the city id
	 * must be set before this is called.
	 */
	public void setLocality(String locality){
		selectedLocality = locality;
		if(adapterLocalities == null){
			loadLocalitiesSpinnerWithPromotions();
		}else{
			int spinnerPosition = adapterLocalities.getPosition(selectedLocality);
		
			if(spinnerPosition!=-1){
				spinnerLocalities.setSelection(spinnerPosition);
			}else{
				selectedLocality = Constants.DEFAULT_VILLAGE;
				spinnerPosition = adapterLocalities.getPosition(selectedLocality);
				spinnerLocalities.setSelection(spinnerPosition);
			}
		}
		
		//Guardar la localidad en el sharedPreferences.
		SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
		clicoEditor.putString("locality", selectedLocality);
		clicoEditor.commit();
	}
	
	/**
	 * Fills the province spinner with every province returned by getCities, in server order, with
	 * no promotions filter and no sorting, then selects selectedCity or falls back to the default
	 * city.
	 */
	private void loadSpinners(){
		//LLamada asíncrona.
		CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
		citiesAndLocalities.getCities(this, new CitiesAndLocalities.CitiesAndLocalitiesResult() {
			
			@Override
			public void gotArray(JSONArray array) {
				cities = new ArrayList<String>();
				citiesIds = new ArrayList<Integer>();
				for(int i=0;i<array.length();i++){
					try{
						JSONObject obj = array.getJSONObject(i);
						cities.add(obj.getString("provincia"));
						citiesIds.add(obj.getInt("id"));
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
				//Cargar los spinners.
				// Application of the Array to the Spinner
				adapterCities = new ArrayAdapter<String>(PromocionesNegociosListRowTypesActivity.this, R.layout.white_spinner ,cities);
				adapterCities.setDropDownViewResource(R.layout.spinner_item);
				spinnerCities.setAdapter(adapterCities);
				spinnerCities.setOnItemSelectedListener(PromocionesNegociosListRowTypesActivity.this);
				
				int spinnerPosition = adapterCities.getPosition(selectedCity);		
				if(spinnerPosition!=-1){
					spinnerCities.setSelection(spinnerPosition);
				}else{
					selectedCity = Constants.DEFAULT_CITY;
					spinnerPosition = adapterCities.getPosition(selectedCity);
					spinnerCities.setSelection(spinnerPosition);
				}					
			}
			
			//Fallo al recuperar las ciudades.
			@Override
			public void onError(String errorString) {
				Log.d("Inicio","Error: "+errorString);
				showNetworkAlert();
			}
		});
	}
	
	/**
	 * Fills the province spinner with provinces that have promotions in this subcategory. When
	 * ListaDatosGenerales.actualizado is false the list comes from the server and the spinner is
	 * filled in the callback; otherwise it is built at once from the cached general data. Both
	 * paths sort the names, attach this activity as listener and select selectedCity with the
	 * default-city fallback.
	 */
	private void loadSpinnersWithPromotions(){
		if(!ListaDatosGenerales.actualizado){
			//LLamada asíncrona.
			CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
			// Integer.parseInt(id) throws NumberFormatException if the intent's id extra is not a
			// whole number.
			citiesAndLocalities.getCitiesWithPromotions(this, -1, Integer.parseInt(id), new CitiesAndLocalities.CitiesAndLocalitiesResult() {
				
				@Override
				public void gotArray(JSONArray array) {
					cities = new ArrayList<String>();
					citiesIds = new ArrayList<Integer>();
					// A record whose fields fail to parse is logged and the loop goes on with the
					// next one.
					for(int i=0;i<array.length();i++){
						try{
							JSONObject obj = array.getJSONObject(i);
							cities.add(obj.getString("provincia"));
							citiesIds.add(obj.getInt("id"));
						}catch(JSONException e){
							e.printStackTrace();
						}
					}
					
					// Sorting before the adapter is built makes the spinner show names
					// alphabetically, with the ids moved alongside.
					ordenarListasCities();
					
					//Cargar los spinners.
					
					adapterCities = new ArrayAdapter<String>(PromocionesNegociosListRowTypesActivity.this,
							R.layout.white_spinner,
							cities);
					
					adapterCities.setDropDownViewResource(R.layout.spinner_item);
					spinnerCities.setAdapter(adapterCities);
					// With the listener attached, the selection below reaches onItemSelected,
					// which stores the city id and triggers refresh.
					spinnerCities.setOnItemSelectedListener(PromocionesNegociosListRowTypesActivity.this);
					
					int spinnerPosition = adapterCities.getPosition(selectedCity);
					if(spinnerPosition!=-1){
						spinnerCities.setSelection(spinnerPosition);
					}else{
						selectedCity = Constants.DEFAULT_CITY;
						spinnerPosition = adapterCities.getPosition(selectedCity);
						spinnerCities.setSelection(spinnerPosition);
					}					
				}
				
				//Fallo al recuperar las ciudades.
				@Override
				public void onError(String errorString) {
					Log.d("Inicio","Error: "+errorString);
					showNetworkAlert();
				}
			});
		}else{
			//Obtener el listado de ciudades a partir de la lista general de datos si existe.			
			ArrayList<HashMap<String, String>> citylist = getCityListFromListDatosGenerales(Integer.parseInt(id));
			// getListNames and getListIds append to the lists passed in; cities is still null on
			// the first call, so this yields just the cached entries, in first-appearance order
			// until the sort below.
			cities = getListNames(cities, citylist);
			citiesIds = getListIds(citiesIds, citylist);
			ordenarListasCities();
			//Cargar los spinners.
			
			adapterCities = new ArrayAdapter<String>(this, R.layout.white_spinner ,cities);
			adapterCities.setDropDownViewResource(R.layout.spinner_item);
			spinnerCities.setAdapter(adapterCities);
			spinnerCities.setOnItemSelectedListener(this);
			int spinnerPosition = adapterCities.getPosition(selectedCity);		
			if(spinnerPosition!=-1){
				spinnerCities.setSelection(spinnerPosition);
			}else{
				selectedCity = Constants.DEFAULT_CITY;
				spinnerPosition = adapterCities.getPosition(selectedCity);
				spinnerCities.setSelection(spinnerPosition);
			}			
		}				
	}
	
	/**
	 * Fills the locality spinner for selectedCityId (server path) or the city id saved in
	 * preferences (cache path). Both paths sort the names, then put Constants.DEFAULT_VILLAGE at
	 * index 0, and may insert a second copy of a saved place name at index 1 when there are more
	 * than 10 entries.
	 */
	private void loadLocalitiesSpinnerWithPromotions(){
		//Si la lista general aún no se ha obtenido, pedir las poblaciones al servidor.
		if(!ListaDatosGenerales.actualizado){
			CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
			citiesAndLocalities.getLocalitiesWithPromotions(this, selectedCityId, -1, Integer.parseInt(id), new CitiesAndLocalities.CitiesAndLocalitiesResult() {
				
				@Override
				public void gotArray(JSONArray array) {
					localities = new ArrayList<String>();
					localitiesIds = new ArrayList<Integer>();
					localitiesLatitude = new ArrayList<String>();
					localitiesLongitude = new ArrayList<String>();
					// The name compared with each pueblo is the value stored under the city key.
					String locality_actual = clicoSharedPrefs.getString("city", "");
					// Starts at 307 and becomes the id of the record whose pueblo matches that
					// name; it is later used as the id of the default entry and of the copy at
					// index 1.
					int locality_id = 307;
					
					for(int i=0;i<array.length();i++){
						try{
							JSONObject obj = array.getJSONObject(i);
							String pueblo = obj.getString("pueblo");
							// Records with an empty pueblo are skipped.
							if(!"".equals(pueblo)){
								//Si se tiene localidad agregarla a la lista de poblaciones (solamente tiene sentido si tiene más 10 elementos de no añadirla al spinner directamente).
								if(pueblo.equalsIgnoreCase(locality_actual)){
									locality_id = Integer.parseInt(obj.getString("id"));	
									//Metemos la localidad en segundo lugar si tiene más 10 elementos de no añadirla al spinner directamente.
									if(array.length() > 10){
										// With more than 10 records the matching place is added
										// twice: a copy with the fixed fallback coordinates at
										// index 0 or 1 (index 0 while the list is empty), and its
										// normal record appended. The sort that follows reorders
										// every entry, these included.
										localities.add(Math.min(1, localities.size()), locality_actual);
										localitiesIds.add(Math.min(1, localitiesIds.size()), Integer.parseInt(obj.getString("id")));
										localitiesLatitude.add(Math.min(1, localitiesLatitude.size()), "39.47024");
										localitiesLongitude.add(Math.min(1, localitiesLongitude.size()), "-0.3768049");
										//Volvemos a meter la localidad por orden de id en el resto de la lista de poblaciones
										localities.add(pueblo);
										localitiesIds.add(obj.getInt("id"));
										localitiesLatitude.add(obj.getString("latitud"));
										localitiesLongitude.add(obj.getString("longitud"));									
									//De no añadirla al spinner directamente si no hay más de 10 elementos en la lista.
									}else if(localities.size() > 0){
										// With 10 records or fewer the match is only inserted at
										// index 1, with the fixed coordinates in place of the
										// record's own.
										localities.add(1,locality_actual);
										localitiesIds.add(1,Integer.parseInt(obj.getString("id")));
										localitiesLatitude.add(1,"39.47024");
										localitiesLongitude.add(1,"-0.3768049");
									}else{//caso para cuando la lista de poblaciones aún está vacía.
										// With an empty list the match becomes the first entry.
										localities.add(locality_actual);
										localitiesIds.add(Integer.parseInt(obj.getString("id")));
										localitiesLatitude.add("39.47024");
										localitiesLongitude.add("-0.3768049");
									}
									
								}else{							
									localities.add(pueblo);
									localitiesIds.add(obj.getInt("id"));
									localitiesLatitude.add(obj.getString("latitud"));
									localitiesLongitude.add(obj.getString("longitud"));
								}
							}
						}catch(JSONException e){
							e.printStackTrace();
						}
					}

					
					// Sorting happens before the default entry is inserted, so in this path
					// Constants.DEFAULT_VILLAGE ends at index 0.
					ordenarListasLocalities();
					
					localities.add(0,Constants.DEFAULT_VILLAGE);
					// The default entry takes locality_id: 307 unless a record matched the saved
					// name, in which case it carries that record's id.
					localitiesIds.add(0,locality_id);
					localitiesLatitude.add(0,"39.47024");
					localitiesLongitude.add(0,"-0.3768049");
					
					//Caso en el que se añadirá la localidad al spinner (en segundo lugar)
					if(localities.size() > 10 && isInList(locality_actual,localities)){
						// A further copy of the saved name goes to index 1 when the list, now
						// counting the default entry, has more than 10 names and contains the name
						// ignoring case; its coordinates come from the geo_city and geo_locality
						// preferences, empty strings when unset.
						String locality_latitud = clicoSharedPrefs.getString("geo_city", "");
						String locality_longitude = clicoSharedPrefs.getString("geo_locality", "");						
						localities.add(1,locality_actual);
						localitiesIds.add(1,locality_id);
						localitiesLatitude.add(1,locality_latitud);
						localitiesLongitude.add(1,locality_longitude);
					}
					
					//Cargar los spinners.
					
					adapterLocalities = new ArrayAdapter<String>(PromocionesNegociosListRowTypesActivity.this,R.layout.white_spinner ,localities);
					adapterLocalities.setDropDownViewResource(R.layout.spinner_item);
					spinnerLocalities.setAdapter(adapterLocalities);
					spinnerLocalities.setOnItemSelectedListener(PromocionesNegociosListRowTypesActivity.this);
					// The selection falls back to Constants.DEFAULT_VILLAGE at index 0 when
					// selectedLocality is not in the new list.
					int spinnerPosition = adapterLocalities.getPosition(selectedLocality);
					if(spinnerPosition!=-1){
						spinnerLocalities.setSelection(spinnerPosition);
					}else{
						selectedLocality = Constants.DEFAULT_VILLAGE;
						spinnerPosition = adapterLocalities.getPosition(selectedLocality);
						spinnerLocalities.setSelection(spinnerPosition);
					}
				}
				
				//Fallo al recuperar las poblaciones.
				@Override
				public void onError(String errorString) {
					Log.d("Inicio","Error: "+errorString);
					showNetworkAlert();
				}
			});
		}else{
			// onItemSelected commits id_city before calling this method, so this matches
			// selectedCityId after a spinner change; at start it is the id saved earlier, or -1.
			int city_id = clicoSharedPrefs.getInt("id_city", -1);//Obtener el parametro guardado en el preference.
			String locality_actual = clicoSharedPrefs.getString("city", "");
			String locality_latitud = clicoSharedPrefs.getString("geo_city", "");
			String locality_longitude = clicoSharedPrefs.getString("geo_locality", "");
			ArrayList<HashMap<String, String>> localitieslist = getLocalitiesListFromListDatosGenerales(city_id,Integer.parseInt(id));			
			localities = new ArrayList<String>();
			localitiesIds = new ArrayList<Integer>();
			localitiesLatitude = new ArrayList<String>();
			localitiesLongitude = new ArrayList<String>();
			//Parsear los datos de la nueva clase 
			localities = getListNames(localities, localitieslist);
			localitiesIds = getListIds(localitiesIds, localitieslist);
			localitiesLatitude = getListLatitudes(localitiesLatitude, localitieslist);
			localitiesLongitude = getListLongitudes(localitiesLongitude, localitieslist);
			ordenarListasLocalities();
			localities.add(0,Constants.DEFAULT_VILLAGE);
			// In this path the default entry always gets id 307, unlike the server path.
			localitiesIds.add(0,307);
			localitiesLatitude.add(0,"39.47024");
			localitiesLongitude.add(0,"-0.3768049");
			
			//Caso en el que se añadirá la localidad al spinner (en segundo lugar)
			if(localities.size() > 10 && isInList(locality_actual,localities)){							
				// The id is read before either list is shifted: indexOf runs on the unchanged
				// names, so the matching id is fetched before the id list gets its new element at
				// 1. Inserting into localities first would make indexOf return 1 and read the
				// wrong id.
				localitiesIds.add(1,localitiesIds.get(localities.indexOf(locality_actual)));
				localities.add(1,locality_actual);
				localitiesLatitude.add(1,locality_latitud);
				localitiesLongitude.add(1,locality_longitude);
			}

			//Cargar los spinners.
			adapterLocalities = new ArrayAdapter<String>(this, R.layout.white_spinner ,localities);
			adapterLocalities.setDropDownViewResource(R.layout.spinner_item);
			spinnerLocalities.setAdapter(adapterLocalities);
			spinnerLocalities.setOnItemSelectedListener(this);
			int spinnerPosition = adapterLocalities.getPosition(selectedLocality);
			if(spinnerPosition!=-1){
				spinnerLocalities.setSelection(spinnerPosition);
			}else{
				selectedLocality = Constants.DEFAULT_VILLAGE;
				spinnerPosition = adapterLocalities.getPosition(selectedLocality);
				spinnerLocalities.setSelection(spinnerPosition);
			}
		}		
	}
	
	// Metodo que ordena (si es que las hay) las cities de la lista
	private void ordenarListasCities()
	{
		// Exchange sort on copies of both lists, comparing names ignoring case and swapping the
		// ids at the same indexes, then replacing the fields. Example: names b, A with ids 2, 1
		// end as A, b with ids 1, 2. Lists of 0 or 1 entries are left as they are; cost grows with
		// the square of the length.
		String ciudad="";
		Integer id_ciudad=0;
		if (cities!=null && !cities.isEmpty() && cities.size()>1)
		{
			ArrayList<String> ciudades = new ArrayList<String>();
			ciudades.addAll(cities);
			ArrayList<Integer> ciudadesIds = new ArrayList<Integer>();
			ciudadesIds.addAll(citiesIds);
			
			for (int i=0; i<ciudades.size()-1; i++)
			{
				for (int j=i+1; j<ciudades.size(); j++)
				{
					if (ciudades.get(i).compareToIgnoreCase(ciudades.get(j))>0)
					{
						ciudad = ciudades.get(i);
						ciudades.set(i, ciudades.get(j));
						ciudades.set(j, ciudad);
						id_ciudad = ciudadesIds.get(i);
						ciudadesIds.set(i, ciudadesIds.get(j));
						ciudadesIds.set(j, id_ciudad);
					}
				}
			}
			//asignar ciudades ordenadas
			cities = ciudades;
			citiesIds = ciudadesIds;
		}
	}
	
	// Metodo para ordenar alfabeticamente (si es que las hay) las localities de la lista
	private void ordenarListasLocalities()
	{
		// Same exchange sort, carrying id, latitude and longitude with each name; all four lists
		// must have the same length, since each swap indexes every one of them.
		String ciudad="";
		Integer id_ciudad=0;
		String latitud = "";
		String longitud = "";
		if (localities!=null && !localities.isEmpty() && localities.size()>1)
		{
			ArrayList<String> localidades = new ArrayList<String>();
			localidades.addAll(localities);
			ArrayList<Integer> localidadesIds = new ArrayList<Integer>();
			localidadesIds.addAll(localitiesIds);
			ArrayList<String> latitudes = new ArrayList<String>();
			latitudes.addAll(localitiesLatitude);
			ArrayList<String> longitudes = new ArrayList<String>();
			longitudes.addAll(localitiesLongitude);			
			
			for (int i=0; i<localidades.size()-1; i++)
			{
				for (int j=i+1; j<localidades.size(); j++)
				{
					if (localidades.get(i).compareToIgnoreCase(localidades.get(j))>0)
					{
						ciudad = localidades.get(i);
						localidades.set(i, localidades.get(j));
						localidades.set(j, ciudad);
						id_ciudad = localidadesIds.get(i);
						localidadesIds.set(i, localidadesIds.get(j));
						localidadesIds.set(j, id_ciudad);
						latitud = latitudes.get(i);
						latitudes.set(i, latitudes.get(j));
						latitudes.set(j, latitud);
						longitud = longitudes.get(i);
						longitudes.set(i, longitudes.get(j));
						longitudes.set(j, longitud);
					}
				}
			}
			//asignar ciudades ordenadas
			localities = localidades;
			localitiesIds = localidadesIds;
			localitiesLatitude = latitudes;
			localitiesLongitude = longitudes;
		}
	}
	
	/**
	 * Case-insensitive membership test; a null or empty list gives false.
	 */
	private boolean isInList(String ciudad, ArrayList<String> ciudades)
	{
		boolean esta = false;
		if (ciudades!=null && !ciudades.isEmpty())
		{
			for (String c : ciudades)
			{
				if (c.equalsIgnoreCase(ciudad))
				{
					esta = true;
					break;
				}
			}
		}
		return esta;
	}
	
	/**
	 * Builds name and id maps for provinces from the cached general data where the record's
	 * subcategory or sub-subcategory equals idsubcategoria and the place has at least one
	 * promotion. Each province id is kept once, in order of first appearance; without cached data
	 * the result is empty.
	 */
	private ArrayList<HashMap<String, String>> getCityListFromListDatosGenerales(int idsubcategoria)
	{
		 ArrayList<HashMap<String, String>> listadoProvincias = new ArrayList<HashMap<String, String>>();
		if(ListaDatosGenerales.listaDatosGenerales != null && !ListaDatosGenerales.listaDatosGenerales.isEmpty())
		{
			for (DatoGeneral datogen: ListaDatosGenerales.listaDatosGenerales)
			{
				if (datogen.getCategorias().getIdSubCategoria()== idsubcategoria || datogen.getCategorias().getIdSubSubCategoria() == idsubcategoria)
				{
					 for(DatoPoblacion datopueb : datogen.getListaPoblaciones())
					 {
						 if (datopueb.getNumeroPromociones()>0)
						 {
							 if(!isCityInList(datopueb.getIdProvincia(),listadoProvincias))
							 {
		                     HashMap<String, String> map = new HashMap<String, String>();	                       
		                     map.put("nombre", datopueb.getProvincia());
		                     map.put("id", String.valueOf(datopueb.getIdProvincia()));
		                     listadoProvincias.add(map);
							 }
						 }
					 }
				}
			}
			return listadoProvincias;
		}
		return listadoProvincias;
	}
	
	/**
	 * Same walk as for provinces, further limited to places in province idcity, keeping each
	 * locality id once with its name and coordinates as strings.
	 */
	private ArrayList<HashMap<String, String>> getLocalitiesListFromListDatosGenerales(int idcity, int idsubcategoria)
	{
		 ArrayList<HashMap<String, String>> listadoPueblos = new ArrayList<HashMap<String, String>>();
		if(ListaDatosGenerales.listaDatosGenerales != null && !ListaDatosGenerales.listaDatosGenerales.isEmpty())
		{
			for (DatoGeneral datogen: ListaDatosGenerales.listaDatosGenerales)
			{
				if (datogen.getCategorias().getIdSubCategoria()== idsubcategoria || datogen.getCategorias().getIdSubSubCategoria() == idsubcategoria)
				{
					 for(DatoPoblacion datopueb : datogen.getListaPoblaciones())
					 {
						 if (datopueb.getIdProvincia()==idcity && datopueb.getNumeroPromociones()>0 )
						 {
							 if(!isLocalityInList(datopueb.getIdPoblacion(),listadoPueblos))
							 {
		                     HashMap<String, String> map = new HashMap<String, String>();	                       
		                     map.put("nombre", datopueb.getPoblacion());
		                     map.put("id", String.valueOf(datopueb.getIdPoblacion()));
		                     map.put("latitud",String.valueOf(datopueb.getLatitud()));
		                     map.put("longitud",String.valueOf(datopueb.getLongitud()));
		                     listadoPueblos.add(map);
							 }
						 }
					 }
				}
			}
			return listadoPueblos;
		}
		return listadoPueblos;
	}

	/**
	 * Linear search comparing the parsed id of each map; every map must hold a numeric id string.
	 */
	private boolean isCityInList(int idprovincia, ArrayList<HashMap<String, String>> listaprovincias)
	{
		boolean esta = false;
		if (listaprovincias!=null && !listaprovincias.isEmpty())
		{
			for (HashMap<String, String> e : listaprovincias)
			{
				if (Integer.parseInt(e.get("id"))==idprovincia)
				{
					esta = true;
					break;
				}
			}
		}
		return esta;
	}
	
	/**
	 * Same check by locality id over the locality maps.
	 */
	private boolean isLocalityInList(int idlocality, ArrayList<HashMap<String, String>> listapueblos)
	{
		boolean esta = false;
		if (listapueblos!=null && !listapueblos.isEmpty())
		{
			for (HashMap<String, String> e : listapueblos)
			{
				if (Integer.parseInt(e.get("id"))==idlocality)
				{
					esta = true;
					break;
				}
			}
		}
		return esta;
	}
	
	/**
	 * Returns a new list holding the entries of listaactual (none when it is null) followed by the
	 * nombre value of each map; the list passed in is not changed.
	 */
	private ArrayList<String> getListNames(ArrayList<String> listaactual,ArrayList<HashMap<String, String>> lista)
	{
		ArrayList<String> listanombres = new ArrayList<String>();
		listanombres.addAll((listaactual==null)?new ArrayList<String>():listaactual);
		if (lista!=null && !lista.isEmpty())
		{
			for (HashMap<String, String> nodo : lista)
			{
				String nombre = new String (nodo.get("nombre"));
				listanombres.add(nombre);
			}
			return listanombres;
		}
		return listanombres; 
	}
	
	/**
	 * Same append rule for ids, parsing each id string as a decimal Integer; a non-numeric id
	 * throws NumberFormatException.
	 */
	@SuppressLint("UseValueOf")
	private ArrayList<Integer> getListIds(ArrayList<Integer> listaactual,ArrayList<HashMap<String, String>> lista)
	{
		ArrayList<Integer> listaids = new ArrayList<Integer>();
		listaids.addAll((listaactual==null)?new ArrayList<Integer>():listaactual);
		if (lista!=null && !lista.isEmpty())
		{
			for (HashMap<String, String> nodo : lista)
			{
				Integer id = new Integer(nodo.get("id"));
				listaids.add(id);
			}
			return listaids;
		}
		return listaids;
	}
	
	/**
	 * Appends each latitud value to a copy of listaactual; unlike the name and id helpers there is
	 * no null check, so listaactual must not be null.
	 */
	private ArrayList<String> getListLatitudes(ArrayList<String> listaactual,ArrayList<HashMap<String, String>> lista)
	{
		ArrayList<String> listalatitudes = new ArrayList<String>();
		listalatitudes.addAll(listaactual);
		if (lista!=null && !lista.isEmpty())
		{
			for (HashMap<String, String> nodo : lista)
			{
				String nombre = new String (nodo.get("latitud"));
				listalatitudes.add(nombre);
			}
			return listalatitudes;
		}
		return listalatitudes; 
	}
		
	/**
	 * Same as getListLatitudes for the longitud values, with the same non-null requirement on
	 * listaactual.
	 */
	private ArrayList<String> getListLongitudes(ArrayList<String> listaactual,ArrayList<HashMap<String, String>> lista)
	{
		ArrayList<String> listalongitudes = new ArrayList<String>();
		listalongitudes.addAll(listaactual);
		if (lista!=null && !lista.isEmpty())
		{
			for (HashMap<String, String> nodo : lista)
			{
				String nombre = new String (nodo.get("longitud"));
				listalongitudes.add(nombre);
			}
			return listalongitudes;
		}
		return listalongitudes; 
	}

	/**
	 * Loads every locality of selectedCityId from getLocalitiesOfCity, with
	 * Constants.DEFAULT_VILLAGE first (id 307), then the records in server order without sorting,
	 * skipping empty names, and selects selectedLocality or the default.
	 */
	private void loadLocalitiesSpinner(){
		CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
		citiesAndLocalities.getLocalitiesOfCity(this, selectedCityId, new CitiesAndLocalities.CitiesAndLocalitiesResult() {
			
			@Override
			public void gotArray(JSONArray array) {
				localities = new ArrayList<String>();
				localitiesIds = new ArrayList<Integer>();
				localitiesLatitude = new ArrayList<String>();
				localitiesLongitude = new ArrayList<String>();
				//Primer pueblo "Todos".
				localities.add(Constants.DEFAULT_VILLAGE);
				localitiesIds.add(307);
				localitiesLatitude.add("39.47024");
				localitiesLongitude.add("-0.3768049");
				for(int i=0;i<array.length();i++){
					try{
						JSONObject obj = array.getJSONObject(i);
						String pueblo = obj.getString("pueblo");
						if(!"".equals(pueblo)){
							localities.add(pueblo);
							localitiesIds.add(obj.getInt("id"));
							localitiesLatitude.add(obj.getString("latitud"));
							localitiesLongitude.add(obj.getString("longitud"));
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
				
				//Cargar los spinners.
				// Application of the Array to the Spinner
				adapterLocalities = new ArrayAdapter<String>(PromocionesNegociosListRowTypesActivity.this,R.layout.white_spinner ,localities);
				adapterLocalities.setDropDownViewResource(R.layout.spinner_item);
				spinnerLocalities.setAdapter(adapterLocalities);
				spinnerLocalities.setOnItemSelectedListener(PromocionesNegociosListRowTypesActivity.this);
				int spinnerPosition = adapterLocalities.getPosition(selectedLocality);		
				if(spinnerPosition!=-1){
					spinnerLocalities.setSelection(spinnerPosition);
				}else{
					selectedLocality = Constants.DEFAULT_VILLAGE;
					spinnerPosition = adapterLocalities.getPosition(selectedLocality);
					spinnerLocalities.setSelection(spinnerPosition);
				}
			}
			
			//Fallo al recuperar las poblaciones.
			@Override
			public void onError(String errorString) {
				Log.d("Inicio","Error: "+errorString);
				showNetworkAlert();
			}
		});
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		switch (parent.getId()) {
        case R.id.sp_provincia:
            	// On selecting a spinner item
                selectedCity = spinnerCities.getSelectedItem().toString();
        		// The id is found by the name's position in cities, an exact case-sensitive match;
        		// with duplicate names the first one wins.
        		int oldCityId = selectedCityId;
        		selectedCityId = citiesIds.get(cities.indexOf(selectedCity));
        		//Guardar la ciudad en el SP.
				SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
				clicoEditor.putString("city", selectedCity);
				clicoEditor.putInt("id_city", selectedCityId);
				clicoEditor.commit();
        		
        		// Localities are reloaded only when the province actually changed, so the first
        		// selection of the saved province keeps the locality list already started from
        		// onCreate.
        		if(oldCityId!=selectedCityId){
        			// Load the localities in the country spinner
        			loadLocalitiesSpinnerWithPromotions();
        		}
				
				refresh();
            break;
		case R.id.sp_localidad:
			selectedLocality = spinnerLocalities.getSelectedItem().toString();
    		// When a name is listed twice, as with the extra copy at index 1, indexOf returns the
    		// first occurrence and its id.
    		selectedLocalityId = localitiesIds.get(localities.indexOf(selectedLocality));
    		
    		SharedPreferences.Editor editor = clicoSharedPrefs.edit();
			editor.putString("locality", selectedLocality);
			editor.putInt("id_locality", selectedLocalityId);
			if(selectedLocality.equals(Constants.DEFAULT_VILLAGE)){
				editor.putBoolean("todos", true);
				sliderDistancia.setVisibility(View.VISIBLE);
			}else{
				editor.putBoolean("todos", false);
				sliderDistancia.setVisibility(View.GONE);
				// setProgress runs the bar listener at once when the position changes, so
				// distancia is back at the no-limit value before refresh below sends it.
				seekBarDistanceFilter.setProgress(2000000);
			}
			editor.commit();
		
			refresh();
        break;

		default:
			break;
		}
	}
	
	/**
	 * Shows Constants.no_conexion_servidor in a custom centred toast. Any toast still showing from
	 * an earlier call is cancelled first, so failures in several callbacks show a single message.
	 */
	private void showNetworkAlert(){
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast,(ViewGroup) findViewById(R.id.toast_layout));
		 
		TextView vt = (TextView) layout.findViewById(R.id.toast_text_1);		
		vt.setText(Constants.no_conexion_servidor);
		
		if(toast!=null)
			toast.cancel();
		
		toast = new Toast(this);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);					 
		toast.show();
	}
	
	//Metodo para controlar si el GPS está activo o no.
		@SuppressLint("InlinedApi")
		public static boolean isLocationEnabled(Context context) {
			    // From API 19 the LOCATION_MODE setting decides; if it cannot be read,
			    // locationMode stays 0, which is LOCATION_MODE_OFF, and the result is false.
			    int locationMode = 0;
			    boolean ret = false;
			    if (Build.VERSION.SDK_INT >= 19) {
			        try {
			        	ret = false;
			            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			        } catch (Settings.SettingNotFoundException e) {
			            e.printStackTrace();
			        }
			        if(locationMode != Settings.Secure.LOCATION_MODE_OFF){
			        	ret = true;
			        }
			    } else {
			        // Before API 19 location counts as enabled when the allowed-providers string
			        // is not empty.
			        String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			        if(!TextUtils.isEmpty(locationProviders)){
			        	ret = true;
			        }
			    }
			    return ret;
			}
		
		/**
		 * Says that location is off and, on Aceptar, opens the system settings screen with request
		 * code 0; closing the dialog any other way does nothing.
		 */
		public void showGeolocationAlert(){
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);		         		 
		        builder.setMessage("Por favor activa el servicio de ubicaci\u00f3n para acceder a todas las funcionalidades de CliCo")
		               .setTitle("");
		        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {			        	   
		               //Configure GPS.
		        	   Intent intent = new Intent(Settings.ACTION_SETTINGS);
			            startActivityForResult(intent,0);
		           }
		        });
		        
		        AlertDialog dialog = builder.create();
		        dialog.show();	
		}
		
		/**
		 * Runs on every start, including returns from other screens, so the location request or
		 * the alert repeats each time; the fix arrives through locationResult.
		 */
		@Override
		public void onStart(){
			super.onStart();
			//Comprobar que esta activado el GPS.
			if(isLocationEnabled(PromocionesNegociosListRowTypesActivity.this)){
				//Inicializar la localización.
				googleLocation = new GoogleLocation();
				googleLocation.getLocation(PromocionesNegociosListRowTypesActivity.this, locationResult);
			}else{
				showGeolocationAlert();
			}
		}
}
