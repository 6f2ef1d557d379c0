/*
 * Drives the home screen: two spinners let the user pick a province and then a locality, and each
 * choice is saved in the "clicoSharedPrefs" preferences. CitiesAndLocalities fills both spinners
 * through asynchronous callbacks. The loaders select whatever selectedCity or selectedLocality
 * holds when the data arrives, so a value set before loading finishes still takes effect. onAttach
 * keeps the host activity. onActivityCreated wires the two round buttons, starts the loads, and
 * restores the saved place, or else falls back to a geocoded GPS province or the defaults. onStart
 * asks GoogleLocation for a fix and saves its coordinates, or prompts the user to enable location.
 */
package com.dradanor.cityserviceandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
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
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dradanor.constants.Constants;
import com.dradanor.geolocation.CitiesAndLocalities;
import com.dradanor.geolocation.GoogleLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InicioFragmentView extends Fragment implements AdapterView.OnItemSelectedListener{
 
	 public static final String IMAGE_RESOURCE_ID = "iconResourceID";
	 public static final String ITEM_NAME = "itemName";
	 
	 private ImageView Button_Redondo_Promociones;
	 private ImageView Button_Redondo_Servicio;
	 private Spinner spinnerCities;
	 private Spinner spinnerLocalities;
	 private ArrayList<String> cities;
	 private ArrayList<Integer> citiesIds;
	 private ArrayList<String> localities;
	 private ArrayList<Integer> localitiesIds;
	 private ArrayAdapter<String> adapterCities;
	 private ArrayAdapter<String> adapterLocalities;
	 private String selectedLocality = "";
	 private String selectedCity = "";
	 /**
	  * These are the ids in effect before any spinner selection. loadLocalitiesSpinner requests
	  * the localities of selectedCityId, which onActivityCreated takes from the saved id_city.
	  */
	 private int selectedCityId = 1;
	 /**
	  * Starts at 307, the same id that loadLocalitiesSpinner gives to its two fixed entries;
	  * onItemSelected replaces it with the id of the chosen row.
	  */
	 private int selectedLocalityId = 307;
	 
	 private Activity mActivity;
	 
	 private GoogleLocation googleLocation;
	 private Location currentLocation;
	 
	 private SharedPreferences clicoSharedPrefs;
	 
	 private Toast toast;
	 
	 /**
	  * Receives GoogleLocation results started in onStart; clicoSharedPrefs is already open by
	  * then because onActivityCreated runs before onStart.
	  */
	 public GoogleLocation.LocationResult locationResult = new GoogleLocation.LocationResult(){
	        @Override
	        public void gotLocation(Location location){
	            Log.d("MainActivity", "Got location: " + location);
	            currentLocation = location;
	            
	            SharedPreferences.Editor editor = clicoSharedPrefs.edit();
		        // Latitude and longitude are stored as strings, so readers must parse them back
		        // into numbers.
		        editor.putString("latitude", String.valueOf(currentLocation.getLatitude()));
		        editor.putString("longitude", String.valueOf(currentLocation.getLongitude()));
		        editor.commit();
	        }
	        @Override
	        public void onError(String errorString) {
	        	Log.d("MainActivity", "Geolocation error: " + errorString);
	        	
	        	// Shows a dialog whose only button dismisses it; the cached location and
	        	// preferences stay unchanged.
	        	AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	        	builder.setMessage("No hemos podido determinar tu ubicación. Su posición actual impide el cálculo de ubicación o no tiene activadas las opciones de geolocalización.")
	        	       .setTitle("");
	        	builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int id) {
	        	       // User clicked OK button
	        		}
	        	});
	        	AlertDialog alertDialog = builder.create();
	        	alertDialog.show();
	        }
	 };
	 
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	 }
	 
	 @Override
	 public void onViewCreated(final View view, Bundle savedInstanceState) {

		 super.onViewCreated(view, savedInstanceState);
	 }
	 
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	 Bundle savedInstanceState) {
		 View view = inflater.inflate(R.layout.fragment_layout_inicio, container,
		 false);

		 return view;
	 }
	 
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState) {
		 super.onActivityCreated(savedInstanceState);

		 
		 //EVENTOS BOTONES
		 Button_Redondo_Promociones =  (ImageView)mActivity.findViewById(R.id.button_redondo_promociones);
		 // Both buttons are looked up in the activity's hierarchy, not in this fragment's view,
		 // and the click casts require the host to be MainActivity.
		 Button_Redondo_Promociones.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 	((MainActivity)mActivity).eligePromociones();
				}
			});
		 
		 Button_Redondo_Servicio =  (ImageView)mActivity.findViewById(R.id.button_redondo_servicios);
		 Button_Redondo_Servicio.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 	((MainActivity)mActivity).eligeServicios();
				}
			});
		 
		 spinnerCities = (Spinner) mActivity.findViewById(R.id.sp_provincia);
		 spinnerLocalities = (Spinner) mActivity.findViewById(R.id.sp_localidad);
		 // Loading is asynchronous, so the adapters are still null for the setCity and setLocality
		 // calls below; those calls record the value and start their own loads, and whichever
		 // callback runs later applies the selection.
		 loadSpinners();
		 
		 // Obtenemos la última localización conocida
		 LocationManager mlocManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
		 // This local shadows the field of the same name and only chooses a fallback province
		 // here; it is null if GPS has never had a fix.
		 Location currentLocation = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		 
		 // Preferences must be opened before setCity and setLocality, because both commit to them
		 // immediately.
		 clicoSharedPrefs = mActivity.getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
		 String savedCity = clicoSharedPrefs.getString("city", "");
		 String savedLocality = clicoSharedPrefs.getString("locality", "");
		 // Keeps the initial 1 when no id_city was ever saved; setLocality's load below requests
		 // that city's localities.
		 selectedCityId = clicoSharedPrefs.getInt("id_city", selectedCityId);
		 
		 // With no saved province, the last GPS fix is geocoded; a name found in Constants.cities
		 // is used and announced, and anything else (no fix, no match, null name) falls back to
		 // the default city and village.
		 if(savedCity == null || savedCity.isEmpty()){
			 if(currentLocation != null) {
				 String city = getCityGPS(currentLocation);
				 if(isCityInClicoSystem(city)) {
					 setCity(city);
					 setLocality(Constants.DEFAULT_VILLAGE);
					 makeInfoToast(city);
				 }
				 else {
					 setCity(Constants.DEFAULT_CITY);
					 setLocality(Constants.DEFAULT_VILLAGE);
				 }
			 }
			 else {
				 setCity(Constants.DEFAULT_CITY);
				 setLocality(Constants.DEFAULT_VILLAGE);
			 }	 
		 }
		 else {
			 setCity(savedCity);
			 if(savedLocality.isEmpty() || savedLocality == null) {
				 setLocality(Constants.DEFAULT_VILLAGE);
			 }
			 else {
				 setLocality(savedLocality);
			 }
		 }
	 }
	 
	 /**
	  * Formats Constants.user_city_default with the detected province and shows it in a custom
	  * centered toast.
	  */
	 private void makeInfoToast(String city) {
		 LayoutInflater inflater = getActivity().getLayoutInflater(); 
		 View layout1 = inflater.inflate(R.layout.custom_info_toast, 
				 (ViewGroup)getActivity().findViewById(R.id.toast_info_layout));
		 TextView vt=(TextView)layout1.findViewById(R.id.toast_text_1);
		 String mensaje = String.format(Constants.user_city_default, city);
		 vt.setText(mensaje);
		 Toast toast = new Toast(getActivity().getBaseContext()); 
		 toast.setGravity(Gravity.CENTER, 0, 0);
		 toast.setDuration(Toast.LENGTH_SHORT);
		 toast.setView(layout1);
		 toast.show();
	}
	 
	 /**
	  * Persists "city" as given even when the name is not in the list; setSelection only happens
	  * if the adapter already exists and knows the name, and the city id is updated only by
	  * onItemSelected.
	  */
	 public void setCity(String city) {
		 selectedCity = city;
		 if(adapterCities == null) {
			 loadSpinners();
		 }
		 else {
			 // getPosition returns -1 for an unknown name, and the spinner is then left where it
			 // was.
			 int spinnerPosition = adapterCities.getPosition(selectedCity);
			 if(spinnerPosition != -1) spinnerCities.setSelection(spinnerPosition);
		 }
		 
		 SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
		 clicoEditor.putString("city", selectedCity);
		 clicoEditor.commit();
	 }
	 
	 /**
	  * Same pattern as setCity, for the locality spinner and the "locality" key.
	  */
	 public void setLocality(String locality) {
		 selectedLocality = locality;
		 if(adapterLocalities == null) {
			 loadLocalitiesSpinner();
		 }
		 else {
			 int spinnerPosition = adapterLocalities.getPosition(selectedLocality);
			 if(spinnerPosition != -1) spinnerLocalities.setSelection(spinnerPosition);
		 }
		 
		 SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
		 clicoEditor.putString("locality", selectedLocality);
		 clicoEditor.commit();
	 }
	 
	 /**
	  * Builds cities and citiesIds from the "provincia" and "id" fields of each returned object;
	  * onItemSelected reads the id at the same index as the chosen name.
	  */
	 private void loadSpinners() {
		 // Cargamos los spinners con provincias
		 CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
		 citiesAndLocalities.getCities(mActivity, new CitiesAndLocalities.CitiesAndLocalitiesResult () {
	            @Override
	            public void gotArray(JSONArray array){
	            	// Skips the update when mActivity is null.
	            	if(mActivity != null) {
		            	cities = new ArrayList<String>();
		           		citiesIds = new ArrayList<Integer>();
		            	for (int i = 0; i < array.length(); i++) {
		            		try {
		            			JSONObject obj = array.getJSONObject(i);
		            			cities.add(obj.getString("provincia"));
		            			citiesIds.add(obj.getInt("id"));
							} catch (JSONException e) {
								// A malformed entry is logged and the loop continues with the next
								// one.
								e.printStackTrace();
							}
		            	}
		            	
		            	// Creating adapter for the spinner
		            	adapterCities = new ArrayAdapter<String>(mActivity, R.layout.white_spinner, cities);
		            		
		            	// Drop down layout style - list view with items
		            	adapterCities.setDropDownViewResource(R.layout.spinner_item);
		            	//SPINNER PARA LAS PROVINCIAS
		            	spinnerCities.setAdapter(adapterCities);
		            	// Attaching the listener before setSelection lets that selection reach
		            	// onItemSelected, which sets selectedCityId and may reload localities.
		            	spinnerCities.setOnItemSelectedListener(InicioFragmentView.this);
		            	
		            	// If selectedCity is still "" or an unknown name, getPosition gives -1 and
		            	// the spinner falls back to Constants.DEFAULT_CITY.
		            	int spinnerPosition = adapterCities.getPosition(selectedCity);
		            	if(spinnerPosition != -1) spinnerCities.setSelection(spinnerPosition);
		            	else {
		            		selectedCity = Constants.DEFAULT_CITY;
		            		spinnerPosition = adapterCities.getPosition(selectedCity);
		            		spinnerCities.setSelection(spinnerPosition);
		            	}
	            	}
	            }
	            
	 			@Override
	 			public void onError(String errorString) {
	 				Log.d("Inicio", "Error: " + errorString);
	 				// Both loaders report failures through the same toast.
	 				showNetworkAlert();
	 			}        
	        });
	 }
	 
	 private void loadLocalitiesSpinner() {
		// Cargamos los spinners con localidades
		 CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
		 // Requests the localities of selectedCityId as it is at the moment of the call.
		 citiesAndLocalities.getLocalitiesOfCity(mActivity, selectedCityId, new CitiesAndLocalities.CitiesAndLocalitiesResult () {
	            @Override
	            public void gotArray(JSONArray array){
	            	if(mActivity != null) {
		            	localities = new ArrayList<String>();
		            	localitiesIds = new ArrayList<Integer>();
		            	// Positions 0 and 1 are always the default village and default city, both
		            	// mapped to id 307, ahead of the server rows.
		            	localities.add(Constants.DEFAULT_VILLAGE);
		            	localitiesIds.add(307);
		            	localities.add(Constants.DEFAULT_CITY);
		            	localitiesIds.add(307);
		            	for (int i = 0; i < array.length(); i++) {
		            		try {
		            			JSONObject obj = array.getJSONObject(i);
		            			String pueblo = obj.getString("pueblo");
							    // Rows with an empty "pueblo" are skipped, and the id is added
							    // only together with a name.
							    if (! "".equals(pueblo)) {
								    localities.add(pueblo);
							        localitiesIds.add(obj.getInt("id"));
							    }
		            		} catch (JSONException e) {
								e.printStackTrace();
							}
		            	}
		            	
		            	// Creating adapter for the spinner
		            	adapterLocalities = new ArrayAdapter<String>(mActivity, R.layout.white_spinner, localities);
		            		
		            	// Drop down layout style - list view with items
		            	adapterLocalities.setDropDownViewResource(R.layout.spinner_item);
		            	//SPINNER PARA LAS LOCALIDADES
		            	spinnerLocalities.setAdapter(adapterLocalities);
		            	spinnerLocalities.setOnItemSelectedListener(InicioFragmentView.this);
		            	
		            	int spinnerPosition = adapterLocalities.getPosition(selectedLocality);
		            	if(spinnerPosition != -1) spinnerLocalities.setSelection(spinnerPosition);
		            	else {
		            		// Falls back to DEFAULT_VILLAGE, which is always at position 0.
		            		selectedLocality = Constants.DEFAULT_VILLAGE;
		            		spinnerPosition = adapterLocalities.getPosition(selectedLocality);
			            	spinnerLocalities.setSelection(spinnerPosition);
		            	}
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
		// Both spinners share this listener, so the parent's view id tells them apart.
		switch (parent.getId()) {
		 case R.id.sp_provincia:
			 selectedCity = spinnerCities.getSelectedItem().toString();
			
			 int oldCityId = selectedCityId;
			 // Maps the name back to its id by index: picking the third province gives indexOf 2,
			 // then citiesIds.get(2); with duplicate names the first match wins.
			 selectedCityId = citiesIds.get(cities.indexOf(selectedCity));
			 // Localities are fetched again only when the province id actually changes, so
			 // re-selecting the same province, as happens during loading, does not repeat the
			 // request.
			 if(oldCityId != selectedCityId) loadLocalitiesSpinner();
			 
			 SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
			 clicoEditor.putString("city", selectedCity);
			 clicoEditor.putInt("id_city", selectedCityId);
			 clicoEditor.commit();
			 break;
		 case R.id.sp_localidad:
			 selectedLocality = spinnerLocalities.getSelectedItem().toString();
			 selectedLocalityId = localitiesIds.get(localities.indexOf(selectedLocality));
			 SharedPreferences.Editor editor = clicoSharedPrefs.edit();
			 editor.putString("locality",  selectedLocality);
			 editor.putInt("id_locality", selectedLocalityId);
			 if(selectedLocality.equals(Constants.DEFAULT_VILLAGE)) editor.putBoolean("todos", true);
			 else editor.putBoolean("todos", false);
			 editor.commit();
			 break;
		 }
	 } 
	 
	 private void showNetworkAlert() {
	  	// Inflate the Layout Using Layout Inflator
		LayoutInflater inflater = mActivity.getLayoutInflater(); 
	    View layout1 = inflater.inflate(R.layout.custom_toast, 
	    		(ViewGroup)mActivity.findViewById(R.id.toast_layout));
		TextView vt=(TextView)layout1.findViewById(R.id.toast_text_1);
		vt.setText(Constants.no_conexion_servidor);
		
		// Cancels the previous toast so that repeated failures from both loaders replace it
		// instead of queuing.
		if(toast != null) toast.cancel();
		toast = new Toast(mActivity); 
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout1);
		toast.show(); 
	}
	 
	 public void showGeolocationAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	    builder.setMessage("Por favor activa el servicio de ubicación para acceder a todas las funcionalidades de CliCo")
	    	   .setTitle("");
	    builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	           // User clicked OK button
	    		startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
	    	}
	    });
	    AlertDialog alertDialog = builder.create();
	    alertDialog.show();
	}
	 
	@SuppressLint("InlinedApi")
	public static boolean isLocationEnabled(Context context) {
	  	    int locationMode = Settings.Secure.LOCATION_MODE_OFF;
	  	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	  	        try {
	  	        	locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
	  	        } catch (Settings.SettingNotFoundException e) {
	  	            e.printStackTrace();
	  	        }
	  	       return locationMode != Settings.Secure.LOCATION_MODE_OFF;
	  	    }else{
	  	        String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
	  	        return !TextUtils.isEmpty(locationProviders);
	  	    }
	 }
	 
	 @Override
	 public void onNothingSelected(AdapterView<?> parent) {
		
	 }

	 // Muestra el alert si no hay geolocalización
	 @Override
	 public void onStart() {
	 super.onStart();
	 if(isLocationEnabled(mActivity)) {
		 	googleLocation = new GoogleLocation();
		 	googleLocation.getLocation(mActivity, locationResult);
	 }
	 else {
		 showGeolocationAlert(); 
	 }
	}
	 
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // mActivity must be set here, before onActivityCreated and the loaders use it.
	    mActivity = activity;
	}
	
	/**
	 * Uses the sub-admin area of the first geocoder result as the province; with no result or an
	 * IOException the default city is returned, and a result without that field yields null.
	 */
	public String getCityGPS(Location location) {
		String city = Constants.DEFAULT_CITY;
		Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
		List<Address> addresses;
		try {
			addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses.size() > 0) {
				 city = addresses.get(0).getSubAdminArea();
				 System.out.println(addresses.get(0).getSubAdminArea());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return city;
	}
	
	/**
	 * Compares case-insensitively against every entry of Constants.cities; a null city matches
	 * nothing, because equalsIgnoreCase(null) is false.
	 */
	public boolean isCityInClicoSystem(String city){
	    boolean isInSystem = false;
	    for (String city_aux : Constants.cities){
	        if (city_aux.equalsIgnoreCase(city)){
	            isInSystem = true;
	            break;
	        }
	    }
	    return isInSystem;
	}
}
