package com.dradanor.cityserviceandroid.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dradanor.adapters.DradaNorServiciosCategoriasGridAdapter;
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
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is both the item-selected listener for the two spinners and the query listener for
 * the search view; onItemSelected tells the spinners apart by view id.
 */
public class ServiciosCategoriasFragmentGrid extends Fragment implements AdapterView.OnItemSelectedListener, SearchView.OnQueryTextListener{
	
	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";
	/**
	 * Host activity captured in onAttach; every view lookup, preference read and toast in this
	 * class goes through it, so it must be set before onCreate runs.
	 */
	private Activity mActivity;
	private SharedPreferences clicoSharedPrefs;
	private GridView serviciosGridview;
	private ProgressBar cimbaHomeProgressBar;
	/**
	 * Category rows from the last successful refresh, one map per category with the keys id,
	 * categoria, imagen, activado and negocios; a new list replaces it on each reply.
	 */
	private ArrayList<HashMap<String, String>> listadoCategorias;
	private SeekBar seekBarDistanceFilter = null;
	private String registeredUserEmail;
	private TextView textViewDistanceFilter;
	/**
	 * Distance filter in meters, kept as a string. "2000000" is what the slider stores at its
	 * no-limit end and is also the starting value; refresh divides it by 1000 before sending.
	 */
	private String distancia = "2000000";
	private SearchView search;
	private GoogleLocation googleLocation;
	/**
	 * Last fix from locationResult; its coordinates are also written to the preferences, which is
	 * where refresh and the search read them.
	 */
	private Location currentLocation;
	private ArrayAdapter<String> adapterCities;
	private ArrayAdapter<String> adapterLocalities;
	/**
	 * cities and citiesIds are parallel lists: the id at an index belongs to the name at the same
	 * index, so every sort or insert must move both together, because onItemSelected looks ids up
	 * by the name's index.
	 */
	private ArrayList<String> cities;
	private ArrayList<Integer> citiesIds;
	/**
	 * localities and the three lists after it are parallel in the same way: name, id, latitude and
	 * longitude share one index.
	 */
	private ArrayList<String> localities;
	private ArrayList<Integer> localitiesIds;
	private ArrayList<String> localitiesLatitude;
	private ArrayList<String> localitiesLongitude;
	private Spinner spinnerCities;
	private Spinner spinnerLocalities;
	/**
	 * Current selections. setup overwrites all four from preferences, where a missing id reads as
	 * -1, so these initial values only last until setup runs.
	 */
	private String selectedLocality = "";
	private String selectedCity = "";
	private int selectedCityId = 1;
	private int selectedLocalityId = 307;
	/**
	 * Last network-error toast, kept so showNetworkAlert can cancel it before showing a new one.
	 */
	private Toast toast;
	
		/**
		 * Runs after onAttach, so mActivity is already set. If the window has a standard title
		 * view, its parent is hidden; options menu callbacks are enabled for this fragment.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			View titleView = mActivity.getWindow().findViewById(android.R.id.title);
			if (titleView != null) {
			    ViewParent parent = titleView.getParent();
			    if (parent != null && (parent instanceof View)) {
			        View parentView = (View)parent;
			        parentView.setVisibility(View.GONE);
			    }
			}
			setHasOptionsMenu(true);
		}
	 
		/**
		 * Only inflates the layout; all wiring waits for onActivityCreated, because setup finds
		 * views through the activity, which works only once this view is part of the activity's
		 * hierarchy.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_layout_servicios_grid, container, false);
			return view;
		}
		
		/**
		 * setup builds the whole screen; onActivityResult runs it again after a distance change.
		 */
		@Override
		   public void onActivityCreated(Bundle savedInstanceState) {
		        super.onActivityCreated(savedInstanceState);
		        
		        setup();
		}

	
		/**
		 * Order matters: preferences are read first because the spinner loaders and refresh use
		 * clicoSharedPrefs and the selected fields, and the grid and progress views are looked up
		 * last, just before refresh, whose reply callbacks use them.
		 */
		public void setup() {
			// get prefs
			clicoSharedPrefs = mActivity.getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
			// Selections saved in an earlier session; empty strings and -1 ids mean nothing was
			// saved. The geo_ values are only logged here.
			String savedCity = clicoSharedPrefs.getString("city", "");
			String savedGeoCity = clicoSharedPrefs.getString("geo_city", "");
			int savedCityId = clicoSharedPrefs.getInt("id_city", -1);
			String savedLocality = clicoSharedPrefs.getString("locality", "");
			String savedGeoLocality = clicoSharedPrefs.getString("geo_locality", "");
			int savedLocalityId = clicoSharedPrefs.getInt("id_locality", -1);
			selectedCity = savedCity;
			selectedCityId = savedCityId;
			selectedLocality = savedLocality;
			selectedLocalityId = savedLocalityId;
			
			Log.d("ServiciosCategoriasFragmentGrid", "City: " + savedCity + ", " + savedGeoCity + ", " + savedCityId + ". Locality: " + savedLocality + ", " + 
												savedGeoLocality + ", " + savedLocalityId);
			
			// Sent as the usuario parameter of every refresh; the constant is used when no email
			// was saved.
			registeredUserEmail = clicoSharedPrefs.getString("email", Constants.DEFAULT_USER_EMAIL);

			
			//Searchview manual
			search = (SearchView) mActivity.findViewById(R.id.searchView_categorias_servicios);
			search.setIconifiedByDefault(false);
		    search.setQueryHint("Buscar negocios, ofertas, etc.");
		    search.setOnQueryTextListener(this);
		    search.setFocusable(false);
		    // The text field inside the SearchView is reached through the platform's internal id
		    // so that its colours, gravity and size can be changed.
		    int id = search.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
			TextView textView = (TextView) search.findViewById(id);
			textView.setTextColor(Color.BLACK);
			textView.setHintTextColor(Color.GRAY);
			textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			textView.setTextSize(16);
			
			
			
			// Distance filter
			textViewDistanceFilter = (TextView) mActivity.findViewById(R.id.textView);
	        	// Every distance the chain below recognises replaces this text; a value outside
	        	// the chain keeps it and leaves the bar where it is.
	        	textViewDistanceFilter.setText("Sin limite");
	        
			seekBarDistanceFilter = (SeekBar) mActivity.findViewById(R.id.volume_bar);
			
			// Exact float comparisons turn the stored distance back into a bar position, for
			// example "1000" becomes 15 and "2000000" becomes 40. The listener is attached only
			// after this chain, so setting the progress here does not rewrite distancia.
			float metros = Float.parseFloat(distancia);
			Log.d("Categorias", "distancia: " + distancia);
			if(metros == 2000000){

				textViewDistanceFilter.setText("Sin límite");
				seekBarDistanceFilter.setProgress(40);
				
			}	
			else if(metros == 500){
				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(0);
				
			}
			else if(metros == 555){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(8);
				
			}
			else if(metros == 611){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(9);
				
			}
			else if(metros == 668){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(10);
				
			}
			else if(metros == 723){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(11);
				
			}
			else if(metros == 778){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(12);
				
			}
			else if(metros == 833){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(13);
				
			}
			else if(metros == 898){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(14);
				
			}
			else if(metros == 1000){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(15);
				
			}
			else if(metros == 1142){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(16);
				
			}
			else if(metros == 1284){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(17);
				
			}
			else if(metros == 1326){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(18);
				
			}
			else if(metros == 1426){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(19);
				
			}
			else if(metros == 1568){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(20);
				
			}
			else if(metros == 1710){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(21);
				
			}
			else if(metros == 1851){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(22);
				
			}
			else if(metros == 2000){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(23);
				
			}
			else if(metros == 2214){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(24);
				
			}
			else if(metros == 2642){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(25);
				
			}
			else if(metros == 2856){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(26);
				
			}
			else if(metros == 3070){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(27);
				
			}
			else if(metros == 3284){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(28);
				
			}
			else if(metros == 3498){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(29);
				
			}
			else if(metros == 3712){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(30);
				
			}
			else if(metros == 3926){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(31);
				
			}
			else if(metros == 4140){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(32);
				
			}
			else if(metros == 4354){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(33);
				
			}
			else if(metros == 4568){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(34);
				
			}
			else if(metros == 4782){

				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(35);
				
			}
			else if(metros == 5000){

				// 5000 is placed at 38, one of the positions 36 to 39 that the listener reads as
				// 5000.
				textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(38);
				
			}
			
			
			
			 // Maps bar positions to meters: 0 to 7 give 500, 8 to 35 give one value each, 36 to
			 // 39 give 5000 and 40 gives the no-limit value 2000000. The label and distancia
			 // follow every step, but the grid is reloaded only when the user lets go, so one drag
			 // sends one request.
			 seekBarDistanceFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		            int progressChanged;
		 
		            public void onStopTrackingTouch(SeekBar seekBar) {
		            	// refresh reads the distancia set by the last onProgressChanged call.
		            	refresh();
		            }
		 
		            public void onStartTrackingTouch(SeekBar seekBar) {
		            }
		 
		            public void onProgressChanged(SeekBar seekBar, int progress,
		                    boolean fromUser) {
		                    progressChanged = progress;
		                    // The ifs are independent rather than chained, but their ranges do not
		                    // overlap, so each position sets distancia at most once; a position
		                    // above 40 would change nothing.
		                    if(progressChanged <8){
		                    	int i = 500;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 8){
		                    	int i = 555;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 9){
		                    	int i = 611;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 10){
		                    	int i = 668;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 11){
		                    	int i = 723;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 12){
		                    	int i = 778;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 13){
		                    	int i = 833;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 14){
		                    	int i = 898;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 15){
		                    	int i = 1000;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 16){
		                    	int i = 1142;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 17){
		                    	int i = 1284;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 18){
		                    	int i = 1326;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 19){
		                    	int i = 1426;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 20){
		                    	int i = 1568;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 21){
		                    	int i = 1710;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 22){
		                    	int i = 1851;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 23){
		                    	int i = 2000;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 24){
		                    	int i = 2214;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 25){
		                    	int i = 2642;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 26){
		                    	int i = 2856;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 27){
		                    	int i = 3070;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 28){
		                    	int i = 3284;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 29){
		                    	int i = 3498;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 30){
		                    	int i = 3712;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 31){
		                    	int i = 3926;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 32){
		                    	int i = 4140;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 33){
		                    	int i = 4354;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 34){
		                    	int i = 4568;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 35){
		                    	int i = 4782;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged == 36){
		                    	int i = 5000;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if(progressChanged >= 37 && progressChanged <40){
		                    	int i = 5000;
		                    	textViewDistanceFilter.setText(i+"");
		                    	distancia = Integer.toString(i);
		                    	
		                    }if (progressChanged == 40){
		                    	
		                    	// The label shows text here, while distancia keeps a numeric
		                    	// string so that refresh can still parse and divide it.
		                    	textViewDistanceFilter.setText("Sin limite");
		                    	distancia = Integer.toString(2000000);
		                    	
		                    }
		 
		            }
		        });
			 
			// The spinners must be found before loading, since the loaders set adapters and
			// listeners on these fields.
			spinnerCities = (Spinner) mActivity.findViewById(R.id.sp_provincia);
			spinnerLocalities = (Spinner) mActivity.findViewById(R.id.sp_localidad);
	        
	        // The spinners are loaded before setCity and setLocality. With cached data,
	        // loadSpinnersWithBusiness creates adapterCities right away, so setCity only changes the
	        // selection. Over the network the adapter may not exist yet, and setCity then starts
	        // another load.
	        loadSpinnersWithBusiness();
	        // An empty saved name falls back to the default constants; setCity and setLocality
	        // also write the chosen name back to preferences.
	        if(!savedCity.isEmpty() && savedCity != null) {
				setCity(savedCity);
			} else {
				setCity(Constants.DEFAULT_CITY);
			}
			// When no locality adapter exists yet, setLocality starts the locality load, which on
			// the network path uses selectedCityId as read from preferences at the top of this
			// method.
			if(!savedLocality.isEmpty() && savedLocality != null) {
				setLocality(savedLocality);
			} else {
				setLocality(Constants.DEFAULT_VILLAGE);
			}
			
			serviciosGridview = (GridView) mActivity.findViewById(R.id.serviciosgridview);
	        cimbaHomeProgressBar = (ProgressBar) mActivity.findViewById(R.id.cimbahomeprogressBar);

	        TextView myNoConnectionTextview = (TextView)mActivity.findViewById(R.id.nointernetconexion);
	        // The progress bar spins until the reply or a failure in refresh hides it; the
	        // no-connection text is hidden before the request goes out.
	        cimbaHomeProgressBar.setIndeterminate(true);
	        cimbaHomeProgressBar.setVisibility(View.VISIBLE);
	        myNoConnectionTextview.setVisibility(View.GONE);
	        refresh();
		}
		
		
		/**
		 * Sends the current filters to the categorias endpoint and rebuilds the grid from the
		 * reply. Distance goes out in kilometres as a float string: "2000" is sent as "2.0", "500"
		 * as "0.5" and the no-limit "2000000" as "2000.0". Coordinates come from the preferences
		 * written by locationResult, with fixed fallback strings until a fix has been stored.
		 */
		public void refresh() {
			
	        RequestParams params = new RequestParams();
	        params.put("usuario", registeredUserEmail);
	        params.put("distancia", String.valueOf(Float.parseFloat(distancia)/1000));
	        params.put("latitud", clicoSharedPrefs.getString("latitude", "39.47024"));
	        params.put("longitud", clicoSharedPrefs.getString("longitude", "-0.3768049"));
	        if(clicoSharedPrefs.getBoolean("todos", false)) {
	        	params.put("todos", 1);
	        }
	        // Ids go out as strings; right after setup they can be -1 when nothing was saved and
	        // the spinners have not reported a selection yet.
	        params.put("provincia", String.valueOf(selectedCityId));
	        params.put("pueblo", String.valueOf(selectedLocalityId));
	        
	        
	        Log.d("ServiciosCategoriasFragmentGrid", "#####################################################");
	        Log.d("ServiciosCategoriasFragmentGrid", "params: "+params);
	        Log.d("ServiciosCategoriasFragmentGrid", "#####################################################");
	        
	        // The request is asynchronous, so selection changes made meanwhile start further
	        // requests, and whichever reply arrives last sets the grid's adapter.
	        ClicoAPI.post("categorias_new.php", params, new JsonHttpResponseHandler() {
	        	
	            @Override
	            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	            	// Hidden first so the bar disappears even when parsing fails; the catch block
	            	// and the line after the try hide it again.
	            	cimbaHomeProgressBar.setVisibility(View.GONE);    	    	
	                try {
	                	JSONArray categorias = response.getJSONArray("categorias");
	                	Log.d("ServiciosCategoriasFragmentGrid","categorias: " + categorias);
	                	// A fresh list is built for each reply; a missing key in any category
	                	// makes getString throw, which skips the rest of the parse and leaves the
	                	// grid with its previous adapter.
	                	listadoCategorias = new ArrayList<HashMap<String, String>>();
	                	 for (int i = 0; i < categorias.length(); i++){
	                         JSONObject categoria = categorias.getJSONObject(i);
	                         // creating new HashMap
	                         HashMap<String, String> map = new HashMap<String, String>();
	                         // adding each child node to HashMap key => value
	                         map.put("id", categoria.getString("id"));
	                         map.put("categoria", categoria.getString("categoria"));
	                         map.put("imagen", categoria.getString("imagen"));
	                         map.put("activado", categoria.getString("activado"));
	                         map.put("negocios", categoria.getString("negocios"));
	                         
	                         listadoCategorias.add(map);      
	                	 }
	               	    
	                	  // mActivity and the grid view are both checked for null before the
	                	  // adapter is attached and the click listener is set.
	                	  if (mActivity != null) {

	                		  
	              	    	DradaNorServiciosCategoriasGridAdapter adapter = new DradaNorServiciosCategoriasGridAdapter(ServiciosCategoriasFragmentGrid.this, listadoCategorias);
	              	    	        	    	
	              	    	serviciosGridview = (GridView)mActivity.findViewById(R.id.serviciosgridview);
	              	    	
	              	    	if(serviciosGridview != null) {
	              	    		serviciosGridview.setAdapter(adapter);
	              	    	}
	              	    	
	              	    	if(serviciosGridview != null) {
	                      	    	
	              	    	// A new click listener is set on every successful refresh, replacing
	              	    	// the previous one; it reads the clicked row back from the grid's
	              	    	// adapter rather than from listadoCategorias.
	              	    	serviciosGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	              	        	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	              	        		if(serviciosGridview != null) {
	              		        		HashMap<String, String> o = (HashMap<String, String>)serviciosGridview.getItemAtPosition(position);
	              		        		// A missing negocios value counts as zero, so that
	              		        		// category only shows the no-business message.
	              		        		int negocios = 0;
	              		        		if(o.get("negocios") != null) {
	              		        			negocios = Integer.parseInt(o.get("negocios"));

	              		        		}
	              		        		// Only categories with at least one business open the
	              		        		// subcategory screen, which receives the category id, its
	              		        		// name and the current distance in meters, with request
	              		        		// code 799.
	              		        		if(negocios > 0) {
		              		        		Intent myIntent = new Intent(mActivity, ServiciosSubcategoriasActivityList.class);
		              		            	myIntent.putExtra("id", o.get("id"));
		              		            	myIntent.putExtra("categoria", o.get("categoria"));
		              		            	myIntent.putExtra("distancia", distancia);
		              		            	startActivityForResult(myIntent, 799);
	              		        		} else {
	              		        			makeInfoToast(Constants.no_business);
	              		        		}
	              	            
	              	        		}
	              	        	}
	              	        });
	                	  	}
	              	    }  
	                } catch (JSONException e) {
	                	e.printStackTrace();
	                	cimbaHomeProgressBar.setVisibility(View.GONE);
	                }
	                cimbaHomeProgressBar.setVisibility(View.GONE);
	                
	                
	            }
	            
	            @Override
	            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
	            	// Both failure overloads behave the same way, logging, hiding the progress bar
	            	// and showing the server-connection toast; one receives a text body and the
	            	// other a JSON body.
	            	Log.d("PromocionesCategoriasFragmentGrid", "Error: " + res);
	            	cimbaHomeProgressBar.setVisibility(View.GONE);
	            	showNetworkAlert();
	            }
	            
	            @Override
	            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
	            	Log.d("PromocionesCategoriasFragmentGrid", "Error: " + response);
	            	cimbaHomeProgressBar.setVisibility(View.GONE);
	            	showNetworkAlert();
	            }
	            
	        });
	}


		
		/**
		 * Returns true at the first map whose id key equals the given id, and false for an empty
		 * list.
		 */
		private boolean isCategoryInList(String id, ArrayList<HashMap<String, String>> listadoCategorias) {
			boolean isin = false;
			for(HashMap<String, String> map : listadoCategorias) {
				if(map.get("id").equals(id)) {
					isin = true;
					break;
				}
			}
			return isin;
		}		
		
	/**
	 * Shows a centred short toast with the custom layout and the given text. Unlike
	 * showNetworkAlert it keeps the toast in a local variable, so an earlier toast is not
	 * cancelled and messages can queue.
	 */
	private void makeInfoToast(String message) {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup)mActivity.findViewById(R.id.toast_layout));
			TextView text = (TextView) layout.findViewById(R.id.toast_text_1);
			text.setText(message);
			Toast toast = new Toast(mActivity.getBaseContext());
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		}
		
    /**
     * Branches on the result code, not the request code. 799 makes the host activity go back; 646
     * carries a distancia extra in meters, which moves the slider and then re-runs setup, so
     * preferences, spinners and the grid are rebuilt with the new distance.
     */
    @Override
    	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    		if (resultCode == 799){
    		mActivity.onBackPressed();
    		}
    		
    		if(resultCode == 646){
    			String distance = data.getExtras().getString("distancia");
    			// The distance is stored before setup runs, and setup's own chain then positions
    			// the bar again from that same value.
    			setSliderWithDistance(distance);
    			setup();
    		}
        }


		/**
		 * Nothing happens when a spinner loses its selection; the last choice stays in the fields
		 * and in preferences.
		 */
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			if(query.length() < 3) {
				Toast.makeText(mActivity.getBaseContext(), "Introduce al menos 3 caracteres para realizar la búsqueda" + query, Toast.LENGTH_SHORT).show();

			} else {
				Toast.makeText(mActivity.getBaseContext(), "Buscando... " + query, Toast.LENGTH_SHORT).show();
				search.setQuery("", false);
				search.clearFocus();
				Intent myIntent = new Intent(mActivity, SearchActivityList.class);

				myIntent.putExtra("query",query);
				myIntent.putExtra("distancia",distancia);
				myIntent.putExtra("latitud", clicoSharedPrefs.getString("latitude", "39.47024"));
				myIntent.putExtra("longitud", clicoSharedPrefs.getString("longitude", "-0.3768049"));
				myIntent.putExtra("todos", clicoSharedPrefs.getBoolean("todos", false));
				myIntent.putExtra("city", selectedCityId);
				myIntent.putExtra("locality", selectedLocalityId);
				startActivity(myIntent);
			}
			
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			// Returning false leaves typing to the SearchView's default handling, so nothing is
			// filtered while the user types.
			return false;
		}
		/**
		 * Callback passed to GoogleLocation in onStart. Each fix is written to preferences with
		 * commit, which writes synchronously, so a refresh or search started afterwards sends the
		 * new coordinates; the grid is not reloaded here. Errors are only logged.
		 */
		public GoogleLocation.LocationResult locationResult = new GoogleLocation.LocationResult() {
			 @Override
			 public void gotLocation(Location location) {
			  Log.d("ServiciosCategoriasFragmentGrid", "Got location: " + location);
			  currentLocation = location;
			  SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
			  clicoEditor.putString("latitude", String.valueOf(currentLocation.getLatitude()));
			  clicoEditor.putString("longitude", String.valueOf(currentLocation.getLongitude()));
			  clicoEditor.commit();
			 }
			 
			 @Override
			 public void onError(String errorString) {
			  Log.d("ServiciosCategoriasFragmentGrid", "Geolocation error: " + errorString);
			 }
		};
		// Sets a city from outside the spinner
		public void setCity(String city) {
			selectedCity = city;
			if(adapterCities == null) {
				loadSpinnersWithBusiness();
			} else {
				// Without an adapter the name is only stored, and loadSpinnersWithBusiness selects it once
				// the list is ready. A name not in the list leaves the spinner where it was, but
				// it is still saved.
				int spinnerPosition = adapterCities.getPosition(selectedCity);
				if(spinnerPosition != -1) {
					spinnerCities.setSelection(spinnerPosition);
				}
			}
			SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
			clicoEditor.putString("city", selectedCity);
			clicoEditor.commit();
		}

		// Sets a locality from outside the spinner
		public void setLocality(String locality) {
			// Follows the same pattern as setCity: with no adapter the locality list is loaded,
			// otherwise the named entry is selected if present. The name is saved to "locality"
			// either way; the id is saved only by onItemSelected.
			selectedLocality = locality;
			if(adapterLocalities == null) {
				loadLocalitiesSpinnerWithBusiness();
			} else {
				int spinnerPosition = adapterLocalities.getPosition(selectedLocality);
				if(spinnerPosition != -1) {
					spinnerLocalities.setSelection(spinnerPosition);
				}
			}
			SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
			clicoEditor.putString("locality", selectedLocality);
			clicoEditor.commit();
		}
	/**
	 * Fills the province spinner from getCities in server order, without sorting. When
	 * selectedCity is not in the list, the fallback used is the default village constant rather
	 * than the default city.
	 */
	private void loadSpinners() {
		
		CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
		citiesAndLocalities.getCities(mActivity.getApplicationContext(), new CitiesAndLocalities.CitiesAndLocalitiesResult() {
			
			@Override
			public void gotArray(JSONArray array) {
				cities = new ArrayList<String>();
				citiesIds = new ArrayList<Integer>();
				
				for(int i = 0; i < array.length(); i++) {
					try {
						JSONObject obj = array.getJSONObject(i);
						cities.add(obj.getString("provincia"));
						citiesIds.add(Integer.valueOf(obj.getInt("id")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Create an ArrayAdapter using the string array and a default spinner layout
		        adapterCities = new ArrayAdapter<String>(mActivity.getApplicationContext(), R.layout.white_spinner, cities );
		        // Specify the layout to use when the list of choices appears
		        adapterCities.setDropDownViewResource(R.layout.spinner_item);
		        // Apply the adapter to the spinner
		        spinnerCities.setAdapter(adapterCities);
		        spinnerCities.setOnItemSelectedListener(ServiciosCategoriasFragmentGrid.this);
		        int spinnerPosition = adapterCities.getPosition(selectedCity);
		        if(spinnerPosition != -1) {
		        	spinnerCities.setSelection(spinnerPosition);
		        } else {
		        	selectedCity = Constants.DEFAULT_VILLAGE;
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
	 * Builds the locality lists for selectedCityId with two fixed leading entries, the default
	 * village with id 307 and the selected province with its own id, both with the fixed fallback
	 * coordinates, followed by every non-empty pueblo from the reply in server order.
	 */
	private void loadLocalitiesSpinner() {
		CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
		citiesAndLocalities.getLocalitiesOfCity(mActivity.getApplicationContext(), selectedCityId, new CitiesAndLocalities.CitiesAndLocalitiesResult() {
			
			@Override
			public void gotArray(JSONArray array) {
				localities = new ArrayList<String>();
				localitiesIds = new ArrayList<Integer>();
				localitiesLatitude = new ArrayList<String>();
				localitiesLongitude = new ArrayList<String>();
				localities.add(Constants.DEFAULT_VILLAGE);
				localitiesIds.add(Integer.valueOf(307));
				localitiesLatitude.add("39.47024");
				localitiesLongitude.add("-0.3768049");
				
				localities.add(selectedCity);
				localitiesIds.add(Integer.valueOf(selectedCityId));
				localitiesLatitude.add("39.47024");
				localitiesLongitude.add("-0.3768049");
				
				for(int i = 0; i < array.length(); i++) {
					try {
						JSONObject obj = array.getJSONObject(i);
						String pueblo = obj.getString("pueblo");
						if(!"".equals(pueblo)) {
							localities.add(pueblo);
							localitiesIds.add(Integer.valueOf(obj.getInt("id")));
							localitiesLatitude.add(obj.getString("latitud"));
							localitiesLongitude.add(obj.getString("longitud"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Create an ArrayAdapter using the string array and a default spinner layout
		        adapterLocalities = new ArrayAdapter<String>(mActivity.getApplicationContext(), R.layout.white_spinner, localities );
		        // Specify the layout to use when the list of choices appears
		        adapterLocalities.setDropDownViewResource(R.layout.spinner_item);
		        // Apply the adapter to the spinner
		        spinnerLocalities.setAdapter(adapterLocalities);
		        spinnerLocalities.setOnItemSelectedListener(ServiciosCategoriasFragmentGrid.this);
		        int spinnerPosition = adapterLocalities.getPosition(selectedLocality);
		        if(spinnerPosition != -1) {
		        	spinnerLocalities.setSelection(spinnerPosition);
		        } else {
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
	/**
	 * Chooses the source by the static ListaDatosGenerales.actualizado flag: when it is false the
	 * server is asked for provinces with businesses, and when it is true they are derived from the
	 * cached data. Both paths sort names and ids together, install the adapter, register this
	 * fragment as listener and select selectedCity, falling back to Constants.DEFAULT_CITY when
	 * the name is absent.
	 */
	private void loadSpinnersWithBusiness() {
		if(!ListaDatosGenerales.actualizado) {
			CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
			citiesAndLocalities.getCitiesWithBusiness(mActivity.getApplicationContext(), -1, -1, new CitiesAndLocalities.CitiesAndLocalitiesResult() {
				
				@Override
				public void gotArray(JSONArray array) {
					cities = new ArrayList<String>();
					citiesIds = new ArrayList<Integer>();
					for(int i = 0; i < array.length(); i++) {
						try {
							JSONObject obj = array.getJSONObject(i);
							cities.add(obj.getString("provincia"));
							citiesIds.add(Integer.valueOf(obj.getInt("id")));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Sorting before the adapter is created keeps spinner positions aligned with
					// citiesIds, which onItemSelected relies on.
					ordenarListasCities();
					// Create an ArrayAdapter using the string array and a default spinner layout
			        adapterCities = new ArrayAdapter<String>(mActivity.getApplicationContext(), R.layout.white_spinner, cities );
			        // Specify the layout to use when the list of choices appears
			        adapterCities.setDropDownViewResource(R.layout.spinner_item);
			        // Apply the adapter to the spinner
			        spinnerCities.setAdapter(adapterCities);
			        // Once the adapter and selection are set, the spinner reports the selection
			        // through onItemSelected, which stores the id, loads localities when the
			        // province id changed and refreshes the grid.
			        spinnerCities.setOnItemSelectedListener(ServiciosCategoriasFragmentGrid.this);
			        int spinnerPosition = adapterCities.getPosition(selectedCity);
			        if(spinnerPosition != -1) {
			        	spinnerCities.setSelection(spinnerPosition);
			        } else {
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
		} else {
			// The lists are built from the cached provinces alone, so a new setup doesn't repeat them.
			ArrayList<HashMap<String, String>> citylist = getCityListFromListDatosGenerales();
			cities = getListNames(null, citylist);
			citiesIds = getListIds(null, citylist);
			ordenarListasCities();
			adapterCities = new ArrayAdapter<String>(mActivity.getApplicationContext(), R.layout.white_spinner, cities );
	        adapterCities.setDropDownViewResource(R.layout.spinner_item);
	        spinnerCities.setAdapter(adapterCities);
	        spinnerCities.setOnItemSelectedListener(ServiciosCategoriasFragmentGrid.this);
	        int spinnerPosition = adapterCities.getPosition(selectedCity);
	        if(spinnerPosition != -1) {
	        	spinnerCities.setSelection(spinnerPosition);
	        } else {
	        	selectedCity = Constants.DEFAULT_CITY;
	        	spinnerPosition = adapterCities.getPosition(selectedCity);
		        spinnerCities.setSelection(spinnerPosition);
	        }
		}

	}
	
	/**
	 * Uses the same two sources as the province loader. The network path asks for localities of
	 * selectedCityId; the cache path uses the id_city stored in preferences. Both end with the
	 * default village at index 0 and, for lists longer than ten, the saved province name copied to
	 * index 1, before the adapter is installed and selectedLocality is chosen.
	 */
	private void loadLocalitiesSpinnerWithBusiness() {
		if(!ListaDatosGenerales.actualizado) {
			CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
			citiesAndLocalities.getLocalitiesWithBusiness(mActivity.getApplicationContext(), selectedCityId, -1, -1, new CitiesAndLocalities.CitiesAndLocalitiesResult() {
				
				@Override
				public void gotArray(JSONArray array) {
					localities = new ArrayList<String>();
					localitiesIds = new ArrayList<Integer>();
					localitiesLatitude = new ArrayList<String>();
					localitiesLongitude = new ArrayList<String>();
					
					// savedCity is the province name. A locality with the same name, compared
					// ignoring case, is handled apart, and its id replaces the default 307 used
					// for the default-village entry added later.
					String savedCity = clicoSharedPrefs.getString("city", "");
					int savedId = 307;
					for(int i = 0; i < array.length(); i++) {
						try {
							JSONObject obj = array.getJSONObject(i);
							String pueblo = obj.getString("pueblo");
							if(!"".equals(pueblo)) {
								if(pueblo.equalsIgnoreCase(savedCity)) {
									savedId = Integer.parseInt(obj.getString("id"));
									// For replies longer than ten the matching name is inserted
									// near the front with the fixed coordinates and also appended
									// with its own coordinates, so it appears twice; for shorter
									// replies only the fixed-coordinate copy is kept, at index 1
									// when the list already has an entry.
									if(array.length() > 10) {
										localities.add(Math.min(1, localities.size()), savedCity);
										localitiesIds.add(Math.min(1, localitiesIds.size()), Integer.parseInt(obj.getString("id")));
										localitiesLatitude.add(Math.min(1, localitiesLatitude.size()), "39.47024");
										localitiesLongitude.add(Math.min(1, localitiesLongitude.size()), "-0.3768049");
										localities.add(pueblo);
										localitiesIds.add(Integer.valueOf(obj.getInt("id")));
										localitiesLatitude.add(obj.getString("latitud"));
										localitiesLongitude.add(obj.getString("longitud"));
									} else if(localities.size() > 0) {
										localities.add(1, savedCity);
										localitiesIds.add(1, Integer.parseInt(obj.getString("id")));
										localitiesLatitude.add(1, "39.47024");
										localitiesLongitude.add(1, "-0.3768049");
									} else {
										localities.add(savedCity);
										localitiesIds.add(Integer.parseInt(obj.getString("id")));
										localitiesLatitude.add("39.47024");
										localitiesLongitude.add("-0.3768049");
									}	
								} else {
									localities.add(pueblo);
									localitiesIds.add(Integer.valueOf(obj.getInt("id")));
									localitiesLatitude.add(obj.getString("latitud"));
									localitiesLongitude.add(obj.getString("longitud"));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// The sort reorders all four lists together, so the positions chosen by the
					// inserts above are lost; only entries added after the sort keep fixed places.
					// Example: reply names "Beta" and "alfa" become "alfa", "Beta", and the
					// default entry then goes in front of both.
					ordenarListasLocalities();
					localities.add(0, Constants.DEFAULT_VILLAGE);
					localitiesIds.add(0, savedId);
					localitiesLatitude.add(0, "39.47024");
					localitiesLongitude.add(0, "-0.3768049");
					// With more than ten entries, counting the default one, a case-insensitive
					// match of the province name adds another copy at index 1, with id savedId and
					// the geo_city and geo_locality preference strings in the latitude and
					// longitude slots.
					if(localities.size() > 10) {
						if(isInList(savedCity, localities)) {
							String geoCity = clicoSharedPrefs.getString("geo_city", "");
							String geoLocality = clicoSharedPrefs.getString("geo_locality", "");
							localities.add(1, savedCity);
							localitiesIds.add(1, savedId);
							localitiesLatitude.add(1, geoCity);
							localitiesLongitude.add(1, geoLocality);
						}
					}
					// Create an ArrayAdapter using the string array and a default spinner layout
			        adapterLocalities = new ArrayAdapter<String>(mActivity.getApplicationContext(), R.layout.white_spinner, localities );
			        // Specify the layout to use when the list of choices appears
			        adapterLocalities.setDropDownViewResource(R.layout.spinner_item);
			        // Apply the adapter to the spinner
			        spinnerLocalities.setAdapter(adapterLocalities);
			        spinnerLocalities.setOnItemSelectedListener(ServiciosCategoriasFragmentGrid.this);
			        int spinnerPosition = adapterLocalities.getPosition(selectedLocality);
			        if(spinnerPosition != -1) {
			        	spinnerLocalities.setSelection(spinnerPosition);
			        } else {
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
		} else {
			// The cache path reads the province id from preferences rather than selectedCityId;
			// after a province change onItemSelected commits the new id_city before calling this
			// method, so both hold the same id.
			int savedCityId = clicoSharedPrefs.getInt("id_city", -1);
			String savedCity = clicoSharedPrefs.getString("city", "");
			String geoCity = clicoSharedPrefs.getString("geo_city", "");
			String geoLocality = clicoSharedPrefs.getString("geo_locality", "");
			ArrayList<HashMap<String, String>> localitieslist = getLocalitiesListFromListDatosGenerales(savedCityId);
			localities = new ArrayList<String>();
			localitiesIds = new ArrayList<Integer>();
			localitiesLatitude = new ArrayList<String>();
			localitiesLongitude = new ArrayList<String>();
			// The four fresh lists are passed as starting contents, so each result holds just the
			// cached values in cache order.
			localities = getListNames(localities, localitieslist);
			localitiesIds = getListIds(localitiesIds, localitieslist);
			localitiesLatitude = getListLatitudes(localitiesLatitude, localitieslist);
			localitiesLongitude = getListLongitudes(localitiesLongitude, localitieslist);
			ordenarListasLocalities();
			localities.add(0, Constants.DEFAULT_VILLAGE);
			localitiesIds.add(0, 307);
			localitiesLatitude.add(0, "39.47024");
			localitiesLongitude.add(0, "-0.3768049");
			if(localities.size() > 10) {
				if(isInList(savedCity, localities)) {
					// The id is read before the name is inserted; inserting first would shift
					// every index by one, and indexOf would then point at the wrong id.
					localitiesIds.add(1, localitiesIds.get(localities.indexOf(savedCity)));
					localities.add(1, savedCity);
					localitiesLatitude.add(1, geoCity);
					localitiesLongitude.add(1, geoLocality);
				}
			}
			adapterLocalities = new ArrayAdapter<String>(mActivity.getApplicationContext(), R.layout.white_spinner, localities );
	        adapterLocalities.setDropDownViewResource(R.layout.spinner_item);
	        spinnerLocalities.setAdapter(adapterLocalities);
	        spinnerLocalities.setOnItemSelectedListener(ServiciosCategoriasFragmentGrid.this);
			int spinnerPosition = adapterLocalities.getPosition(selectedLocality);
	        if(spinnerPosition != -1) {
	        	spinnerLocalities.setSelection(spinnerPosition);
	        } else {
	        	selectedLocality = Constants.DEFAULT_VILLAGE;
	        	spinnerPosition = adapterLocalities.getPosition(selectedLocality);
		        spinnerLocalities.setSelection(spinnerPosition);
	        }
		}
	}

	/**
	 * Case-insensitive exchange sort: each later entry that compares smaller than position i is
	 * swapped into it, and the ids at the same two positions are swapped too. For names ["b", "A",
	 * "c"] with ids [2, 1, 3] the result is ["A", "b", "c"] and [1, 2, 3]. It works on copies and
	 * replaces both fields at the end; lists of size 0 or 1 are left as they are. Time grows with
	 * the square of the list size.
	 */
	private void ordenarListasCities() {
		if(cities != null && !cities.isEmpty() && cities.size() > 1) {
			
			ArrayList<String> ciudades = new ArrayList<String>();
			ciudades.addAll(cities);
			
			ArrayList<Integer> ciudadesIds = new ArrayList<Integer>();
			ciudadesIds.addAll(citiesIds);
			
			for (int i = 0; i < ciudades.size() - 1; i++) {
				for (int j = i + 1; j < ciudades.size(); j++) {
					if (ciudades.get(i).compareToIgnoreCase(ciudades.get(j)) > 0) {
						
						String ciudadaux = ciudades.get(i);
						ciudades.set(i, ciudades.get(j));
						ciudades.set(j, ciudadaux);
						
						Integer iddaux = ciudadesIds.get(i);
						ciudadesIds.set(i, ciudadesIds.get(j));
						ciudadesIds.set(j, iddaux);
					}
				}
			}
			cities = ciudades;
			citiesIds = ciudadesIds;
		}
	}
	/**
	 * Runs the same exchange sort for localities, swapping names, ids, latitudes and longitudes at
	 * the same two positions so all four lists stay aligned; the three companion lists must be at
	 * least as long as localities.
	 */
	private void ordenarListasLocalities() {
		if(localities != null && !localities.isEmpty() && localities.size() > 1) {
			
			ArrayList<String> localidades = new ArrayList<String>();
			localidades.addAll(localities);
			
			ArrayList<Integer> localidadesIds = new ArrayList<Integer>();
			localidadesIds.addAll(localitiesIds);
			
			ArrayList<String> latitudes = new ArrayList<String>();
			latitudes.addAll(localitiesLatitude);
			
			ArrayList<String> longitudes = new ArrayList<String>();
			longitudes.addAll(localitiesLongitude);
			
			for (int i = 0; i < localidades.size() - 1; i++) {
				for (int j = i + 1; j < localidades.size(); j++) {
					if (localidades.get(i).compareToIgnoreCase(localidades.get(j)) > 0) {
						
						String ciudadaux = localidades.get(i);
						localidades.set(i, localidades.get(j));
						localidades.set(j, ciudadaux);
						
						Integer iddaux = localidadesIds.get(i);
						localidadesIds.set(i, localidadesIds.get(j));
						localidadesIds.set(j, iddaux);
						
						String latitudaux = latitudes.get(i);
						latitudes.set(i, latitudes.get(j));
						latitudes.set(j, latitudaux);
						
						String longitudaux = longitudes.get(i);
						longitudes.set(i, longitudes.get(j));
						longitudes.set(j, longitudaux);
					}
				}
			}
			localities = localidades;
			localitiesIds = localidadesIds;
			localitiesLatitude = latitudes;
			localitiesLongitude = longitudes;
		}
	}
	
	/**
	 * Case-insensitive membership test; a null or empty list gives false. It decides whether the
	 * province name is copied to index 1 of the locality list.
	 */
	private boolean isInList(String ciudad, ArrayList<String> ciudades) {
		boolean esta = false;
		String c;
		if(ciudades != null && !ciudades.isEmpty()) {
			Iterator<String> iterator = ciudades.iterator();
			while(iterator.hasNext()) {
				c = iterator.next();
				if(c.equalsIgnoreCase(ciudad)) {
					esta = true;
					break;
				}
			}
		}
		return esta;
	}
	
	/**
	 * Walks every population in the cached data and keeps one entry per province id among
	 * populations marked as having businesses, with the province name under "nombre" and the id as
	 * a string under "id". A null or empty cache gives an empty list. The check against earlier
	 * entries makes the walk quadratic in the number of provinces kept.
	 */
	private ArrayList<HashMap<String, String>> getCityListFromListDatosGenerales() {
		ArrayList<HashMap<String, String>> listadoProvincias = new ArrayList<HashMap<String, String>>();
		if(ListaDatosGenerales.listaDatosGenerales != null && !ListaDatosGenerales.listaDatosGenerales.isEmpty()) {
			for(DatoGeneral datogen : ListaDatosGenerales.listaDatosGenerales) {
				for(DatoPoblacion datopueb : datogen.getListaPoblaciones()) {
					if(datopueb.getTieneNegocios() && !isCityInList(datopueb.getIdProvincia(), listadoProvincias)) {	
						HashMap<String, String> map = new HashMap<String, String>();
	                    map.put("nombre",datopueb.getProvincia());
	                    map.put("id", String.valueOf(datopueb.getIdProvincia()));
	                    listadoProvincias.add(map);
					}
				}
			}
			return listadoProvincias;
		} else {
			return listadoProvincias;
		}
	}
	
	/**
	 * Makes the same walk filtered to one province id, keeping one entry per population id, with
	 * name, id, latitude and longitude stored as strings.
	 */
	private ArrayList<HashMap<String, String>> getLocalitiesListFromListDatosGenerales(int idcity) {
		ArrayList<HashMap<String, String>> listadoPueblos = new ArrayList<HashMap<String, String>>();
		if(ListaDatosGenerales.listaDatosGenerales != null && !ListaDatosGenerales.listaDatosGenerales.isEmpty()) {
			for(DatoGeneral datogen : ListaDatosGenerales.listaDatosGenerales) {
				for(DatoPoblacion datopueb : datogen.getListaPoblaciones()) {
					if(datopueb.getIdProvincia() == idcity && datopueb.getTieneNegocios() && !isLocalityInList(datopueb.getIdPoblacion(), listadoPueblos)) {
						HashMap<String, String> map = new HashMap<String, String>();
	                    map.put("nombre",datopueb.getPoblacion());
	                    map.put("id", String.valueOf(datopueb.getIdPoblacion()));
	                    map.put("latitud", String.valueOf(datopueb.getLatitud()));
	                    map.put("longitud", String.valueOf(datopueb.getLongitud()));
	                    listadoPueblos.add(map);
					}
				}
			}
			return listadoPueblos;
		} else {
			return listadoPueblos;
		}
	}
	
	/**
	 * Parses each stored id back to an int for the comparison and stops at the first match.
	 */
	private boolean isCityInList(int idprovincia, ArrayList<HashMap<String, String>> listaprovincias) {
		boolean esta = false;
		if(listaprovincias != null && !listaprovincias.isEmpty()) {
			Iterator<HashMap<String, String>> iterator = listaprovincias.iterator();
			while(iterator.hasNext()) {
				HashMap<String, String> nodo = iterator.next();
				int id = Integer.parseInt(nodo.get("id"));
				if(id == idprovincia) {
					esta = true;
					break;
				}
			}
		}
		return esta;
	}
	
	/**
	 * Does the same search as isCityInList, over population ids.
	 */
	private boolean isLocalityInList(int idlocality, ArrayList<HashMap<String, String>> listapueblos) {
		boolean esta = false;
		if(listapueblos != null && !listapueblos.isEmpty()) {
			Iterator<HashMap<String, String>> iterator = listapueblos.iterator();
			while(iterator.hasNext()) {
				HashMap<String, String> nodo = iterator.next();
				int id = Integer.parseInt(nodo.get("id"));
				if(id == idlocality) {
					esta = true;
					break;
				}
			}
		}
		return esta;
	}
	
	/**
	 * Returns a new list holding a copy of listaactual, or nothing when it is null, followed by
	 * each map's "nombre" value in order; the caller's list is left unchanged.
	 */
	private ArrayList<String> getListNames(ArrayList<String> listaactual, ArrayList<HashMap<String, String>> lista) {
		ArrayList<String> listanombres = new ArrayList<String>();
		listanombres.addAll(listaactual == null ? new ArrayList<String>() : listaactual);
		if(lista != null && !lista.isEmpty()) {
			for(HashMap<String, String> nodo : lista) {
				String nombre = new String(nodo.get("nombre"));
				listanombres.add(nombre);
			}
		} 
		return listanombres;
	}
	
	@SuppressLint("UseValueOf")
	private ArrayList<Integer> getListIds(ArrayList<Integer> listaactual, ArrayList<HashMap<String, String>> lista) {
		ArrayList<Integer> listaids = new ArrayList<Integer>();
		listaids.addAll(listaactual == null ? new ArrayList<Integer>() : listaactual);
		if(lista != null && !lista.isEmpty()) {
			for(HashMap<String, String> nodo : lista) {
				Integer id = new Integer(nodo.get("id"));
				listaids.add(id);
			}
		}
		return listaids;
	}
	
	/**
	 * listaactual has no null fallback here, so a list must be passed, as
	 * loadLocalitiesSpinnerWithBusiness does for both coordinate lists.
	 */
	private ArrayList<String> getListLatitudes( ArrayList<String> listaactual, ArrayList<HashMap<String, String>> lista) {
		ArrayList<String> listalatitudes = new ArrayList<String>();
		listalatitudes.addAll(listaactual);
		if(lista != null && !lista.isEmpty()) {
			for(HashMap<String, String> nodo : lista) {
				String nombre = new String(nodo.get("latitud"));
				listalatitudes.add(nombre);
			}
		}
		return listalatitudes;
	}
	
	private ArrayList<String> getListLongitudes( ArrayList<String> listaactual, ArrayList<HashMap<String, String>> lista) {
		ArrayList<String> listalongitudes = new ArrayList<String>();
		listalongitudes.addAll(listaactual);
		if(lista != null && !lista.isEmpty()) {
			for(HashMap<String, String> nodo : lista) {
				String nombre = new String(nodo.get("longitud"));
				listalongitudes.add(nombre);
			}
		}
		return listalongitudes;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		switch(parent.getId()) {
		case R.id.sp_provincia:
			selectedCity = spinnerCities.getSelectedItem().toString();
			// Comparing with the old id skips rebuilding the locality spinner when the same
			// province is reported again.
			int oldCityId = selectedCityId;
			selectedCityId = citiesIds.get(cities.indexOf(selectedCity));
			SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
			clicoEditor.putString("city", selectedCity);
			clicoEditor.putInt("id_city", selectedCityId);
			clicoEditor.commit();
			if(oldCityId != selectedCityId) {
				loadLocalitiesSpinnerWithBusiness();
			}
			refresh();
			break;
		case R.id.sp_localidad:
			selectedLocality = spinnerLocalities.getSelectedItem().toString();
			selectedLocalityId = localitiesIds.get(localities.indexOf(selectedLocality));
			SharedPreferences.Editor editor = clicoSharedPrefs.edit();
			editor.putString("locality", selectedLocality);
			editor.putInt("id_locality", selectedLocalityId);
			if(selectedLocality.equals(Constants.DEFAULT_VILLAGE)) {
				editor.putBoolean("todos", true);
			} else {
				editor.putBoolean("todos", false);
			}
			editor.commit();
			refresh();
			break;
		}
	}

			
		/**
		 * Cancels the toast held in the field before showing a new one, so repeated failures
		 * replace each other instead of queuing.
		 */
		private void showNetworkAlert() {
			LayoutInflater inflater = mActivity.getLayoutInflater();
			View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup)mActivity.findViewById(R.id.toast_layout));
			TextView text = (TextView) layout.findViewById(R.id.toast_text_1);
			text.setText(Constants.no_conexion_servidor);
			if(toast != null) {
				toast.cancel();
			}
			toast = new Toast(mActivity);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setView(layout);
			toast.show();
		}
		
		@SuppressLint("InlinedApi")
		@SuppressWarnings("deprecation")
		public static boolean isLocationEnabled(Context context) {
		    int locationMode = 0;
		    String locationProviders;

		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		        try {
		            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
		        } catch (Settings.SettingNotFoundException e) {
		            e.printStackTrace();
		            return false;
		        }

		        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
		    }else{
		        locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		        return !TextUtils.isEmpty(locationProviders);
		    }
		}
		
		/**
		 * Shows a dialog with one button that opens the system settings screen; the result comes
		 * back to onActivityResult with request code 0, where only result codes 799 and 646 are
		 * acted on.
		 */
		public void showGeolocationAlert() {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage("Por favor activa el servicio de ubicación para acceder a todas las funcionalidades de CliCo").setTitle("");
			builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		
	    @Override
		public void onResume() {
	    	super.onResume();

	    }
	    
	    @Override
		public void onPause() {
	    	super.onPause();
	    	
	    }
	    
	    @Override
	    public void onDetach() {
	       super.onDetach();
	       onSaveInstanceState(new Bundle());
	    }
	    
	    /**
	     * Location is requested on every start while it is enabled, and otherwise the settings
	     * dialog appears each time; the fix arrives through locationResult.
	     */
	    @Override
		public void onStart() {
	    	super.onStart();

			if(isLocationEnabled(mActivity)) {
				googleLocation = new GoogleLocation();
				googleLocation.getLocation(mActivity, locationResult);
			} else {
				showGeolocationAlert();
			}
	    }
	    
	    @Override
		public void onStop() {
	    	super.onStop();
	    	
	    }

	    /**
	     * Runs before onCreate, so storing the activity here makes it available to onCreate,
	     * onActivityCreated and setup.
	     */
	    @Override
	    public void onAttach(Activity activity) {
	    	super.onAttach(activity);
	    	mActivity = activity;
	    }
    
    /**
     * Stores the distance in meters and positions the bar with the same table as setup; it does
     * not refresh. Because setup has attached the bar listener, moving the bar here also fires
     * onProgressChanged when the position changes, and that writes the listener's value for the
     * position back into distancia, which matches the table, e.g. 5000 at 38 stays 5000.
     */
    public void setSliderWithDistance(String dist){
    	float metros = Float.parseFloat(dist);
    	distancia = dist;
    	// A value missing from the table still becomes distancia but leaves the label and bar as
    	// they were.
    	if(metros == 2000000){

			textViewDistanceFilter.setText("Sin limite");
			seekBarDistanceFilter.setProgress(40);
			
		}	
		else if(metros == 500){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(0);
			
		}
		else if(metros == 555){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(8);
			
		}
		else if(metros == 611){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(9);
			
		}
		else if(metros == 668){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(10);
			
		}
		else if(metros == 723){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(11);
			
		}
		else if(metros == 778){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(12);
			
		}
		else if(metros == 833){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(13);
			
		}
		else if(metros == 898){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(14);
			
		}
		else if(metros == 1000){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(15);
			
		}
		else if(metros == 1142){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(16);
			
		}
		else if(metros == 1284){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(17);
			
		}
		else if(metros == 1326){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(18);
			
		}
		else if(metros == 1426){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(19);
			
		}
		else if(metros == 1568){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(20);
			
		}
		else if(metros == 1710){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(21);
			
		}
		else if(metros == 1851){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(22);
			
		}
		else if(metros == 2000){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(23);
			
		}
		else if(metros == 2214){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(24);
			
		}
		else if(metros == 2642){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(25);
			
		}
		else if(metros == 2856){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(26);
			
		}
		else if(metros == 3070){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(27);
			
		}
		else if(metros == 3284){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(28);
			
		}
		else if(metros == 3498){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(29);
			
		}
		else if(metros == 3712){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(30);
			
		}
		else if(metros == 3926){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(31);
			
		}
		else if(metros == 4140){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(32);
			
		}
		else if(metros == 4354){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(33);
			
		}
		else if(metros == 4568){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(34);
			
		}
		else if(metros == 4782){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(35);
			
		}
		else if(metros == 5000){

			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(38);
			
		}
    }

}
