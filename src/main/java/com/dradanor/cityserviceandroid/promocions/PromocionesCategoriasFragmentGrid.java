package com.dradanor.cityserviceandroid.promocions;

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
import com.dradanor.adapters.DradaNorPromocionesGridAdapter;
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
 * Acts as the selection listener for both spinners and the query listener for the search view, so
 * both kinds of event land in this fragment's state.
 */
public class PromocionesCategoriasFragmentGrid extends Fragment implements AdapterView.OnItemSelectedListener, SearchView.OnQueryTextListener {
	
	public static final String ITEM_NAME = "itemName";	
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";
	

	/**
	 * Set in onAttach; every view lookup and context in this class goes through it, so nothing
	 * here may run before the fragment is attached.
	 */
	private Activity mActivity;
	private SearchView search; 
	private GridView promocionesGridView;
	/**
	 * The label and the slider are kept in step: every code path that moves the slider also
	 * rewrites this text.
	 */
	private TextView textViewDistanceFilter=null;
	private SeekBar seekBarDistanceFilter= null;
	private SharedPreferences clicoSharedPrefs;
	/**
	 * Sent as the "usuario" parameter of each category request; falls back to
	 * Constants.DEFAULT_USER_EMAIL when no email is saved.
	 */
	private String registeredUserEmail;
	private ProgressBar cimbaHomeProgressBar;
	private GoogleLocation googleLocation;
	/**
	 * Updated by locationResult; only its latitude and longitude are used, and they are copied
	 * into preferences.
	 */
	private Location currentLocation;
	private String selectedLocality = "";
	private String selectedCity = "";
	/**
	 * These start values are overwritten in setup by the saved ids, which default to -1 when
	 * nothing was stored.
	 */
	private int selectedCityId = 1;
	private int selectedLocalityId = 307;
	/**
	 * Held so showNetworkAlert can cancel the previous alert before showing a new one.
	 */
	private Toast toast;
	/**
	 * Radius in metres, kept as text. "2000000" marks no limit: it shows as "Sin límite" or "Sin
	 * limite" and is sent to the server as 2000.0 kilometres.
	 */
	private String distancia = "2000000";
	
	/**
	 * Parallel lists: index i in each refers to the same entry, so every insert and every sort
	 * swap must touch all lists of a group at once.
	 */
	private ArrayList<String> cities, localities, localitiesLatitude, localitiesLongitude;
	private ArrayList<Integer> citiesIds;
	private ArrayList<Integer> localitiesIds;
	/**
	 * A null adapter means its spinner has not been filled yet; setCity and setLocality test this
	 * to decide whether to load or just select.
	 */
	private ArrayAdapter<String> adapterCities, adapterLocalities;
	private Spinner spinnerCities, spinnerLocalities;
	
	/**
	 * The framework recreates fragments through this no-argument constructor, so state must not be
	 * passed in here.
	 */
	public PromocionesCategoriasFragmentGrid() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Tells the host activity that this fragment takes part in the options menu.
		setHasOptionsMenu(true);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Only inflates the layout. The widgets are later found through mActivity.findViewById,
		// which works only once this view is attached to the activity.
		View rootView = inflater.inflate(R.layout.fragment_layout_promociones_grid, container, false);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		// Runs here rather than in onCreateView because setup looks widgets up on the activity,
		// and they are reachable only after the fragment view is attached.
		setup();
	}
	
	/**
	 * Restores the saved selection and builds every widget before the first refresh. It runs again
	 * after a distance comes back in onActivityResult, so each widget's state is rebuilt from the
	 * fields and preferences each time.
	 */
	private void setup() {
		
		// Shown as an indeterminate spinner until refresh hides it, either after the response
		// arrives or after the cached list is built.
		cimbaHomeProgressBar = (ProgressBar) mActivity.findViewById(R.id.cimbahomeprogressBar);
		cimbaHomeProgressBar.setIndeterminate(true);
		cimbaHomeProgressBar.setVisibility(View.VISIBLE);
		clicoSharedPrefs = mActivity.getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
		String savedCity = clicoSharedPrefs.getString("city", "");
    	String savedGeoCity = clicoSharedPrefs.getString("geo_city", "");
		// Ids default to -1 when never saved. That -1 is then sent as "provincia" or "pueblo"
		// until a spinner selection stores real ids.
		int savedCityId = clicoSharedPrefs.getInt("id_city", -1);
    	String savedLocality = clicoSharedPrefs.getString("locality", "");
    	String savedGeoLocality = clicoSharedPrefs.getString("geo_locality", "");
    	int savedLocalityId = clicoSharedPrefs.getInt("id_locality", -1);
    	selectedCity = savedCity;
    	selectedCityId = savedCityId;
    	selectedLocality = savedLocality;
    	selectedLocalityId = savedLocalityId;
        Log.d("PromocionesCategoriasFragmentGrid", "City: " + savedCity + ", " + savedGeoCity+ ", " + savedCityId + ". Locality: " + savedLocality + ", " + savedGeoLocality + ", " + savedLocalityId);
		// The saved email, or Constants.DEFAULT_USER_EMAIL when none is stored, identifies the
		// user in every category request.
		registeredUserEmail = clicoSharedPrefs.getString("email", Constants.DEFAULT_USER_EMAIL);
		
		search = (SearchView) mActivity.findViewById(R.id.searchView_categorias_servicios);
		// Keeps the query field expanded instead of collapsing it to an icon, and stops it taking
		// focus when the screen opens.
		search.setIconifiedByDefault(false);
		search.setQueryHint("Buscar negocios, ofertas, etc.");
		search.setOnQueryTextListener(PromocionesCategoriasFragmentGrid.this);
		search.setFocusable(false);
		
		// Looks up the framework's own id for the search text field by resource name, so the query
		// text inside the SearchView can be restyled.
		int id = search.getContext()
		        .getResources()
		        .getIdentifier("android:id/search_src_text", null, null);
		TextView textView =  (TextView) search.findViewById(id);
		textView.setTextColor(Color.BLACK);  
		textView.setHintTextColor(Color.GRAY);
		textView.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		textView.setTextSize(16);
		
		// The label starts as "Sin limite" and is overwritten below when distancia matches a known
		// step.
		textViewDistanceFilter = (TextView) mActivity.findViewById(R.id.textView);
		textViewDistanceFilter.setText("Sin limite");
		seekBarDistanceFilter = (SeekBar) mActivity.findViewById(R.id.volume_bar); // making seekbar object
		
		// On the first run this parses the field's start value "2000000". After onActivityResult
		// it parses whatever setSliderWithDistance stored.
		float metros = Float.parseFloat(distancia);
		Log.d("Categorias", "distancia: " + distancia);
		
		// Inverse of the table in onProgressChanged: each known distance selects its slider step,
		// for example "1000" gives step 15 and "2000000" gives 40. Distance 5000 selects 38, one
		// of the steps 36 to 39 that all yield 5000. A value not listed leaves the slider where it
		// is and the label at "Sin limite". Exact float equality works because every listed value
		// is a whole number that parses exactly.
		if (metros == 2000000) 
		{
			textViewDistanceFilter.setText("Sin límite");
			seekBarDistanceFilter.setProgress(40);
		}
		else if (metros == 500)
		{
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(0);
		}
		else if (metros == 555)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(8);
		}	
		else if (metros == 611)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(9);
		}	
		else if (metros == 668)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(10);
		}	
		else if (metros == 723)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(11);
		}	
		else if (metros == 778)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(12);
		}	
		else if (metros == 833)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(13);
		}	
		else if (metros == 898)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(14);
		}	
		
		else if (metros == 1000)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(15);
		}	
		else if (metros == 1142)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(16);
		}	
		else if (metros == 1284)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(17);
		}	
		else if (metros == 1326)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(18);
		}	
		
		else if (metros == 1426)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(19);
		}	
		else if (metros == 1568)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(20);
		}	
		else if (metros == 1710)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(21);
		}	
		else if (metros == 1851)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(22);
		}	
		
		else if (metros == 2000)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(23);
		}	
		else if (metros == 2214)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(24);
		}	
		else if (metros == 2642)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(25);
		}	
		else if (metros == 2856)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(26);
		}	
			
		else if (metros == 3070)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(27);
		}	
		else if (metros == 3284)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(28);
		}	
		else if (metros == 3498)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(29);
		}	
		else if (metros == 3712)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(30);
		}	
				
		else if (metros == 3926)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(31);
		}	
		else if (metros == 4140)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(32);
		}	
		else if (metros == 4354)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(33);
		}	
		else if (metros == 4568)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(34);
		}	
		else if (metros == 4782)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(35);
		}			
		
		else if (metros == 5000)
		{
			    textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(38);
    	}

		// Dragging only rewrites the label and distancia. A request is sent once, in
		// onStopTrackingTouch, when the finger lifts, so one drag does not fire a request per
		// step.
		seekBarDistanceFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
			// maps each seekbar step to a distance in metres
			int progressChanged = 0;

	       @Override
	       public void onStopTrackingTouch(SeekBar seekBar) {
	    	   // Sends the radius chosen by the last onProgressChanged; refresh reads distancia
	    	   // directly.
	    	   refresh();
	       }

	       @Override
	       public void onStartTrackingTouch(SeekBar seekBar) {

	       }

	       @Override
	       public void onProgressChanged(SeekBar seekBar, int progress, 
	               boolean fromUser) {
	           // Steps 0 to 7 all give 500 m, steps 8 to 36 each have their own distance, steps 37
	           // to 39 repeat 5000, and step 40 means no limit. A step above 40 changes nothing.
	           // The checks are separate ifs, but at most one matches, so their order does not
	           // matter. Example: step 15 sets "1000", and the next refresh sends "1.0".
	           progressChanged = progress;
	           if (progressChanged < 8)
	           {
	        	   textViewDistanceFilter.setText(""+ 500);
	        	   distancia = Integer.toString(500);
	           }
	           
				if (progressChanged == 8)
		           {
		        	   textViewDistanceFilter.setText(""+ 555);
		        	   distancia = Integer.toString(555);
		           }
				
				if (progressChanged == 9)
		           {
		        	   textViewDistanceFilter.setText(""+ 611);
		        	   distancia = Integer.toString(611);
		           }
				if (progressChanged == 10)
		           {
		        	   textViewDistanceFilter.setText(""+ 668);
		        	   distancia = Integer.toString(668);
		           }
				if (progressChanged == 11)
		           {
		        	   textViewDistanceFilter.setText(""+ 723);
		        	   distancia = Integer.toString(723);
		           }
				if (progressChanged == 12)
		           {
		        	   textViewDistanceFilter.setText(""+ 778);
		        	   distancia = Integer.toString(778);
		           }
				if (progressChanged == 13)
		           {
		        	   textViewDistanceFilter.setText(""+ 833);
		        	   distancia = Integer.toString(833);
		           }
				if (progressChanged == 14)
		           {
		        	   textViewDistanceFilter.setText(""+ 898);
		        	   distancia = Integer.toString(898);
		           }
				if (progressChanged == 15)
		           {
		        	   textViewDistanceFilter.setText(""+ 1000);
		        	   distancia = Integer.toString(1000);
		           }
				if (progressChanged == 16)
		           {
		        	   textViewDistanceFilter.setText(""+ 1142);
		        	   distancia = Integer.toString(1142);
		           }
				if (progressChanged == 17)
		           {
		        	   textViewDistanceFilter.setText(""+ 1284);
		        	   distancia = Integer.toString(1284);
		           }
				if (progressChanged == 18)
		           {
		        	   textViewDistanceFilter.setText(""+ 1326);
		        	   distancia = Integer.toString(1326);
		           }
				if (progressChanged == 19)
		           {
		        	   textViewDistanceFilter.setText(""+ 1426);
		        	   distancia = Integer.toString(1426);
		           }
				if (progressChanged == 20)
		           {
		        	   textViewDistanceFilter.setText(""+ 1568);
		        	   distancia = Integer.toString(1568);
		           }
				if (progressChanged == 21)
		           {
		        	   textViewDistanceFilter.setText(""+ 1710);
		        	   distancia = Integer.toString(1710);
		           }
				if (progressChanged == 22)
		           {
		        	   textViewDistanceFilter.setText(""+ 1851);
		        	   distancia = Integer.toString(1851);
		           }
				if (progressChanged == 23)
		           {
		        	   textViewDistanceFilter.setText(""+ 2000);
		        	   distancia = Integer.toString(2000);
		           }
				if (progressChanged == 24)
		           {
		        	   textViewDistanceFilter.setText(""+ 2214);
		        	   distancia = Integer.toString(2214);
		           }
				if (progressChanged == 25)
		           {
		        	   textViewDistanceFilter.setText(""+ 2642);
		        	   distancia = Integer.toString(2642);
		           }
				if (progressChanged == 26)
		           {
		        	   textViewDistanceFilter.setText(""+ 2856);
		        	   distancia = Integer.toString(2856);
		           }
				if (progressChanged == 27)
		           {
		        	   textViewDistanceFilter.setText(""+ 3070);
		        	   distancia = Integer.toString(3070);
		           }
				if (progressChanged == 28)
		           {
		        	   textViewDistanceFilter.setText(""+ 3284);
		        	   distancia = Integer.toString(3284);
		           }
				if (progressChanged == 29)
		           {
		        	   textViewDistanceFilter.setText(""+ 3498);
		        	   distancia = Integer.toString(3498);
		           }
				if (progressChanged == 30)
		           {
		        	   textViewDistanceFilter.setText(""+ 3712);
		        	   distancia = Integer.toString(3712);
		           }
				if (progressChanged == 31)
		           {
		        	   textViewDistanceFilter.setText(""+ 3926);
		        	   distancia = Integer.toString(3926);
		           }
				if (progressChanged == 32)
		           {
		        	   textViewDistanceFilter.setText(""+ 4140);
		        	   distancia = Integer.toString(4140);
		           }
				if (progressChanged == 33)
		           {
		        	   textViewDistanceFilter.setText(""+ 4354);
		        	   distancia = Integer.toString(4354);
		           }
				if (progressChanged == 34)
		           {
		        	   textViewDistanceFilter.setText(""+ 4568);
		        	   distancia = Integer.toString(4568);
		           }
				if (progressChanged == 35)
		           {
		        	   textViewDistanceFilter.setText(""+ 4782);
		        	   distancia = Integer.toString(4782);
		           }
				if (progressChanged == 36)
		           {
		        	   textViewDistanceFilter.setText(""+ 5000);
		        	   distancia = Integer.toString(5000);
		           }
				// Steps 37 to 39 give the same 5000 m as step 36, so the top of the bar acts as a
				// wide 5 km zone before the no-limit step.
				if (progressChanged >= 37 && progressChanged <40)
		           {
		    	   
					 textViewDistanceFilter.setText(""+ 5000);
		        	 distancia = Integer.toString(5000);
		        	 
		           }
				// Only the last step stores the no-limit value, which refresh sends as 2000.0 km.
				if (progressChanged == 40)
		           {
					 textViewDistanceFilter.setText("Sin limite");
		        	 distancia = Integer.toString(2000000);
		           }
	           
	           
	       }
	   }); 
		
		spinnerCities = (Spinner) mActivity.findViewById(R.id.sp_provincia);
		spinnerLocalities = (Spinner) mActivity.findViewById(R.id.sp_localidad);
		
		// Falls back to the constant default city when no name was saved. If the city adapter is
		// still null, setCity builds the spinner as well as storing the name.
		if (!savedCity.isEmpty() && savedCity != null) {
			 setCity(savedCity);
		 } else {
			 setCity(Constants.DEFAULT_CITY);
		 }
		
		// The locality spinner is built for selectedCityId, already taken from preferences above,
		// so the localities match the saved province.
		if (!savedLocality.isEmpty() && savedLocality != null) {
			setLocality(savedLocality);
		} else {
			setLocality(Constants.DEFAULT_VILLAGE);
		}
		
		
		// Builds the city spinner again from the current source; each call replaces adapterCities
		// and reselects selectedCity, falling back to the default.
		loadSpinnersWithPromotions();
		
		
		promocionesGridView = (GridView) mActivity.findViewById(R.id.serviciosgridview);
		
		// Starts with the no-connection message hidden; nothing in this class shows it again.
		TextView noInternetConexion = (TextView) mActivity.findViewById(R.id.nointernetconexion);
		noInternetConexion.setVisibility(View.GONE);
		
		refresh();
	}
	
	/**
	 * Fills the category grid. With a stale cache it posts the filters to categorias.php and
	 * builds rows from the reply; otherwise it computes the rows from ListaDatosGenerales. Either
	 * way, each row is a map with keys "id", "categoria", "imagen", "activado" and "apariciones",
	 * and a tap opens subcategories only when "apariciones" is above zero.
	 */
	public void refresh() 
	{
		if (!ListaDatosGenerales.actualizado) {	
		
			RequestParams params = new RequestParams();
	
			params.put("usuario", registeredUserEmail);
			// Converts metres to kilometres for the server. For example "1000" becomes "1.0" and
			// "500" becomes "0.5".
			params.put("distancia", String.valueOf(Float.parseFloat(distancia)/1000));
			// These fallback coordinates are sent until locationResult has stored a fix in
			// preferences.
			params.put("latitud", clicoSharedPrefs.getString("latitude", "39.47024"));
		    params.put("longitud", clicoSharedPrefs.getString("longitude", "-0.3768049"));
		    
		    // The flag is added only when set. onItemSelected sets it when the default locality
		    // entry is chosen.
		    if(clicoSharedPrefs.getBoolean("todos", false)) {
				params.put("todos", 1);
			}
		    
			// Sent as text; these are the ids onItemSelected last stored, or the restored or start
			// values.
			params.put("provincia", String.valueOf(selectedCityId));
			params.put("pueblo", String.valueOf(selectedLocalityId));
			
			Log.d("Promociones", "#####################################################");
			Log.d("Promociones", "params: " + params);
			Log.d("Promociones", "#####################################################");
			
			// The request is asynchronous. Everything below runs in its callbacks, after refresh
			// has returned.
			ClicoAPI.post("categorias.php", params, new JsonHttpResponseHandler() {
		    	
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					
					try {
						// A missing "categorias" key, or a missing field in any entry, throws
						// JSONException. The catch then drops the whole list, and the grid keeps
						// its previous adapter.
						final JSONArray categorias = response.getJSONArray("categorias");
						
						Log.d("Promociones", "categorias: " + categorias);
						
						ArrayList<HashMap<String, String>> listadoCategorias = new ArrayList<HashMap<String, String>>();
						
						// Converts each JSON entry into a string map so the adapter gets the same
						// row shape as the cached path produces.
						for (int i = 0; i < categorias.length(); i++) {
							
							JSONObject categoria = categorias.getJSONObject(i);
							
							HashMap<String, String> map = new HashMap<String, String>();	
							map.put("id", categoria.getString("id"));
							map.put("categoria", categoria.getString("categoria"));
							map.put("imagen", categoria.getString("imagen"));
							map.put("activado", categoria.getString("activado"));
							map.put("apariciones", categoria.getString("apariciones"));
							
							listadoCategorias.add(map);
							
						}
						
						if (PromocionesCategoriasFragmentGrid.this != null) {
							
							DradaNorPromocionesGridAdapter adapter =
									new DradaNorPromocionesGridAdapter(
											PromocionesCategoriasFragmentGrid.this,
											listadoCategorias);
							
							// Looks the grid up again by a different id than the one setup used.
							// If the current layout has no such view, the adapter and tap handler
							// are not set.
							promocionesGridView =  (GridView) mActivity.findViewById(R.id.promocionesgridview);
							
							if(promocionesGridView != null) {
								
								promocionesGridView.setAdapter(adapter);
								
								// Replaces any earlier tap handler, so only the handler set by the
								// latest refresh runs.
								promocionesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									 
						             @Override
						             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						                
						            	 if (promocionesGridView != null) {
						            		 
						            		 @SuppressWarnings("unchecked")
											 HashMap<String, String> o = (HashMap<String, String>) promocionesGridView.getItemAtPosition(position);
						            		 
						            		 // A row without "apariciones" counts as zero and
						            		 // shows the no-promotions toast. A non-numeric value
						            		 // makes parseInt throw.
						            		 int apariciones = 0;
						            		 if (o.get("apariciones")!=null) {
						            			 apariciones = Integer.parseInt(o.get("apariciones"));
						            		 }

						            		 // Opens subcategories for the tapped category,
						            		 // passing its id, its name and the current radius so
						            		 // the next screen filters the same way.
						            		 if (apariciones > 0) {
							            		 Intent myIntent = new Intent(mActivity, PromocionesSubcategoriasActivityList.class);
							            		 myIntent.putExtra("id", o.get("id"));
							            		 myIntent.putExtra("categoria", o.get("categoria"));
							            		 myIntent.putExtra("distancia", distancia);
							                     // Request code 799. onActivityResult reacts to
							                     // result codes, not request codes: 799 closes the
							                     // host and 646 carries back a new distance.
							                     startActivityForResult(myIntent, 799);
						            		 }
						            		 else
						            		 {
						            			 makeInfoToast(Constants.no_promotions);
						            		 }
						            		 
						            	 }
						            	 
						             }
						        });
								
							}
				            
				        } 
						
					} catch (JSONException e) {
						
						e.printStackTrace();
						// Hides the progress bar on a parse failure; the line after the catch
						// hides it again, so both outcomes end with it hidden.
						cimbaHomeProgressBar.setVisibility(View.GONE);
	
					}
					
					cimbaHomeProgressBar.setVisibility(View.GONE);
		       
				} 
				
				@Override
			    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					// Receives failures whose error body parsed as a JSON object; hides the
					// progress bar and shows the connection toast.
					Log.d("PromocionesCategoriasFragmentGrid", "Error: " + errorResponse);
					cimbaHomeProgressBar.setVisibility(View.GONE);
					showNetworkAlert();
				}

			    @Override
			    public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable) {
			        Log.d("PromocionesCategoriasFragmentGrid", "Error: " + errorString);
			        cimbaHomeProgressBar.setVisibility(View.GONE);
			        showNetworkAlert();
			    }
		
			});
		} else {
			
			// The cached path runs synchronously, so the bar is shown and hidden within this call.
			cimbaHomeProgressBar.setVisibility(View.VISIBLE);
			
			boolean todos = false;
			if (clicoSharedPrefs.getBoolean("todos", false)) {
				todos = true;
			}
			
			ArrayList<HashMap<String, String>> listadoCategorias = getArrayListFromListDatosGenerales(selectedCityId, selectedLocalityId, todos);
			
			if (this != null) {
			
				DradaNorPromocionesGridAdapter adapter =
						new DradaNorPromocionesGridAdapter(
								PromocionesCategoriasFragmentGrid.this,
								listadoCategorias);
				
				promocionesGridView =  (GridView) mActivity.findViewById(R.id.promocionesgridview);
				
				if(promocionesGridView != null) {
					
					promocionesGridView.setAdapter(adapter);
					
					promocionesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						 
			             @Override
			             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			                
			            	 if (promocionesGridView != null) {
			            		 
			            		 @SuppressWarnings("unchecked")
								 HashMap<String, String> o = (HashMap<String, String>) promocionesGridView.getItemAtPosition(position);
			            		 
			            		 int apariciones = 0;
			            		 if (o.get("apariciones")!=null) {
			            			 apariciones = Integer.parseInt(o.get("apariciones"));
			            		 }

			            		if (apariciones > 0) {
				            		 Intent myIntent = new Intent(mActivity, PromocionesSubcategoriasActivityList.class);
				            		 myIntent.putExtra("id", o.get("id"));
				            		 myIntent.putExtra("categoria", o.get("categoria"));
				            		 myIntent.putExtra("distancia", distancia);
				                     startActivityForResult(myIntent, 799);
			            		} else {
			            			 makeInfoToast(Constants.no_promotions);
			            		 }
			            		 
			            	 }
			            	 
			             }
			        });
					
				}
	            
	        }
			
			cimbaHomeProgressBar.setVisibility(View.GONE);
		}
		 
	} 
	
	private ArrayList<HashMap<String, String>> getArrayListFromListDatosGenerales(int idprovincia, int idpueblo, boolean todos) {
		
		ArrayList<HashMap<String, String>> listadoSubcategorias = new ArrayList<HashMap<String, String>>();
		
		if (ListaDatosGenerales.listaDatosGenerales != null && !ListaDatosGenerales.listaDatosGenerales.isEmpty()) {
			
			for (int idcat : Constants.listIdParentCategories) {
				
				int counter = 0;
				
				HashMap<String, String> map = new HashMap<String, String>();
				
				for (DatoGeneral datogen : ListaDatosGenerales.listaDatosGenerales) {
					
					if (idcat ==  datogen.getCategorias().getIdCategoriaPadre()) {
					
						// The check looks only at rows already added for earlier ids. Within one
						// id it passes for every match, and each match writes the same parent
						// fields again. A repeated id in the constant list gets a row holding only
						// "apariciones".
						if(!isCategoryInList(String.valueOf(datogen.getCategorias().getIdCategoriaPadre()), listadoSubcategorias)) {
							map.put("id", String.valueOf(datogen.getCategorias().getIdCategoriaPadre()));
				        	map.put("categoria", String.valueOf(datogen.getCategorias().getCategoriaPadre()));
				        	map.put("imagen", String.valueOf(datogen.getCategorias().getImagen()));
				        	map.put("activado", String.valueOf(datogen.getCategorias().getActivado()));
			        	}
						
						for (DatoPoblacion datopueb : datogen.getListaPoblaciones()) {
							
							if (todos && datopueb.getIdProvincia() == idprovincia) {
								counter += datopueb.getNumeroPromociones();
							} else {
								if (datopueb.getIdProvincia() == idprovincia && datopueb.getIdPoblacion() == idpueblo) {
									counter += datopueb.getNumeroPromociones();
								}
							}
						}
						
					}
					
				}
				
				// Stored as text because the row maps hold only strings; a category with no match
				// gets "0" and no other keys.
				map.put("apariciones", String.valueOf(counter));
				listadoSubcategorias.add(map);
				
			}
			
			return listadoSubcategorias;
			
		}
		
		return listadoSubcategorias;
		
	}
	
	/**
	 * Compares id strings ignoring case. Returns false for a null or empty list, and for rows
	 * without an "id" key.
	 */
	public boolean isCategoryInList(String idCatPadre, ArrayList<HashMap<String, String>> listadoSubcategorias) {
		
		boolean isinlist = false;
		
		if (listadoSubcategorias != null && !listadoSubcategorias.isEmpty()) {
			
			for (HashMap<String, String> map : listadoSubcategorias) {
				if (idCatPadre.equalsIgnoreCase(map.get("id"))) {
					isinlist = true;
					break;
				}
			}
		}
		
		return isinlist;
		
	}
	
	/**
	 * Result 799 from the subcategory screen closes the host through its back action. Result 646
	 * reads the "distancia" extra, moves the slider to it and runs setup again, which rebuilds the
	 * widgets and refreshes with the new radius.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		
		if(resultCode == 799)
			mActivity.onBackPressed();
		
		if(resultCode == 646)
		{
			String distance = data.getExtras().getString("distancia");
			// Must come before setup: setSliderWithDistance stores the new value in distancia, and
			// setup then maps that same value onto the slider and sends it.
			setSliderWithDistance(distance);
			setup();
		}
	}

	/**
	 * Stores the given metres as the current radius and moves the slider and label to the matching
	 * step, using the same table as setup. A value not in the table changes only distancia.
	 * Non-numeric text makes parseFloat throw.
	 */
	public void setSliderWithDistance(String dist)
	{
		float metros = Float.parseFloat(dist);
		distancia = dist;
		
		if (metros == 2000000) 
		{
			textViewDistanceFilter.setText("Sin limite");
			seekBarDistanceFilter.setProgress(40);
		}
		else if (metros == 500)
		{
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(0);
		}
		else if (metros == 555)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(8);
		}	
		else if (metros == 611)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(9);
		}	
		else if (metros == 668)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(10);
		}	
		else if (metros == 723)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(11);
		}	
		else if (metros == 778)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(12);
		}	
		else if (metros == 833)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(13);
		}	
		else if (metros == 898)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(14);
		}	
		
		else if (metros == 1000)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(15);
		}	
		else if (metros == 1142)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(16);
		}	
		else if (metros == 1284)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(17);
		}	
		else if (metros == 1326)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(18);
		}	
		
		else if (metros == 1426)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(19);
		}	
		else if (metros == 1568)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(20);
		}	
		else if (metros == 1710)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(21);
		}	
		else if (metros == 1851)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(22);
		}	
		
		else if (metros == 2000)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(23);
		}	
		else if (metros == 2214)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(24);
		}	
		else if (metros == 2642)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(25);
		}	
		else if (metros == 2856)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(26);
		}	
			
		else if (metros == 3070)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(27);
		}	
		else if (metros == 3284)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(28);
		}	
		else if (metros == 3498)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(29);
		}	
		else if (metros == 3712)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(30);
		}	
				
		else if (metros == 3926)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(31);
		}	
		else if (metros == 4140)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(32);
		}	
		else if (metros == 4354)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(33);
		}	
		else if (metros == 4568)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(34);
		}	
		else if (metros == 4782)
		{
					textViewDistanceFilter.setText(distancia);
					seekBarDistanceFilter.setProgress(35);
		}			
		
		else if (metros == 5000)
		{
			    textViewDistanceFilter.setText(distancia);
				seekBarDistanceFilter.setProgress(38);
    	}
	}
	
	/**
	 * Nothing to do: the last selected id stays in effect until another item is picked.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
		
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (query.length() < 3) {
			Toast.makeText(mActivity.getBaseContext(), "Introduce al menos 3 caracteres para realizar la búsqueda" + query, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mActivity.getBaseContext(), "Buscando... " + query, Toast.LENGTH_SHORT).show();
    		// Clears the text without submitting it again and drops focus before the search screen
    		// opens.
    		search.setQuery("", false);
    		search.clearFocus();
    		Intent myIntent = new Intent(mActivity, SearchActivityList.class);
    		myIntent.putExtra("query", query);
    		myIntent.putExtra("distancia", distancia);
    		myIntent.putExtra("latitud", clicoSharedPrefs.getString("latitude", "39.47024"));
    	    myIntent.putExtra("longitud", clicoSharedPrefs.getString("longitude", "-0.3768049"));
    	    myIntent.putExtra("promos", true);
    	    myIntent.putExtra("todos", clicoSharedPrefs.getBoolean("todos", false));
    	    myIntent.putExtra("city", selectedCityId);
    	    myIntent.putExtra("locality", selectedLocalityId);
            startActivity(myIntent);
        }
		return true;
	}

	/**
	 * Returning false leaves text changes to the SearchView's default handling; nothing is
	 * filtered while typing.
	 */
	@Override
	public boolean onQueryTextChange(String newText) {

		return false;
	}	

	/**
	 * Before the adapter exists, the name is kept in selectedCity and applied once loadSpinnersWithPromotions
	 * builds the adapter. Only the name is saved here, and the id is saved on selection.
	 */
	public void setCity(String city)
	{	
		selectedCity = city;
		
		if (adapterCities == null){
			 loadSpinnersWithPromotions();
		}
		else 
		{ int spinnerPosition  = adapterCities.getPosition(selectedCity);
		 // When the name is missing from the list, the constant default city is selected and saved
		 // in its place.
		 if(spinnerPosition!=-1)
		 	spinnerCities.setSelection(spinnerPosition);
		 else{
			selectedCity = Constants.DEFAULT_CITY;
			spinnerPosition  = adapterCities.getPosition(selectedCity);
			spinnerCities.setSelection(spinnerPosition);
		 }
		}
		
		// The name is written with commit, which saves synchronously, so a read right after sees
		// it.
		SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();	
		clicoEditor.putString("city", selectedCity);
		clicoEditor.commit();
	}
	
	/**
	 * Like setCity for the locality spinner: stores the name, fills the spinner when its adapter
	 * is null, otherwise selects the name or falls back to the default entry, then saves the
	 * result under "locality".
	 */
	public void setLocality(String locality)
	{
		
	
		selectedLocality = locality;
		
		if (adapterLocalities == null){
			loadLocalitiesSpinnerWithPromotions();
		}
		else 
		{ int spinnerPosition  = adapterLocalities.getPosition(selectedLocality);
		 if(spinnerPosition!=-1)
		 	spinnerLocalities.setSelection(spinnerPosition);
		 else{
			 selectedLocality = Constants.DEFAULT_VILLAGE;
			spinnerPosition  = adapterLocalities.getPosition(selectedLocality);
			spinnerLocalities.setSelection(spinnerPosition);
		 }
		}
		
		SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();	
		clicoEditor.putString("locality", selectedLocality);
		clicoEditor.commit();
	}
	
	
	/**
	 * Fills the province spinner from the server when the cache is stale, or otherwise from
	 * provinces in ListaDatosGenerales that have promotions. In both cases the names are sorted
	 * with their ids and the saved name is reselected, falling back to the constant default city.
	 */
	private void loadSpinnersWithPromotions() {
		
		if (!ListaDatosGenerales.actualizado) {
		
			CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
			// The reply arrives in gotArray after this method returns, so adapterCities stays null
			// until then.
			citiesAndLocalities.getCitiesWithPromotions(mActivity.getApplicationContext(), -1, -1, new CitiesAndLocalities.CitiesAndLocalitiesResult() {
				
				@Override
				public void gotArray(JSONArray array) {
					
					cities = new ArrayList<String>();
					citiesIds = new ArrayList<Integer>();
					
					// An entry that throws is logged and skipped; the remaining entries are still
					// read.
					for (int i = 0; i<array.length() ; i++) {
						
						JSONObject obj;
						
						try {
							
							obj = array.getJSONObject(i);
							
							cities.add(obj.getString("provincia"));
							citiesIds.add(obj.getInt("id"));
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					// Sorts names and ids together before the adapter takes the list, so each
					// name's spinner position still indexes its id in citiesIds.
					ordenarListasCities();
					
					adapterCities = new ArrayAdapter<String>(mActivity.getApplicationContext(), R.layout.white_spinner, cities);
					adapterCities.setDropDownViewResource(R.layout.spinner_item);
					spinnerCities.setAdapter(adapterCities);
					// Setting the selection reaches onItemSelected, which saves the id and
					// refreshes the grid.
					spinnerCities.setOnItemSelectedListener(PromocionesCategoriasFragmentGrid.this);
					int spinnerPosition  = adapterCities.getPosition(selectedCity);
					if(spinnerPosition!=-1)
						spinnerCities.setSelection(spinnerPosition);
					else{
						selectedCity = Constants.DEFAULT_CITY;
						spinnerPosition  = adapterCities.getPosition(selectedCity);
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
			
			// Cached path: province maps become parallel name and id lists; passing null starts
			// both lists empty.
			ArrayList<HashMap<String, String>> citylist = getCityListFromListDatosGenerales();
			
			cities = getListNames(null, citylist);
			citiesIds = getListIds(null, citylist);
			
			ordenarListasCities();
			
			adapterCities = new ArrayAdapter<String>(mActivity.getApplicationContext(), R.layout.white_spinner, cities);
			adapterCities.setDropDownViewResource(R.layout.spinner_item);
			spinnerCities.setAdapter(adapterCities);
			spinnerCities.setOnItemSelectedListener(PromocionesCategoriasFragmentGrid.this);
			int spinnerPosition  = adapterCities.getPosition(selectedCity);
			if(spinnerPosition!=-1)
				spinnerCities.setSelection(spinnerPosition);
			else{
				selectedCity = Constants.DEFAULT_CITY;
				spinnerPosition  = adapterCities.getPosition(selectedCity);
				spinnerCities.setSelection(spinnerPosition);
			}
		}
		
	}
	
	
	/**
	 * Fills the locality spinner for selectedCityId (remote path) or the saved "id_city" (cached
	 * path), always with the default entry first. The remote path also handles a locality that
	 * shares the saved city's name: its id becomes the default entry's id, and it is placed near
	 * the top. Example with three results A, C, X and saved city C: C goes in at index 1 giving A,
	 * C, X; sorting leaves that order; the default goes to index 0, giving default, A, C, X, with
	 * the default carrying C's id.
	 */
	private void loadLocalitiesSpinnerWithPromotions() {
		
		if (!ListaDatosGenerales.actualizado) {
		
			CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
			citiesAndLocalities.getLocalitiesWithPromotions(mActivity.getApplicationContext(), selectedCityId, -1, -1, new CitiesAndLocalities.CitiesAndLocalitiesResult() {
				
				@Override
				public void gotArray(JSONArray array) {
					
					localities = new ArrayList<String>();
					localitiesIds = new ArrayList<Integer>();
					localitiesLatitude = new ArrayList<String>();
					localitiesLongitude = new ArrayList<String>();
					
					// Compared with each locality name below; a match moves that locality to the
					// top and gives the default entry its id.
					String savedCity = clicoSharedPrefs.getString("city", "");
					
					int savedIdPueblo = 307;
					
					for (int i = 0; i<array.length(); i++) {
						
						JSONObject obj;
						
						try {
							
							obj = array.getJSONObject(i);
							
							String pueblo = obj.getString("pueblo");
							
							
							// Entries with an empty name are skipped in all four lists, which
							// keeps them aligned.
							if (!"".equals(pueblo))
							{
								if (pueblo.equalsIgnoreCase(savedCity)) {
									
									savedIdPueblo = Integer.parseInt(obj.getString("id"));
									
									// With more than ten results the matching locality goes in
									// twice: once near the top with fallback coordinates and once
									// in sorted order with its own.
									if (array.length()>10)
									{
										// Put at 1, or appended while the list is still empty.
										localities.add(Math.min(1, localities.size()), savedCity);
										localitiesIds.add(Math.min(1, localitiesIds.size()), Integer.parseInt(obj.getString("id")));
										localitiesLatitude.add(Math.min(1, localitiesLatitude.size()), "39.47024");
										localitiesLongitude.add(Math.min(1, localitiesLongitude.size()), "-0.3768049");
										
										localities.add(pueblo);
										localitiesIds.add(obj.getInt("id"));
										localitiesLatitude.add(obj.getString("latitud"));
										localitiesLongitude .add(obj.getString("longitud"));
		
										
									} else {
										
										// With ten results or fewer the name is added once with
										// fallback coordinates, at index 1 or at the end of an
										// empty list.
										if (localities.size() > 0) {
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
									}
									
								}
								else
								{
									localities.add(pueblo);
									localitiesIds.add(obj.getInt("id"));
									localitiesLatitude.add(obj.getString("latitud"));
									localitiesLongitude .add(obj.getString("longitud"));
									
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					// Sorting comes before the default entry is inserted, so the default always
					// ends up at index 0.
					ordenarListasLocalities();

						localities.add(0, Constants.DEFAULT_VILLAGE);
						// The default entry takes the id of the locality that matched the saved
						// city name, or 307 when none matched.
						localitiesIds.add(0,savedIdPueblo);
						localitiesLatitude.add(0, "39.47024");
						localitiesLongitude.add(0, "-0.3768049");

					
					// With more than ten entries, the saved city is repeated at position 1,
					// directly under the default entry, with the id of the locality of its name.
					// It is inserted after sorting, so the sort cannot move it.
					if (localities.size() > 10 && isInList(savedCity, localities)) {
							
							String geoCity = clicoSharedPrefs.getString("geo_city", "");
							String geoLocality = clicoSharedPrefs.getString("geo_locality", "");
							
							localities.add(1, savedCity);
							localitiesIds.add(1, savedIdPueblo);
							localitiesLatitude.add(1, geoCity);
							localitiesLongitude.add(1, geoLocality);
							
					}
					
					// The adapter is built only after all inserts, so spinner positions match the
					// indexes of the parallel lists.
					adapterLocalities = new ArrayAdapter<String>(mActivity.getApplicationContext(), R.layout.white_spinner, localities);
					adapterLocalities.setDropDownViewResource(R.layout.spinner_item);
					spinnerLocalities.setAdapter(adapterLocalities);
					spinnerLocalities.setOnItemSelectedListener(PromocionesCategoriasFragmentGrid.this);
					// Reselects the remembered locality by name; a name missing from the new list
					// is replaced by the default entry.
					int spinnerPosition  = adapterLocalities.getPosition(selectedLocality);
					if(spinnerPosition!=-1)
						spinnerLocalities.setSelection(spinnerPosition);
					else{
						selectedLocality = Constants.DEFAULT_VILLAGE;
						spinnerPosition  = adapterLocalities.getPosition(selectedLocality);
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
			// Reads the province id from preferences, which onItemSelected commits before calling
			// this, so it matches the spinner.
			int savedCityId = clicoSharedPrefs.getInt("id_city", -1);
			String savedCity = clicoSharedPrefs.getString("city", "");
			String geoCity = clicoSharedPrefs.getString("geo_city", "");
			String geoLocality = clicoSharedPrefs.getString("geo_locality", "");
			
			ArrayList<HashMap<String, String>> localitieslist = getLocalitiesListFromListDatosGenerales(savedCityId);
			
			localities = new ArrayList<String>();
			localitiesIds = new ArrayList<Integer>();
			localitiesLatitude = new ArrayList<String>();
			localitiesLongitude = new ArrayList<String>();
			
			// Each helper copies the fresh empty list and appends the map values, so all four
			// lists come out in the same order.
			localities = getListNames(localities, localitieslist);
			localitiesIds = getListIds(localitiesIds, localitieslist);
			localitiesLatitude = getListLatitudes(localitiesLatitude, localitieslist);
			localitiesLongitude = getListLongitudes(localitiesLongitude, localitieslist);
			
			ordenarListasLocalities();

			localities.add(0,Constants.DEFAULT_VILLAGE);
			// Here the default entry gets the fixed id 307; the remote path gives it the matching
			// locality's id.
			localitiesIds.add(0,307);
			localitiesLatitude.add(0,"39.47024");
			localitiesLongitude.add(0,"-0.3768049");
			
			if (localities.size() > 10 && isInList(savedCity, localities)) {
				
				// The id is inserted before the name, so indexOf still finds the existing entry
				// and its id is copied. With the order reversed, indexOf would return the new
				// index 1 and read the wrong id.
				localitiesIds.add(1, localitiesIds.get(localities.indexOf(savedCity)));
				localities.add(1, savedCity);
				localitiesLatitude.add(1, geoCity);
				localitiesLongitude.add(1, geoLocality);
			
			}
			
			adapterLocalities = new ArrayAdapter<String>(mActivity.getApplicationContext(), R.layout.white_spinner, localities);
			adapterLocalities.setDropDownViewResource(R.layout.spinner_item);
			spinnerLocalities.setAdapter(adapterLocalities);
			spinnerLocalities.setOnItemSelectedListener(PromocionesCategoriasFragmentGrid.this);
			int spinnerPosition  = adapterLocalities.getPosition(selectedLocality);
			if(spinnerPosition!=-1)
				spinnerLocalities.setSelection(spinnerPosition);
			else{
				selectedLocality = Constants.DEFAULT_VILLAGE;
				spinnerPosition  = adapterLocalities.getPosition(selectedLocality);
				spinnerLocalities.setSelection(spinnerPosition);
			}
		}
	}
	
	
	/**
	 * Exchange sort of the province names, ignoring case, that swaps the ids at the same indexes
	 * so pairs stay together. Example: names b, A with ids 2, 1 become A, b with ids 1, 2. Works
	 * on copies and then replaces the fields, so lists already handed to an adapter are not
	 * reordered. Lists of zero or one entry are left alone.
	 */
	private void ordenarListasCities() {
		if (this.cities != null && !this.cities.isEmpty() && this.cities.size() > 1) {
			
			ArrayList<String> ciudades = new ArrayList<String>();
			ciudades.addAll(this.cities);
			
			ArrayList<Integer> ciudadesIds = new ArrayList<Integer>();
			ciudadesIds.addAll(this.citiesIds);
			
			String ciudadaux;
			Integer iddaux;
	
			for (int i=0; i < ciudades.size()-1; i++) {
				for (int j=i+1; j < ciudades.size() ; j++) {
					if (ciudades.get(i).compareToIgnoreCase(ciudades.get(j)) > 0) {
						ciudadaux = ciudades.get(i);
						ciudades.set(i, ciudades.get(j));
						ciudades.set(j, ciudadaux);
						iddaux = ciudadesIds.get(i);
						ciudadesIds.set(i, ciudadesIds.get(j));
						ciudadesIds.set(j, iddaux);
					}
				}
			}
			
			this.cities = ciudades;
			this.citiesIds = ciudadesIds;
		}	
	}
	
	
	/**
	 * Same exchange sort for localities, moving the id, latitude and longitude of each entry
	 * together with its name so all four lists stay aligned.
	 */
	private void ordenarListasLocalities() {
		if (this.localities != null && !this.localities.isEmpty() && this.localities.size() > 1) {
			
			ArrayList<String> localidades = new ArrayList<String>();
			localidades.addAll(this.localities);
			
			ArrayList<Integer> localidadesIds = new ArrayList<Integer>();
			localidadesIds.addAll(this.localitiesIds);
			
			ArrayList<String> latitudes = new ArrayList<String>();
			latitudes.addAll(this.localitiesLatitude);
			
			ArrayList<String> longitudes = new ArrayList<String>();
			longitudes.addAll(this.localitiesLongitude);
			
			
			String ciudadaux;
			Integer iddaux;
			String latitudaux;
			String longitudaux;
	
			
			for (int i=0; i < localidades.size()-1; i++) {
				for (int j=i+1; j < localidades.size() ; j++) {
					if (localidades.get(i).compareToIgnoreCase(localidades.get(j)) > 0) {
						ciudadaux = localidades.get(i);
						localidades.set(i, localidades.get(j));
						localidades.set(j, ciudadaux);
						iddaux = localidadesIds.get(i);
						localidadesIds.set(i, localidadesIds.get(j));
						localidadesIds.set(j, iddaux);
						latitudaux = latitudes.get(i);
						latitudes.set(i, latitudes.get(j));
						latitudes.set(j, latitudaux);
						longitudaux = longitudes.get(i);
						longitudes.set(i, longitudes.get(j));
						longitudes.set(j, longitudaux);
					}
				}
			}
			
			this.localities = localidades;
			this.localitiesIds = localidadesIds;
			this.localitiesLatitude = latitudes;
			this.localitiesLongitude = longitudes;
		}	
	}
	
	
	/**
	 * Case-insensitive check of whether a name is present. It is false for a null or empty list,
	 * and for a null name.
	 */
	private boolean isInList(String ciudad, ArrayList<String> ciudades) {
		
		boolean esta = false;
		
		if (ciudades != null && !ciudades.isEmpty()) {
			
			for (String c : ciudades) {
				if (c.equalsIgnoreCase(ciudad)) {
					esta = true;
					break;
				}
			}
		}
		
		return esta;
		
	}
	
	
	/**
	 * Collects each province that has at least one locality with promotions, once per province id,
	 * in the order first seen, as maps with "nombre" and "id". An empty cache gives an empty list.
	 */
	private ArrayList<HashMap<String, String>> getCityListFromListDatosGenerales() {
		
		ArrayList<HashMap<String, String>> listadoProvincias = new ArrayList<HashMap<String,String>>();
		
		if (ListaDatosGenerales.listaDatosGenerales != null && !ListaDatosGenerales.listaDatosGenerales.isEmpty()) {
			
			for (DatoGeneral datogen : ListaDatosGenerales.listaDatosGenerales) {
				
				for (DatoPoblacion datopueb : datogen.getListaPoblaciones()) {
					
					if ((datopueb.getNumeroPromociones() > 0) && !isCityInList(datopueb.getIdProvincia(), listadoProvincias)) {
						
						HashMap<String, String> map = new HashMap<String, String>();
					     
			        	map.put("nombre", datopueb.getProvincia());
			        	map.put("id", String.valueOf(datopueb.getIdProvincia()));
			        	
						listadoProvincias.add(map);
						
					}
					
				}
			
			}
			
			return listadoProvincias;
			
		}
		
		return listadoProvincias;
		
	}
	
	
	/**
	 * Collects the localities of one province that have promotions, once per locality id, as maps
	 * with "nombre", "id", "latitud" and "longitud", in the order first seen.
	 */
	private ArrayList<HashMap<String, String>> getLocalitiesListFromListDatosGenerales(int idcity) {
		
		ArrayList<HashMap<String, String>> listadoPueblos = new ArrayList<HashMap<String,String>>();
		
		if (ListaDatosGenerales.listaDatosGenerales != null && !ListaDatosGenerales.listaDatosGenerales.isEmpty()) {
			
			for (DatoGeneral datogen : ListaDatosGenerales.listaDatosGenerales) {
				
				for (DatoPoblacion datopueb : datogen.getListaPoblaciones()) {
					
					if (datopueb.getIdProvincia() == idcity
								&& datopueb.getNumeroPromociones() > 0
								&& !isLocalityInList(datopueb.getIdPoblacion(), listadoPueblos)) {
						
						HashMap<String, String> map = new HashMap<String, String>();
					     
			        	map.put("nombre", datopueb.getPoblacion());
			        	map.put("id", String.valueOf(datopueb.getIdPoblacion()));
			        	map.put("latitud", String.valueOf(datopueb.getLatitud()));
			        	map.put("longitud", String.valueOf(datopueb.getLongitud()));
			        	
						listadoPueblos.add(map);
						
					}
					
				}
			
			}
			
			return listadoPueblos;
			
		}
		
		return listadoPueblos;
		
	}
	
	
	private boolean isCityInList(int idprovincia, ArrayList<HashMap<String, String>> listaprovincias) {
		
		boolean esta = false;
		
		if (listaprovincias != null && !listaprovincias.isEmpty()) {
			
			for (HashMap<String, String> nodo : listaprovincias) {
				// Linear scan that parses each stored id back to an int. A non-numeric id would
				// throw NumberFormatException.
				if ((Integer.parseInt(nodo.get("id"))) == idprovincia) {
					esta = true;
					break;
				}
			}
		}
		
		return esta;
		
	}
	
	
	private boolean isLocalityInList(int idlocality, ArrayList<HashMap<String, String>> listapueblos) {
		
		boolean esta = false;
		
		if (listapueblos != null && !listapueblos.isEmpty()) {
			
			for (HashMap<String, String> nodo : listapueblos) {
				if ((Integer.parseInt(nodo.get("id"))) == idlocality) {
					esta = true;
					break;
				}
			}
		}
		
		return esta;
		
	}
	
	
	/**
	 * Returns a new list: a copy of listaactual, with null treated as empty, followed by each
	 * map's "nombre". The caller's list is left unchanged.
	 */
	private ArrayList<String> getListNames(ArrayList<String> listaactual, ArrayList<HashMap<String, String>> lista) {
		
		ArrayList<String> listanombres = new ArrayList<String>();
		listanombres.addAll(listaactual != null ? listaactual : new ArrayList<String>());
		
		if (lista != null && !lista.isEmpty()) {
			
			for (HashMap<String, String> nodo : lista) {
				String nombre = new String(nodo.get("nombre"));
				listanombres.add(nombre);
			}
			
			return listanombres;
			
		} 
		
		return listanombres;
		
	}
	
	
	/**
	 * Parses each "id" as a decimal Integer; a non-numeric id throws NumberFormatException. The
	 * annotation silences the lint warning about new Integer.
	 */
	@SuppressLint("UseValueOf")
	private ArrayList<Integer> getListIds(ArrayList<Integer> listaactual, ArrayList<HashMap<String, String>> lista) {
		
		ArrayList<Integer> listaids = new ArrayList<Integer>();
		listaids.addAll(listaactual != null ? listaactual : new ArrayList<Integer>());
		
		if (lista != null && !lista.isEmpty()) {
			
			for (HashMap<String, String> nodo : lista) {
				Integer id = new Integer(nodo.get("id"));
				listaids.add(id);
			}
			
			return listaids;
			
		} 
		
		return listaids;
		
	}
	
	
	/**
	 * listaactual must be non-null here, unlike getListNames; the cached locality path passes a
	 * fresh empty list.
	 */
	private ArrayList<String> getListLatitudes(ArrayList<String> listaactual, ArrayList<HashMap<String, String>> lista) {
		
		ArrayList<String> listalatitudes = new ArrayList<String>();
		listalatitudes.addAll(listaactual);
		
		if (lista != null && !lista.isEmpty()) {
			
			for (HashMap<String, String> nodo : lista) {
				String nombre = new String(nodo.get("latitud"));
				listalatitudes.add(nombre);
			}
			
			return listalatitudes;
			
		} 
		
		return listalatitudes;
		
	}
	
	
	/**
	 * Same as getListLatitudes, reading "longitud"; the list must also be non-null.
	 */
	private ArrayList<String> getListLongitudes(ArrayList<String> listaactual, ArrayList<HashMap<String, String>> lista) {
		
		ArrayList<String> listalongitudes = new ArrayList<String>();
		listalongitudes.addAll(listaactual);
		
		if (lista != null && !lista.isEmpty()) {
			
			for (HashMap<String, String> nodo : lista) {
				String nombre = new String(nodo.get("longitud"));
				listalongitudes.add(nombre);
			}
			
			return listalongitudes;
			
		} 
		
		return listalongitudes;
		
	}
	
	
	/**
	 * Fills the province spinner from the full city list returned by getCities, unsorted and
	 * without the promotion filter, then reselects the current name or the default.
	 */
	private void loadSpinners() {
		
		CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
		citiesAndLocalities.getCities(mActivity.getApplicationContext(), new CitiesAndLocalities.CitiesAndLocalitiesResult() {

			@Override
			public void gotArray(JSONArray array) {
				cities = new ArrayList<String>();
				citiesIds = new ArrayList<Integer>();
				for (int i = 0; i<array.length() ; i++) {
					JSONObject obj;
					try {
						obj = array.getJSONObject(i);
						
						cities.add(obj.getString("provincia"));
						citiesIds.add(obj.getInt("id"));
						
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				
				adapterCities = new ArrayAdapter<String>(mActivity.getApplicationContext(), R.layout.white_spinner, cities);
				adapterCities.setDropDownViewResource(R.layout.spinner_item);
				spinnerCities.setAdapter(adapterCities);
				spinnerCities.setOnItemSelectedListener(PromocionesCategoriasFragmentGrid.this);
				int spinnerPosition  = adapterCities.getPosition(selectedCity);
				if(spinnerPosition!=-1)
				 	spinnerCities.setSelection(spinnerPosition);
				else{
					selectedCity = Constants.DEFAULT_CITY;
					spinnerPosition  = adapterCities.getPosition(selectedCity);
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
	 * Fills the locality spinner for selectedCityId from getLocalitiesOfCity: the default entry
	 * with id 307 first, then every non-empty locality in server order, unsorted.
	 */
	private void loadLocalitiesSpinner()
	{
		
		CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
		citiesAndLocalities.getLocalitiesOfCity(mActivity.getApplicationContext(), selectedCityId, new CitiesAndLocalities.CitiesAndLocalitiesResult() {

			@Override
			public void gotArray(JSONArray array) {
				localities = new ArrayList<String>();
				localitiesIds = new ArrayList<Integer>();
				localitiesLatitude = new ArrayList<String>();
				localitiesLongitude = new ArrayList<String>();
				
				localities.add(Constants.DEFAULT_VILLAGE);
				localitiesIds.add(307);
				localitiesLatitude.add("39.47024");
				localitiesLongitude.add("-0.3768049");
				
				
				
				for (int i = 0; i<array.length() ; i++) {
					
					
					JSONObject obj;
					try {
						obj = array.getJSONObject(i);
						String pueblo = obj.getString("pueblo");
						
								if (!"".equals(pueblo))
								{
									localities.add(pueblo);
									localitiesIds.add(obj.getInt("id"));
									localitiesLatitude.add(obj.getString("latitud"));
									localitiesLongitude .add(obj.getString("longitud"));
									
								}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				
				adapterLocalities = new ArrayAdapter<String>(mActivity.getApplicationContext(), R.layout.white_spinner, localities);
				adapterLocalities.setDropDownViewResource(R.layout.spinner_item);
				spinnerLocalities.setAdapter(adapterLocalities);
				spinnerLocalities.setOnItemSelectedListener(PromocionesCategoriasFragmentGrid.this);
				int spinnerPosition  = adapterLocalities.getPosition(selectedLocality);
				if(spinnerPosition!=-1)
				 	spinnerLocalities.setSelection(spinnerPosition);
				else{
					selectedLocality = Constants.DEFAULT_VILLAGE;
					spinnerPosition  = adapterLocalities.getPosition(selectedLocality);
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
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Tells the two spinners apart by view id, since both share this listener.
		switch (parent.getId()) {
	        case R.id.sp_provincia:
	        	
				selectedCity = spinnerCities.getSelectedItem().toString();
				int oldCityId = selectedCityId;
				// Maps the chosen name back to its id through the parallel lists; with duplicate
				// names the first one's id is used.
				selectedCityId = citiesIds.get(cities.indexOf(selectedCity));
				
				SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();	
				clicoEditor.putString("city", selectedCity);
				clicoEditor.putInt("id_city", selectedCityId);
				clicoEditor.commit();
				
				// Localities are reloaded only when the province really changed, so reselecting
				// the same province keeps the locality list and its selection.
				if (oldCityId != selectedCityId) {
					loadLocalitiesSpinnerWithPromotions();
				}
				
				// Runs at once with the locality id still held; a remote locality reload finishes
				// later, in its own callback.
				refresh();
	        	
	            break;
	        
	        case R.id.sp_localidad:
	        	selectedLocality = spinnerLocalities.getSelectedItem().toString();
				selectedLocalityId = localitiesIds.get(localities.indexOf(selectedLocality));
				
				SharedPreferences.Editor editor = clicoSharedPrefs.edit();
				editor.putString("locality", selectedLocality);
				editor.putInt("id_locality", selectedLocalityId);
				
				if (selectedLocality.equals(Constants.DEFAULT_VILLAGE)) {
					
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
	 * Shows the server-connection message in the custom toast layout. The previous toast is
	 * cancelled first, so repeated failures replace the message instead of queueing it.
	 */
	private void showNetworkAlert() {
		LayoutInflater inflater = mActivity.getLayoutInflater();
	    View layout1 = inflater.inflate(R.layout.custom_toast,
	                                   (ViewGroup) mActivity.findViewById(R.id.toast_layout));
	    
	    TextView vt = (TextView) layout1.findViewById(R.id.toast_text_1);
	    vt.setText(Constants.no_conexion_servidor);
	    
	    // Set a new Toast
	    if(toast != null) toast.cancel();
	    toast = new Toast(mActivity);

	    toast.setGravity(Gravity.CENTER, 0, 0);
	    toast.setDuration(Toast.LENGTH_SHORT);
	    toast.setView(layout1);
	    toast.show();
	}
	
	private void makeInfoToast(String message) {
		LayoutInflater inflater = mActivity.getLayoutInflater();
	    View layout1 = inflater.inflate(R.layout.custom_toast,
	                                   (ViewGroup) mActivity.findViewById(R.id.toast_layout));
	    
	    TextView vt = (TextView) layout1.findViewById(R.id.toast_text_1);
	    vt.setText(message);
	    
	    // This toast is local and not stored, so unlike showNetworkAlert it is never cancelled by
	    // a later message.
	    Toast toast = new Toast(mActivity.getBaseContext());
	    toast.setGravity(Gravity.CENTER,0,0);
	    toast.setDuration(Toast.LENGTH_SHORT);
	    toast.setView(layout1);
	    toast.show();
	}
	
	/**
	 * On API 19 and later, reads the location mode; when the setting is missing, the mode stays 0,
	 * which equals LOCATION_MODE_OFF, and the method returns false. Older versions read the
	 * allowed-providers string and treat null or empty as disabled.
	 */
	@SuppressLint("InlinedApi")
	public static boolean isLocationEnabled(Context context) {
		
	    int locationMode = 0;
	    boolean isEnabled = false;
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	    	
	        try {
	        	
	        	locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
	        	
	        } catch (Settings.SettingNotFoundException e) {
	        	
	            e.printStackTrace();
	            
	        }
	        
	        isEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
	        
	    }else {
	    	
	        String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	        isEnabled = !TextUtils.isEmpty(locationProviders);
	        
	    }

	    return isEnabled;
	}
	
	
	/**
	 * Asks the user to turn on location. Accepting opens the system settings screen with request
	 * code 0, a result onActivityResult takes no action on.
	 */
	public void showGeolocationAlert() {
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

	    builder.setMessage("Por favor activa el servicio de ubicación para acceder a todas las funcionalidades de CliCo").setTitle("");

	    builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	    	
			@Override
			public void onClick(DialogInterface dialog, int id) {
				startActivityForResult(new Intent(Settings.ACTION_SETTINGS),0);
			}
			
		});

	    AlertDialog dialog = builder.create();
	    dialog.show();
	}
	
	
	 /**
	  * Copies each fix into preferences as text. refresh and the search intent read "latitude" and
	  * "longitude" from there, with fixed fallbacks until a fix arrives.
	  */
	 public GoogleLocation.LocationResult locationResult = new GoogleLocation.LocationResult() {
		 
	        @Override
	        public void gotLocation(Location location) {
	        	
	            Log.d("PromocionesCategoriasFragmentGrid", "Got location: " + location);
	        
	            currentLocation = location;
	            
	            SharedPreferences.Editor editor = clicoSharedPrefs.edit();
	            
	            editor.putString("latitude", String.valueOf(currentLocation.getLatitude()));
	            editor.putString("longitude", String.valueOf(currentLocation.getLongitude()));
	            
	            // Written with commit, so the coordinates are saved before the next request reads
	            // them.
	            editor.commit();
	            
	        }
	        
	        @Override
		   	public void onError(String errorString) {
	        	Log.d("PromocionesCategoriasFragmentGrid", "Geolocation error: " + errorString);
	        }
	        
	   };
	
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
		
		Bundle bundle = new Bundle();
		onSaveInstanceState(bundle);
		
	}
	
	/**
	 * Every start asks for a fresh fix when location is on, or shows the settings dialog when it
	 * is off; each call creates a new location helper.
	 */
	@Override
	public void onStart() {
		
		super.onStart();
		
		if (isLocationEnabled(mActivity)) {
		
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
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		
		 // The only place mActivity is set; setup and every callback rely on it.
		 mActivity = activity;
		
	}
	
	
}
