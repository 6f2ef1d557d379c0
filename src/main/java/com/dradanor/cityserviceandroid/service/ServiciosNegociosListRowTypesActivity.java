/*
 * Shows the businesses of one subcategory as a list, filtered by province, town and distance.
 * onCreate reads the saved choices from the "clicoSharedPrefs" preferences into the selected*
 * fields and builds the search box, progress bar, distance slider and two spinners. The spinners
 * are filled either by a server request or from the ListaDatosGenerales static cache, depending on
 * its actualizado flag. onItemSelected saves each spinner choice to the preferences and calls
 * refresh, which posts every filter to detalle_negocios.php and rebuilds the ListView. onStart
 * asks for a GPS fix, and that fix is saved as the latitude and longitude that refresh and the
 * search read.
 */
package com.dradanor.cityserviceandroid.service;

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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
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
import com.dradanor.adapters.DradaNorServiciosNegociosAdapter;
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
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Muestra en forma de lista los negocios de la subcategoría recibida, filtrados por provincia, localidad y distancia
 */

public class ServiciosNegociosListRowTypesActivity extends FragmentActivity
    implements AdapterView.OnItemSelectedListener, SearchView.OnQueryTextListener {

  public static final String ITEM_NAME = "itemName";
  public static final String IMAGE_RESOURCE_ID = "iconResourceID";
  private ListView listView;
  private GoogleLocation googleLocation;
  /**
   * Both names are overwritten in onCreate with the saved "locality" and "city" values, so these
   * initial empty strings never reach a request.
   */
  private String selectedLocality = "";
  private String selectedCity = "";
  /**
   * onCreate replaces both ids with the saved id_city and id_locality, which read as -1 when
   * nothing is stored. The initializers therefore never survive onCreate; the ids only become real
   * once onItemSelected looks them up.
   */
  private int selectedCityId = 1;
  private int selectedLocalityId = 307;
  
  private Location currentLocation;
  /**
   * citiesIds is index-aligned with cities: citiesIds.get(i) is the id of the province named
   * cities.get(i). onItemSelected relies on this when it maps a selected name to an id with
   * indexOf.
   */
  private ArrayList<Integer> citiesIds;
  /**
   * localities, localitiesIds, localitiesLatitude and localitiesLongitude form four parallel lists
   * with one entry per spinner row. Each insertion and each sort must touch all four at the same
   * index, or names and ids drift apart.
   */
  private ArrayList<Integer> localitiesIds;
  private ArrayList<String> cities;
  private ArrayList<String> localities;
  private ArrayList<String> localitiesLatitude;
  private ArrayList<String> localitiesLongitude;
  /**
   * Each adapter stays null until its spinner is first filled. setCity and setLocality use that
   * null check to choose between loading the list and only moving the selection.
   */
  private ArrayAdapter<String> adapterCities;
  private ArrayAdapter<String> adapterLocalities;
  // Toast para avisar de errores de conexión con el servidor
  private Toast toast;

  private ProgressBar progressBar;
  private android.widget.SearchView search;
  
  private SharedPreferences clicoSharedPrefs;
  private Spinner spinnerCities;
  private Spinner spinnerLocalities;
  
  /**
   * id is the subcategory id sent to the server and to the cache filters. subcategoria is only
   * shown in the action bar title.
   */
  private String subcategoria, id;
  /**
   * Distance controls. They are visible only while the town spinner is on
   * Constants.DEFAULT_VILLAGE; choosing a concrete town hides them.
   */
  private RelativeLayout sliderDistancia;
  /**
   * Search radius in metres, kept as a string. "2000000" stands for no limit, and refresh divides
   * it by 1000 to send kilometres.
   */
  private String distancia;
  private SeekBar seekBarDistanceFilter = null;
  private TextView textViewDistanceFilter;
  private String registeredUserEmail;
  
  public ServiciosNegociosListRowTypesActivity() {
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // Finds the window's built-in title view and hides its parent container. The null and
    // instanceof checks skip this quietly when the window has no such view.
    View title = getWindow().findViewById(android.R.id.title);
    if (title != null) {
      ViewParent parent = title.getParent();
      if (parent != null && (parent instanceof View)) {
        View parentView = (View) parent;
        parentView.setVisibility(android.view.View.GONE);
      }
    }
    setContentView(R.layout.servicios_negocios_list_row_types_activity);
    
    sliderDistancia = (RelativeLayout) findViewById(R.id.first_quadrant);
    
    Intent intent = getIntent();
    // loadSpinnersWithBusiness and loadLocalitiesSpinnerWithBusiness pass this through Integer.parseInt, so the extra
    // must be a decimal integer or a NumberFormatException is thrown.
    id = intent.getStringExtra("id");
    subcategoria = intent.getStringExtra("subcategoria");
    distancia = intent.getStringExtra("distancia");
    // The default matches the value the slider's last "Sin límite" step sets, so an activity
    // started without this extra begins unbounded.
    if(distancia == null){
      distancia = "2000000";// valor por defecto si no se recibe nada
    }
    
    //Obtenemos las preferencias de usuario
    clicoSharedPrefs = getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
    // Saved province and town. The string values default to "" and the ids to -1 when the user has
    // never chosen them.
    String city = clicoSharedPrefs.getString("city", "");        
    String cityGeo = clicoSharedPrefs.getString("geo_city", "");
    int cityId = clicoSharedPrefs.getInt("id_city", -1);
    String locality = clicoSharedPrefs.getString("locality", "");
    String locGeo = clicoSharedPrefs.getString("geo_locality", "");
    int localityId = clicoSharedPrefs.getInt("id_locality", -1);
    selectedCity = city;
    selectedCityId = cityId;
    selectedLocality = locality;
    selectedLocalityId = localityId;
    // The email goes into every refresh request. Constants.DEFAULT_USER_EMAIL is used when no
    // registered email is stored.
    registeredUserEmail = clicoSharedPrefs.getString("email", Constants.DEFAULT_USER_EMAIL);
    
    Log.d("ServiciosCategoriasFragmentGrid","City: "+city+", "+cityGeo+", "+cityId+". Locality: "+locality+", "+locGeo+", "+localityId);
    
    ActionBar ab = getActionBar();
    // Set the color
    ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#0C0C2B"));
    // Set BackgroundDrawable
    ab.setBackgroundDrawable(colorDrawable);
    

    ab.setTitle("Empresas - "+subcategoria);
    // The query hint and listener are set here. Submitted text is handled by onQueryTextSubmit,
    // which opens a separate search screen rather than filtering this list.
    search = (android.widget.SearchView) findViewById(R.id.searchView_categorias_servicios);
    search.setIconifiedByDefault(false); // Do not iconify the widget;
    search.setQueryHint("Buscar negocios, ofertas, etc.");
    search.setOnQueryTextListener(this);
    search.setFocusable(false);
    // Looks up the SearchView's inner text field through the framework id
    // "android:id/search_src_text", so its colour, gravity and size can be styled. SearchView has
    // no public setter for these.
    int searchTextViewId = search.getContext().getResources()
        .getIdentifier("android:id/search_src_text", null, null);
    TextView searchTextView = (TextView) search.findViewById(searchTextViewId);
    searchTextView.setTextColor(Color.BLACK);
    searchTextView.setHintTextColor(Color.GRAY);
    searchTextView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    searchTextView.setTextSize(16);

    // The indeterminate bar stays visible until a refresh response arrives. Both the success and
    // failure handlers hide it.
    progressBar = (ProgressBar) findViewById(R.id.cimbamismarcasprogressBar);
    progressBar.setIndeterminate(true);
    progressBar.setVisibility(ProgressBar.VISIBLE);

    spinnerCities = (Spinner) findViewById(R.id.sp_provincia);
    spinnerLocalities = (Spinner) findViewById(R.id.sp_localidad);

    // Fills the province spinner. onCreate never calls refresh directly: the list is first loaded
    // through the spinner selection callback, the refresh menu item or onActivityResult.
    loadSpinnersWithBusiness();
    
    // An empty saved name falls back to Constants.DEFAULT_CITY. setCity also writes the chosen
    // name back to the "city" preference.
    if(city.isEmpty() || city == null){
      setCity(Constants.DEFAULT_CITY);
    }
    else{
      setCity(city);
    }
    
    // Same fallback for the town. While adapterLocalities is still null, setLocality loads the
    // town spinner instead of selecting a row.
    if(locality.isEmpty() || locality == null){      
      setLocality(Constants.DEFAULT_VILLAGE);
    }
    else{      
      setLocality(locality);
    }
    
    textViewDistanceFilter = (TextView)findViewById(R.id.textView);
      
    // The label starts at no limit, matching the default distancia of 2000000.
    textViewDistanceFilter.setText("Sin limite");

    seekBarDistanceFilter = (SeekBar) findViewById(R.id.volume_bar);
    seekBarDistanceFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
     int progressChanged = 0;
     
     // This maps slider steps to a radius in metres. Up to 4 the radius is 500. From 5 to 14 it
     // rises 250 per step up to 3000. From 15 to 26 it rises 500 per step up to 9000. From 27 to
     // 37 it rises 1000 per step up to 20000, and 38 and 39 stay at 20000.
     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
       // Each branch updates the label and distancia together. Changing the slider never sends a
       // request by itself; the new radius is only used once refresh runs. The label divides
       // metres by 1000.0, so 750 shows "0.75km" and 1000 shows "1.0km".
       progressChanged = progress;
       
       if(progressChanged <= 4){
         textViewDistanceFilter.setText(500 / 1000.0 + "km");
         distancia = Integer.toString(500);
       }
       if(progressChanged == 5){
         textViewDistanceFilter.setText(750 / 1000.0 + "km");
         distancia = Integer.toString(750);
       }
       if(progressChanged == 6){
         textViewDistanceFilter.setText(1000 / 1000.0 + "km");
         distancia = Integer.toString(1000);
       }
       if(progressChanged == 7){
         textViewDistanceFilter.setText(1250 / 1000.0 + "km");
         distancia = Integer.toString(1250);
       }
       if(progressChanged == 8){
         textViewDistanceFilter.setText(1500 / 1000.0 + "km");
         distancia = Integer.toString(1500);
       }
       if(progressChanged == 9){
         textViewDistanceFilter.setText(1750 / 1000.0 + "km");
         distancia = Integer.toString(1750);
       }
       if(progressChanged == 10){
         textViewDistanceFilter.setText(2000 / 1000.0 + "km");
         distancia = Integer.toString(2000);
       }
       if(progressChanged == 11){
         textViewDistanceFilter.setText(2250 / 1000.0 + "km");
         distancia = Integer.toString(2250);
       }
       if(progressChanged == 12){
         textViewDistanceFilter.setText(2500 / 1000.0 + "km");
         distancia = Integer.toString(2500);
       }
       if(progressChanged == 13){
         textViewDistanceFilter.setText(2750 / 1000.0 + "km");
         distancia = Integer.toString(2750);
       }
       if(progressChanged == 14){
         textViewDistanceFilter.setText(3000 / 1000.0 + "km");         
         distancia = Integer.toString(3000);
       }
       if(progressChanged == 15){
         textViewDistanceFilter.setText(3500 / 1000.0 + "km");         
         distancia = Integer.toString(3500);
       }
       if(progressChanged == 16){         
         textViewDistanceFilter.setText(4000 / 1000.0 + "km");
         distancia = Integer.toString(4000);
       }
       if(progressChanged == 17){
         textViewDistanceFilter.setText(4500 / 1000.0 + "km");
         distancia = Integer.toString(4500);
       }
       if(progressChanged == 18){
         textViewDistanceFilter.setText(5000 / 1000.0 + "km");
         distancia = Integer.toString(5000);
       }
       if(progressChanged == 19){
         textViewDistanceFilter.setText(5500 / 1000.0 + "km");
         distancia = Integer.toString(5500);
       }
       if(progressChanged == 20){
         textViewDistanceFilter.setText(6000 / 1000.0 + "km");
         distancia = Integer.toString(6000);
       }
       if(progressChanged == 21){         
         textViewDistanceFilter.setText(6500 / 1000.0 + "km");
         distancia = Integer.toString(6500);
       }
       if(progressChanged == 22){
         textViewDistanceFilter.setText(7000 / 1000.0 + "km");
         distancia = Integer.toString(7000);
       }
       if(progressChanged == 23){         
         textViewDistanceFilter.setText(7500 / 1000.0 + "km");
         distancia = Integer.toString(7500);
       }
       if(progressChanged == 24){
         textViewDistanceFilter.setText(8000 / 1000.0 + "km");
         distancia = Integer.toString(8000);
       }
       if(progressChanged == 25){
         textViewDistanceFilter.setText(8500 / 1000.0 + "km");
         distancia = Integer.toString(8500);
       }
       if(progressChanged == 26){
         textViewDistanceFilter.setText(9000 / 1000.0 + "km");
         distancia = Integer.toString(9000);
       }
       if(progressChanged == 27){
         textViewDistanceFilter.setText(10000 / 1000.0 + "km");
         distancia = Integer.toString(10000);
       }
       if(progressChanged == 28){
         textViewDistanceFilter.setText(11000 / 1000.0 + "km");
         distancia = Integer.toString(11000);
       }
       if(progressChanged == 29){
         textViewDistanceFilter.setText(12000 / 1000.0 + "km");
         distancia = Integer.toString(12000);
       }
       if(progressChanged == 30){
         textViewDistanceFilter.setText(13000 / 1000.0 + "km");
         distancia = Integer.toString(13000);
       }
       if(progressChanged == 31){
         textViewDistanceFilter.setText(14000 / 1000.0 + "km");
         distancia = Integer.toString(14000);
       }
       if(progressChanged == 32){
         textViewDistanceFilter.setText(15000 / 1000.0 + "km");         
         distancia = Integer.toString(15000);
       }
       if(progressChanged == 33){
         textViewDistanceFilter.setText(16000 / 1000.0 + "km");        
         distancia = Integer.toString(16000);
       }
       if(progressChanged == 34){
         textViewDistanceFilter.setText(17000 / 1000.0 + "km");        
         distancia = Integer.toString(17000);
       }
       if(progressChanged == 35){
         textViewDistanceFilter.setText(18000 / 1000.0 + "km");         
         distancia = Integer.toString(18000);
       }
       if(progressChanged == 36){
         textViewDistanceFilter.setText(19000 / 1000.0 + "km");         
         distancia = Integer.toString(19000);
       }
       if(progressChanged == 37){
         textViewDistanceFilter.setText(20000 / 1000.0 + "km");         
         distancia = Integer.toString(20000);
       }
       if(progressChanged == 38){
         textViewDistanceFilter.setText(20000 / 1000.0 + "km");         
         distancia = Integer.toString(20000);
       }
       if(progressChanged == 39){
         textViewDistanceFilter.setText(20000 / 1000.0 + "km");         
         distancia = Integer.toString(20000);
       }
       // The last step sets "Sin límite" and 2000000 m, which refresh sends as "2000.0" km.
       if(progressChanged == 40){
         textViewDistanceFilter.setText("Sin l\u00edmite");
         distancia = Integer.toString(2000000);
       }
    }
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    // The list is reloaded once when the user lets go of the thumb, not on every intermediate
    // step.
    public void onStopTrackingTouch(SeekBar seekBar) {      
      refresh();
    } 
   });
    // SeekBar.setProgress clamps the value to the bar's maximum, so this moves the thumb to its
    // last step. When the value changes, the listener runs with fromUser false and sets distancia
    // for that step.
    seekBarDistanceFilter.setProgress(2000000);
    // Same visibility rule as onItemSelected: the radius applies only while the default town entry
    // is selected.
    if(selectedLocality.equals(Constants.DEFAULT_VILLAGE)){
      sliderDistancia.setVisibility(View.VISIBLE);
    }
    else{
      sliderDistancia.setVisibility(View.GONE);
      seekBarDistanceFilter.setProgress(2000000);
    }    

  }  

  private void refresh() {
    Log.d("ServiciosNegociosListRowTypesActivity", "Refresh");
    RequestParams params = new RequestParams();
    params.put("subcategoria", id);
    params.put("email", registeredUserEmail);
    // The server receives kilometres. For example, distancia "2500" becomes 2500 / 1000 = 2.5 and
    // is sent as "2.5".
    params.put("distancia", String.valueOf(Float.parseFloat(distancia) / 1000));
    // These are the coordinates saved by locationResult. Before any GPS fix has been stored, this
    // fixed pair is sent instead.
    params.put("latitud", clicoSharedPrefs.getString("latitude", "39.47024"));
    params.put("longitud", clicoSharedPrefs.getString("longitude", "-0.3768049"));
    if(clicoSharedPrefs.getBoolean("todos", false)){
      params.put("todos", 1);
    }
    else{
      params.put("todos", 0);
    }
    params.put("provincia", String.valueOf(this.selectedCityId));
    params.put("pueblo", String.valueOf(this.selectedLocalityId));    
    
    Log.d("ServiciosNegociosListRowTypesActivity", "params: "+params);
    
    // Start time of the request. onSuccess subtracts it to log the round-trip time in
    // milliseconds.
    final Calendar cal1 = Calendar.getInstance();
    ClicoAPI.post("detalle_negocios.php", params,
        new JsonHttpResponseHandler() {
          @Override
          public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            Calendar cal2 = Calendar.getInstance();
            long mili = cal2.getTimeInMillis() - cal1.getTimeInMillis();
            Log.e("detalle_negocios", "*******************************************");
            Log.e("detalle_negocios", "tiempo de ejecucion: "+mili);
            Log.e("detalle_negocios", "*******************************************");
            // The progress bar is hidden before parsing, so it also disappears when the response
            // turns out to be malformed.
            progressBar.setVisibility(ProgressBar.GONE);
            try {
              // The response must contain a "negocios" array. If it is missing, a JSONException
              // jumps to the catch below and the previous list stays on screen.
              JSONArray negociosArray = response.getJSONArray("negocios");

              Log.d("Negocios", "negocios: " + negociosArray);

              //convertimos el array JSON a lista de HashMap
              ArrayList<HashMap<String, String>> listadoNegocios = new ArrayList<HashMap<String, String>>();
              // Each business becomes a HashMap with the same keys as the JSON, except "foto",
              // which is taken from "foto1". getString throws on any missing key, and that
              // abandons the whole list, not just that row.
              for (int i = 0; i < negociosArray.length(); i++) {
                JSONObject negocio = negociosArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("suscriptor", negocio.getString("suscriptor"));
                map.put("nombre", negocio.getString("nombre"));
                map.put("direccion", negocio.getString("direccion"));
                map.put("telefono", negocio.getString("telefono"));
                map.put("longitud", negocio.getString("longitud"));
                map.put("latitud", negocio.getString("latitud"));
                map.put("pueblo", negocio.getString("pueblo"));
                // The server sends distance in kilometres. A JSON null reads back as the text
                // "null" and becomes an empty string. Otherwise 1.2346 becomes Math.round(1234.6)
                // = 1235 metres, stored as "1235.0" because the long result is passed to
                // Double.toString.
                String dist = negocio.getString("distancia");
                if(!dist.equals("null")){
                  double distancia = Double.parseDouble(dist);
                  map.put("distancia", Double.toString(Math.round(distancia * 1000)));
                }
                else{
                  map.put("distancia", "");
                }
                map.put("foto", negocio.getString("foto1"));
                map.put("foto2", negocio.getString("foto2"));
                map.put("descripcion", negocio.getString("descripcion"));
                map.put("web", negocio.getString("web"));
                map.put("facebook", negocio.getString("facebook"));
                map.put("twitter", negocio.getString("twitter"));
                map.put("email", negocio.getString("email"));
                map.put("valoracion", negocio.getString("valoracion"));
                map.put("comentarios", negocio.getString("comentarios"));
                map.put("apariciones", negocio.getString("apariciones"));
                map.put("notificaciones", negocio.getString("notificaciones"));
                // adding map to list
                listadoNegocios.add(map);
              }
              
              //Creamos el adaptador
              DradaNorServiciosNegociosAdapter adapter = new DradaNorServiciosNegociosAdapter(ServiciosNegociosListRowTypesActivity.this, listadoNegocios);
              
              // With zero results, the layout's emptyList view is registered so the ListView shows
              // it in place of rows.
              listView = (ListView) findViewById(android.R.id.list);
              listView.setAdapter(adapter);
              if (listadoNegocios.size() == 0) {
                listView.setEmptyView(findViewById(R.id.emptyList));
              }
              

              // The click listener is set again on every refresh and always reads the row through
              // the current adapter.
              listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                  
                  //el objeto del listado
                  final HashMap<String, String> negocio = (HashMap<String, String>) listView.getItemAtPosition(position);
                  // Rows with suscriptor "1" open the detail screen, which receives "foto2" as its
                  // "foto" extra. Any other row opens a dialog to call the business or open its
                  // position on a map.
                  if (negocio.get("suscriptor").equals("1")) {                  
                    
                    Intent myIntent = new Intent(ServiciosNegociosListRowTypesActivity.this,
                        ServiciosNegociosActivityDetail.class);
                    myIntent.putExtra("email", negocio.get("email"));
                    myIntent.putExtra("comentarios", negocio.get("comentarios"));
                    myIntent.putExtra("descripcion", negocio.get("descripcion"));
                    myIntent.putExtra("web", negocio.get("web"));
                    myIntent.putExtra("facebook", negocio.get("facebook"));
                    myIntent.putExtra("twitter", negocio.get("twitter"));
                    myIntent.putExtra("telefono", negocio.get("telefono"));
                    myIntent.putExtra("latitud", negocio.get("latitud"));
                    myIntent.putExtra("longitud", negocio.get("longitud"));
                    myIntent.putExtra("nombre", negocio.get("nombre"));
                    myIntent.putExtra("foto", negocio.get("foto2"));
                    ServiciosNegociosListRowTypesActivity.this.startActivity(myIntent);
                  } else {
                    AlertDialog.Builder completeDialog = new AlertDialog.Builder(
                        ServiciosNegociosListRowTypesActivity.this);

                    TextView resultMessage = new TextView(ServiciosNegociosListRowTypesActivity.this);
                    resultMessage.setTextSize(22);
                    resultMessage.setText("\n" + "Advertencia" + "\n\n "
                        + "¿Quieres llamar al teléfono " + negocio.get("telefono").toString()
                        + " ?" + "\n");
                    resultMessage.setGravity(Gravity.CENTER);

                    completeDialog.setView(resultMessage);

                    completeDialog.setPositiveButton("Llamar",
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int whichButton) {

                            // ACTION_CALL dials straight away without the dialer's confirmation,
                            // which requires the CALL_PHONE permission.
                            Intent myIntent = new Intent(Intent.ACTION_CALL);
                            String phNum = "tel:" + negocio.get("telefono").toString();
                            myIntent.setData(Uri.parse(phNum));
                            ServiciosNegociosListRowTypesActivity.this.startActivity(myIntent);
                          }
                        });

                    completeDialog.setNeutralButton("Ubicar el negocio",
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                            // Opens a maps web URL centred on the business coordinates at zoom
                            // level 10, handled by whatever app claims that URL.
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse("https://maps.google.es/maps?q=" + negocio.get("latitud")
                                    + "," + negocio.get("longitud") + "&z=10"));
                            startActivity(intent);
                          }
                        }).setNegativeButton(getString(R.string.cancelarllamada), null).show();
                  }
                }
              });
            } catch (JSONException e) {
              // A parse failure is only logged. The progress bar was already hidden and the old
              // list stays.
              e.printStackTrace();
            }
          }

          @Override
          public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            Log.d("ServiciosCategoriasFragmentGrid", "Error: " + errorResponse);
            progressBar.setVisibility(ProgressBar.GONE);
            showNetworkAlert();
          }

          @Override
          public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable) {
            Log.d("ServiciosCategoriasFragmentGrid", "Error: " + errorString);
            progressBar.setVisibility(ProgressBar.GONE);
            showNetworkAlert();
          }
        });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    // A child that finishes with result 7101 makes this screen report 7100 to its own caller and
    // close, passing the signal one level further back.
    if (resultCode == 7101) {
      Intent resultado = new Intent();
      setResult(7100, resultado);
      ServiciosNegociosListRowTypesActivity.this.finish();
    }

    // Every result code except 71021 reloads the list, including results from the location
    // settings screen opened by showGeolocationAlert.
    if (resultCode != 71021) {
      refresh();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu items for use in the action bar
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.main_activity_actions, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle presses on the action bar items
    switch (item.getItemId()) {
    // The refresh action reloads with the filters currently held in fields and preferences; it
    // does not reset them.
    case R.id.action_refresh:
      refresh();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> arg0) {
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    // Queries shorter than 3 characters only show a toast, which also echoes the query. Returning
    // true in both branches stops the SearchView's default submit handling.
    if (query.length() < 3) {
      Toast.makeText(this, "Introduce al menos 3 caracteres para realizar la búsqueda" + query,
          Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(this, "Buscando... " + query, Toast.LENGTH_SHORT).show();

      // The box is cleared and loses focus before the search screen opens, so the text is gone
      // when the user returns.
      search.setQuery("", false);
      search.clearFocus();

      Intent myIntent = new Intent(ServiciosNegociosListRowTypesActivity.this, SearchActivityList.class);
      myIntent.putExtra("query", query);
      myIntent.putExtra("distancia", this.distancia);
      myIntent.putExtra("latitud", clicoSharedPrefs.getString("latitude", "39.47024"));
      myIntent.putExtra("longitud", clicoSharedPrefs.getString("longitude", "-0.3768049"));
      myIntent.putExtra("todos", clicoSharedPrefs.getBoolean("todos", false));
      myIntent.putExtra("city", this.selectedCityId);
      myIntent.putExtra("locality", this.selectedLocalityId);
      startActivity(myIntent);

    }

    return true;
  }

  @Override
  public boolean onQueryTextChange(String query) {
    // Returning false leaves typing to the SearchView's default behaviour; nothing is searched
    // until the query is submitted.
    return false;
  }
  
  /**
   * Select a spinner item programmatically by user's city
   * @param city
   */
  public void setCity(String city) {    
    // Stores the name and either loads the province list, when no adapter exists yet, or selects
    // the matching row when the name is present. Only the name is saved here; the id is saved by
    // onItemSelected once the spinner reports the selection.
    selectedCity = city;
    if (adapterCities == null) {
      loadSpinnersWithBusiness();      
    }
    else{
      int spinnerPosition = adapterCities.getPosition(selectedCity);
      if (spinnerPosition != -1) {
        spinnerCities.setSelection(spinnerPosition);            
      }
    }
    //guardar cambios en clicoSharedPrefs
    SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
    clicoEditor.putString("city", selectedCity);
    clicoEditor.commit();
  }

  /**
   * Select a spinner item programmatically by user's locality
   * @param locality
   */
  public void setLocality(String locality) {    
    // Town counterpart of setCity. A name missing from the adapter leaves the spinner where it is,
    // but the name is still saved to "locality".
    selectedLocality = locality;
    if (adapterLocalities == null) {
      loadLocalitiesSpinnerWithBusiness();      
    }
    else{
      int spinnerPosition = adapterLocalities.getPosition(selectedLocality);
      if (spinnerPosition != -1) {
        spinnerLocalities.setSelection(spinnerPosition);
      }
    }
  //guardar cambios en clicoSharedPrefs
    SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
    clicoEditor.putString("locality", selectedLocality);    
    clicoEditor.commit();
  }
  
  /**
   * Carga los spinner para filtrar las ciudades y localidades seleccionables
   */
  private void loadSpinners() {
    // Fills the province spinner with every province from CitiesAndLocalities.getCities, unsorted.
    // An entry that fails to parse is logged and the loop moves on to the next one.
    CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
    citiesAndLocalities.getCities(this, new CitiesAndLocalities.CitiesAndLocalitiesResult() {
      
      public void gotArray(JSONArray citiesArray) {
        cities = new ArrayList<String>();
        citiesIds = new ArrayList<Integer>();
        
        for (int i = 0; i < citiesArray.length(); i++) {
          JSONObject obj;
          try {
            obj = citiesArray.getJSONObject(i);
            cities.add(obj.getString("provincia"));
            citiesIds.add(obj.getInt("id"));
          } catch (JSONException e) {
            e.printStackTrace();
          }                    
        }
        adapterCities = new ArrayAdapter<String>(ServiciosNegociosListRowTypesActivity.this,
            R.layout.white_spinner, cities);

        adapterCities.setDropDownViewResource(R.layout.spinner_item);        
        spinnerCities.setAdapter(adapterCities);
        spinnerCities.setOnItemSelectedListener(ServiciosNegociosListRowTypesActivity.this);
        // A saved name missing from the list is replaced by Constants.DEFAULT_CITY, which is then
        // selected.
        int spinnerPosition = adapterCities.getPosition(selectedCity);        
        if (spinnerPosition != -1) {
          spinnerCities.setSelection(spinnerPosition);            
        }
        else{
          selectedCity = Constants.DEFAULT_CITY;
          spinnerPosition = adapterCities.getPosition(selectedCity);        
          spinnerCities.setSelection(spinnerPosition);
        }
      }

      public void onError(String errorString) {
        Log.d("Inicio", "Error: " + errorString);
        showNetworkAlert();
      }
    });
  }
  
  private void loadLocalitiesSpinner() {
    CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
    // Loads the towns of selectedCityId. The list always starts with two fixed rows,
    // Constants.DEFAULT_VILLAGE and Constants.DEFAULT_CITY, both with id 307 and the same
    // coordinates as the refresh defaults. Towns with a non-empty name follow in server order.
    citiesAndLocalities.getLocalitiesOfCity(this, this.selectedCityId, new CitiesAndLocalities.CitiesAndLocalitiesResult() {
      
      public void gotArray(JSONArray citiesArray) {
        localities = new ArrayList<String>();
        localitiesIds = new ArrayList<Integer>();
        localitiesLatitude = new ArrayList<String>();
        localitiesLongitude = new ArrayList<String>();
        localities.add(Constants.DEFAULT_VILLAGE);
        localitiesIds.add(307);
        localitiesLatitude.add("39.47024");
        localitiesLongitude.add("-0.3768049");
        localities.add(Constants.DEFAULT_CITY);
        localitiesIds.add(307);
        localitiesLatitude.add("39.47024");
        localitiesLongitude.add("-0.3768049");
        for (int i = 0; i < citiesArray.length(); i++) {
          JSONObject obj;
          try {
            obj = citiesArray.getJSONObject(i);
            String pueblo = obj.getString("pueblo");
            if(!"".equals(pueblo)){
              localities.add(pueblo);
              localitiesIds.add(obj.getInt("id"));
              localitiesLatitude.add(obj.getString("latitud"));
              localitiesLongitude.add(obj.getString("longitud"));
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }          
        }
        adapterLocalities = new ArrayAdapter<String>(ServiciosNegociosListRowTypesActivity.this,
            R.layout.white_spinner, localities);

        adapterLocalities.setDropDownViewResource(R.layout.spinner_item);
        spinnerLocalities.setAdapter(adapterLocalities);
        spinnerLocalities.setOnItemSelectedListener(ServiciosNegociosListRowTypesActivity.this);
        int spinnerPosition = adapterLocalities.getPosition(selectedLocality);
        if (spinnerPosition != -1) {
          spinnerLocalities.setSelection(spinnerPosition);
        }
        else{
          selectedLocality = Constants.DEFAULT_VILLAGE;
          spinnerPosition = adapterLocalities.getPosition(selectedLocality);        
          spinnerLocalities.setSelection(spinnerPosition);
        }
      }

      public void onError(String errorString) {
        Log.d("Inicio", "Error: " + errorString);
        showNetworkAlert();
      }
    });
  }

  /**
   * Carga los spinner para filtrar las ciudades y localidades seleccionables
   */
  private void loadSpinnersWithBusiness() {    
    // Provinces that have businesses in this subcategory come from one of two sources. When
    // ListaDatosGenerales.actualizado is false they are requested from the server; otherwise they
    // are derived from the static cache. Either way the names are sorted with their ids, attached
    // to the spinner, and the saved name or Constants.DEFAULT_CITY is selected.
    if (!ListaDatosGenerales.actualizado) {
      CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
      citiesAndLocalities.getCitiesWithBusiness(this, -1, Integer.parseInt(id),
          new CitiesAndLocalities.CitiesAndLocalitiesResult() {

            public void gotArray(JSONArray citiesArray) {
              cities = new ArrayList<String>();
              citiesIds = new ArrayList<Integer>();              

              for (int i = 0; i < citiesArray.length(); i++) {
                JSONObject obj;
                try {
                  obj = citiesArray.getJSONObject(i);
                  cities.add(obj.getString("provincia"));
                  citiesIds.add(obj.getInt("id"));
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
              
              ordenarListasCities();
              
              adapterCities = new ArrayAdapter<String>(ServiciosNegociosListRowTypesActivity.this,
                  R.layout.white_spinner, cities);

              adapterCities.setDropDownViewResource(R.layout.spinner_item);
              spinnerCities.setAdapter(adapterCities);
              spinnerCities.setOnItemSelectedListener(ServiciosNegociosListRowTypesActivity.this);
              int spinnerPosition = adapterCities.getPosition(selectedCity);
              if (spinnerPosition != -1) {
                spinnerCities.setSelection(spinnerPosition);
              } else {
                selectedCity = Constants.DEFAULT_CITY;
                spinnerPosition = adapterCities.getPosition(selectedCity);
                spinnerCities.setSelection(spinnerPosition);
              }
            }

            public void onError(String errorString) {
              Log.d("Inicio", "Error: " + errorString);
              showNetworkAlert();
            }
          });
    } else {      
      // Cache path. The province maps are built synchronously, so adapterCities exists as soon as
      // this method returns.
      ArrayList<HashMap<String, String>> citylist = getCityListFromListDatosGenerales(Integer.parseInt(id));
      
      // getListNames and getListIds copy the current lists before appending. On the first call
      // cities and citiesIds are null and count as empty.
      cities = getListNames(cities, citylist);                  
      citiesIds = getListIds(citiesIds, citylist);
      
      ordenarListasCities();

      adapterCities = new ArrayAdapter<String>(ServiciosNegociosListRowTypesActivity.this,
          R.layout.white_spinner, cities);

      adapterCities.setDropDownViewResource(R.layout.spinner_item);
      spinnerCities.setAdapter(adapterCities);
      spinnerCities.setOnItemSelectedListener(ServiciosNegociosListRowTypesActivity.this);
      int spinnerPosition = adapterCities.getPosition(selectedCity);
      if (spinnerPosition != -1) {
        spinnerCities.setSelection(spinnerPosition);
      } else {
        selectedCity = Constants.DEFAULT_CITY;
        spinnerPosition = adapterCities.getPosition(selectedCity);
        spinnerCities.setSelection(spinnerPosition);
      }
    }    
  }
  
  /**
   * Builds the town list for the selected province from the server or the cache. Afterwards
   * Constants.DEFAULT_VILLAGE is always row 0, the towns are sorted case-insensitively, and the
   * saved province name may be inserted again at row 1.
   */
  private void loadLocalitiesSpinnerWithBusiness() {
    if(!ListaDatosGenerales.actualizado){
      CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
      citiesAndLocalities.getLocalitiesWithBusiness(this, this.selectedCityId, -1, Integer.parseInt(id), new CitiesAndLocalities.CitiesAndLocalitiesResult() {
        
        public void gotArray(JSONArray citiesArray) {
          localities = new ArrayList<String>();
          localitiesIds = new ArrayList<Integer>();
          localitiesLatitude = new ArrayList<String>();
          localitiesLongitude = new ArrayList<String>();
          
          // The saved province name is compared with each town name, so a town named like its
          // province gets special placement below.
          String city = clicoSharedPrefs.getString("city", "");
          int localityId = -1;
          // This becomes the id of the leading DEFAULT_VILLAGE row: 307 unless a town matches the
          // province name, in which case that town's id is used.
          int cityId = 307;
          
          for (int i = 0; i < citiesArray.length(); i++) {
            JSONObject obj;
            try {
              obj = citiesArray.getJSONObject(i);
              String pueblo = obj.getString("pueblo");
              if(!"".equals(pueblo)){
                if(pueblo.equalsIgnoreCase(city)){
                  localityId = obj.getInt("id");
                  cityId = Integer.parseInt(obj.getString("id"));
                  // With more than 10 server entries, the province name is inserted near the top
                  // with fixed coordinates, and the town is also appended with its own
                  // coordinates. The name then appears twice. When the match is the first entry,
                  // min(1, 0) = 0 inserts the name at index 0 and the town is appended at index 1.
                  if(citiesArray.length() > 10){
                    localities.add(Math.min(1, localities.size()), city);
                    localitiesIds.add(Math.min(1, localitiesIds.size()), Integer.parseInt(obj.getString("id")));
                    localitiesLatitude.add(Math.min(1, localitiesLatitude.size()), "39.47024");
                    localitiesLongitude.add(Math.min(1, localitiesLongitude.size()), "-0.3768049");
                    localities.add(pueblo);
                    localitiesIds.add(obj.getInt("id"));
                    localitiesLatitude.add(obj.getString("latitud"));
                    localitiesLongitude.add(obj.getString("longitud"));
                  }
                  else if(localities.size() > 0){
                    localities.add(1, city);
                    localitiesIds.add(1, Integer.parseInt(obj.getString("id")));
                    localitiesLatitude.add(1, "39.47024");
                    localitiesLongitude.add(1, "-0.3768049");
                  }
                  else{
                    localities.add(city);
                    localitiesIds.add(Integer.parseInt(obj.getString("id")));
                    localitiesLatitude.add("39.47024");
                    localitiesLongitude.add("-0.3768049");
                  }
                }
                else{
                  localities.add(pueblo);
                  localitiesIds.add(obj.getInt("id"));
                  localitiesLatitude.add(obj.getString("latitud"));
                  localitiesLongitude.add(obj.getString("longitud"));
                }
                
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }          
          }
          
          // Sorting moves any name inserted at index 1 to its alphabetical place. Only rows added
          // after this point keep a fixed position.
          ordenarListasLocalities();
          
          // Added after the sort so the default entry always stays first, whatever its name.
          localities.add(0, Constants.DEFAULT_VILLAGE);
          localitiesIds.add(0, cityId);
          localitiesLatitude.add(0, "39.47024");
          localitiesLongitude.add(0, "-0.3768049");
          
          // If the finished list has more than 10 names and one equals the province name ignoring
          // case, one more copy goes to row 1. It uses the saved geo_city and geo_locality strings
          // as coordinates. For example, 11 server entries with one match give 12 rows, 13 with
          // the default, then 14, with the name shown three times.
          if(localities.size() > 10 && isInList(city, localities)){
            String cityGeo = clicoSharedPrefs.getString("geo_city", "");
            String locGeo = clicoSharedPrefs.getString("geo_locality", "");
            localities.add(1, city);
            localitiesIds.add(1, localityId);
            localitiesLatitude.add(1, cityGeo);
            localitiesLongitude.add(1, locGeo);
          }
          
          adapterLocalities = new ArrayAdapter<String>(ServiciosNegociosListRowTypesActivity.this,
              R.layout.white_spinner, localities);

          adapterLocalities.setDropDownViewResource(R.layout.spinner_item);
          spinnerLocalities.setAdapter(adapterLocalities);
          spinnerLocalities.setOnItemSelectedListener(ServiciosNegociosListRowTypesActivity.this);
          // ArrayAdapter.getPosition returns the first row equal to the name, so a duplicated name
          // selects its earliest copy.
          int spinnerPosition = adapterLocalities.getPosition(selectedLocality);
          if (spinnerPosition != -1) {
            spinnerLocalities.setSelection(spinnerPosition);
          }
          else{
            selectedLocality = Constants.DEFAULT_VILLAGE;
            spinnerPosition = adapterLocalities.getPosition(selectedLocality);        
            spinnerLocalities.setSelection(spinnerPosition);
          }
        }
  
        public void onError(String errorString) {
          Log.d("Inicio", "Error: " + errorString);
          showNetworkAlert();
        }
      });
    }
    else{
      // The cache path takes the province id from the saved id_city, not from selectedCityId.
      // onItemSelected therefore commits that id before calling this method.
      int cityId = this.clicoSharedPrefs.getInt("id_city", -1);
      String city = this.clicoSharedPrefs.getString("city", "");
      String cityGeo = clicoSharedPrefs.getString("geo_city", "");
      String locGeo = clicoSharedPrefs.getString("geo_locality", "");
      
      ArrayList<HashMap<String, String>> localitieslist= getLocalitiesListFromListDatosGenerales(cityId, Integer.parseInt(id));
      // Fresh empty lists are passed in, so the getList* helpers append to nothing and the four
      // lists start aligned.
      localities = new ArrayList<String>();
      localitiesIds = new ArrayList<Integer>();
      localitiesLatitude = new ArrayList<String>();
      localitiesLongitude = new ArrayList<String>();
      
      localities = getListNames(localities, localitieslist);    
      localitiesIds = getListIds(localitiesIds, localitieslist);
      localitiesLatitude = getListLatitudes(localitiesLatitude, localitieslist);    
      localitiesLongitude = getListLongitudes(localitiesLongitude, localitieslist);
      
      ordenarListasLocalities();
      
      // Unlike the request path, the default row here always has id 307.
      localities.add(0, Constants.DEFAULT_VILLAGE);
      localitiesIds.add(0, 307);
      localitiesLatitude.add(0, "39.47024");
      localitiesLongitude.add(0, "-0.3768049");
      
      // Same rule as the request path, with the id of the town of that name.
      if(localities.size() > 10 && isInList(city, localities)){
        // The id is read with indexOf before the name is inserted at row 1, so the lookup still
        // lands on the town's original row rather than on the new copy.
        localitiesIds.add(1, localitiesIds.get(localities.indexOf(city)));
        localities.add(1, city);
        localitiesLatitude.add(1, cityGeo);
        localitiesLongitude.add(1, locGeo);
      }
      
      adapterLocalities = new ArrayAdapter<String>(ServiciosNegociosListRowTypesActivity.this,
          R.layout.white_spinner, localities);

      adapterLocalities.setDropDownViewResource(R.layout.spinner_item);
      spinnerLocalities.setAdapter(adapterLocalities);
      spinnerLocalities.setOnItemSelectedListener(ServiciosNegociosListRowTypesActivity.this);
      int spinnerPosition = adapterLocalities.getPosition(selectedLocality);
      if (spinnerPosition != -1) {
        spinnerLocalities.setSelection(spinnerPosition);
      }
      else{
        selectedLocality = Constants.DEFAULT_VILLAGE;
        spinnerPosition = adapterLocalities.getPosition(selectedLocality);        
        spinnerLocalities.setSelection(spinnerPosition);
      }      
    }
  }
  
  /**
   * Case-insensitive exchange sort of the province names that swaps the id at the same positions,
   * keeping both lists aligned. It works on copies and assigns them back at the end. Lists with
   * fewer than 2 names are left unchanged. For example, ["b","A","c"] with ids [2,1,3] becomes
   * ["A","b","c"] with [1,2,3].
   */
  private void ordenarListasCities(){
    if(cities != null && !cities.isEmpty() && cities.size() > 1){
      ArrayList<String> ciudades = new ArrayList<String>();
      ciudades.addAll(cities);
      
      ArrayList<Integer> ciudadesIds = new ArrayList<Integer>();
      ciudadesIds.addAll(citiesIds);
      
      for(int i=0; i<(ciudades.size()-1); i++){
        for(int j=i+1; j<ciudades.size(); j++){
          if(ciudades.get(i).compareToIgnoreCase(ciudades.get(j)) > 0){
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
   * Same exchange sort as ordenarListasCities, swapping all four town lists together. All four
   * must have the same length; a shorter id or coordinate list throws IndexOutOfBoundsException
   * during a swap.
   */
  private void ordenarListasLocalities(){
    if(localities != null && !localities.isEmpty() && localities.size() > 1){
      ArrayList<String> localidades = new ArrayList<String>();
      localidades.addAll(localities);
      
      ArrayList<Integer> localidadesIds = new ArrayList<Integer>();
      localidadesIds.addAll(localitiesIds);
      
      ArrayList<String> latitudes = new ArrayList<String>();
      latitudes.addAll(localitiesLatitude);
      
      ArrayList<String> longitudes = new ArrayList<String>();
      longitudes.addAll(localitiesLongitude);
      
      for(int i=0; i<(localidades.size()-1); i++){
        for(int j=i+1; j<localidades.size(); j++){
          if(localidades.get(i).compareToIgnoreCase(localidades.get(j)) > 0){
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
   * Case-insensitive membership test. It returns false for a null or empty list and for a null
   * name, because equalsIgnoreCase(null) is false.
   */
  private boolean isInList(String ciudad, ArrayList<String> ciudades){
    boolean esta = false;
    if(ciudades != null && !ciudades.isEmpty()){
      for(String c: ciudades){
        if(c.equalsIgnoreCase(ciudad)){
          esta = true;
          break;
        }
      }
    }
    
    return esta;
  }
  
  /**
   * Obtiene los datos de ListaDatosGenerales y los convierte en una lista de HashMap<String,String>
   * @return
   */
  private ArrayList<HashMap<String, String>> getCityListFromListDatosGenerales(int idsubcategoria){  
    
    // Scans the cache for entries whose subcategory or sub-subcategory id equals the argument.
    // Each province with getTieneNegocios true is added once, as a map with "nombre" and "id". A
    // null or empty cache gives an empty list.
    ArrayList<HashMap<String, String>> listadoProvincias = new ArrayList<HashMap<String, String>>();  
    
    if(ListaDatosGenerales.listaDatosGenerales == null || ListaDatosGenerales.listaDatosGenerales.isEmpty()){
      return listadoProvincias;
    }
    
    for(DatoGeneral datogen : ListaDatosGenerales.listaDatosGenerales){
      if(datogen.getCategorias().getIdSubCategoria() == idsubcategoria || datogen.getCategorias().getIdSubSubCategoria() == idsubcategoria){
        for(DatoPoblacion datopueb : datogen.getListaPoblaciones()){
          if(datopueb.getTieneNegocios() && !isCityInList(datopueb.getIdProvincia(), listadoProvincias)){
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("nombre", datopueb.getProvincia());
            map.put("id", String.valueOf(datopueb.getIdProvincia()));
            listadoProvincias.add(map);
          }        
        }       
      }
    }   
    return listadoProvincias;
  }
  
  private ArrayList<HashMap<String, String>> getLocalitiesListFromListDatosGenerales(int idcity, int idsubcategoria){  
    
    // Like the province scan, but it also requires the given province id and removes duplicates by
    // town id. Each map adds "latitud" and "longitud" converted with String.valueOf.
    ArrayList<HashMap<String, String>> listadoPueblos = new ArrayList<HashMap<String, String>>();  
    
    if(ListaDatosGenerales.listaDatosGenerales == null || ListaDatosGenerales.listaDatosGenerales.isEmpty()){
      return listadoPueblos;
    }
    
    for(DatoGeneral datogen : ListaDatosGenerales.listaDatosGenerales){
      if(datogen.getCategorias().getIdSubCategoria() == idsubcategoria || datogen.getCategorias().getIdSubSubCategoria() == idsubcategoria){
        for(DatoPoblacion datopueb : datogen.getListaPoblaciones()){
          if(datopueb.getIdProvincia() == idcity && datopueb.getTieneNegocios() && !isLocalityInList(datopueb.getIdPoblacion(), listadoPueblos)){
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("nombre", datopueb.getPoblacion());
            map.put("id", String.valueOf(datopueb.getIdPoblacion()));
            map.put("latitud", String.valueOf(datopueb.getLatitud()));
            map.put("longitud", String.valueOf(datopueb.getLongitud()));
            listadoPueblos.add(map);
          }        
        }       
      }
    }   
    return listadoPueblos;
  }
  
  /**
   * Linear scan that parses each stored id string on every comparison, so building the list is
   * quadratic in the number of provinces.
   */
  private boolean isCityInList(int idprovincia, ArrayList<HashMap<String, String>> listaprovincias){
    boolean esta = false;
    if(listaprovincias != null && !listaprovincias.isEmpty()){
      for(HashMap<String,String> nodo: listaprovincias){
        if(Integer.parseInt(nodo.get("id")) == idprovincia){
          esta = true;
          break;
        }
      }
    }
    
    return esta;
  }
  
  /**
   * Town-id counterpart of isCityInList, with the same linear scan and string parsing.
   */
  private boolean isLocalityInList(int idlocality, ArrayList<HashMap<String, String>> listapueblos){
    boolean esta = false;
    if(listapueblos != null && !listapueblos.isEmpty()){
      for(HashMap<String,String> nodo: listapueblos){
        if(Integer.parseInt(nodo.get("id")) == idlocality){
          esta = true;
          break;
        }
      }
    }
    
    return esta;
  }
  
  /**
   * Obtiene una lista de los nombres de ciudades o localidades del arraylist lista pasado
   * @param lista
   * @return
   */
  private ArrayList<String> getListNames(ArrayList<String> listaactual, ArrayList<HashMap<String, String>> lista){
    // Returns a new list holding the current entries followed by each map's "nombre"; a null
    // current list is treated as empty. A map without "nombre" makes the String copy throw a
    // NullPointerException.
    ArrayList<String> listanombres = new ArrayList<String>();
    
    listanombres.addAll(listaactual == null ? new ArrayList<String>(): listaactual);
    
    if(lista == null || lista.isEmpty()){
      return listanombres;
    }
    
    for(HashMap<String,String> nodo: lista){
      String nombre = new String(nodo.get("nombre"));
      listanombres.add(nombre);
    }
    
    return listanombres;
  }
  
  /**
   * Obtiene una lista de los ids de ciudades o localidades del arraylist lista pasado
   * @param lista
   * @return
   */
  @SuppressLint("UseValueOf")
  private ArrayList<Integer> getListIds(ArrayList<Integer> listaactual, ArrayList<HashMap<String, String>> lista){
    // Returns a new list holding the current ids followed by each map's "id" parsed as a decimal
    // Integer. Non-numeric text throws NumberFormatException.
    ArrayList<Integer> listaids = new ArrayList<Integer>();
    
    listaids.addAll(listaactual == null ? new ArrayList<Integer>(): listaactual);
    
    if(lista == null || lista.isEmpty()){
      return listaids;
    }
    
    for(HashMap<String,String> nodo: lista){
      Integer id = new Integer(nodo.get("id"));
      listaids.add(id);
    }
    
    return listaids;
  }
  
  /**
   * Obtiene una lista de las latitudes de localidades del arraylist lista pasado
   * @param lista
   * @return
   */
  private ArrayList<String> getListLatitudes(ArrayList<String> listaactual, ArrayList<HashMap<String, String>> lista){
    // Unlike getListNames, the current list must not be null. The callers here pass a freshly
    // created empty list.
    ArrayList<String> listalatitudes = new ArrayList<String>();
    
    listalatitudes.addAll(listaactual);
    
    if(lista == null || lista.isEmpty()){
      return listalatitudes;
    }
    
    for(HashMap<String,String> nodo: lista){
      String nombre = new String(nodo.get("latitud"));
      listalatitudes.add(nombre);
    }
    
    return listalatitudes;
  }
  
  /**
   * Obtiene una lista de las longitudes de localidades del arraylist lista pasado
   * @param lista
   * @return
   */
  private ArrayList<String> getListLongitudes(ArrayList<String> listaactual, ArrayList<HashMap<String, String>> lista){
    // Same contract as getListLatitudes, reading "longitud" from each map.
    ArrayList<String> listalongitudes = new ArrayList<String>();
    
    listalongitudes.addAll(listaactual);
    
    if(lista == null || lista.isEmpty()){
      return listalongitudes;
    }
    
    for(HashMap<String,String> nodo: lista){
      String nombre = new String(nodo.get("longitud"));
      listalongitudes.add(nombre);
    }
    
    return listalongitudes;
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    // Dispatches on which spinner fired. Ids are found with indexOf on the name, so a name listed
    // several times always resolves to the id of its first row.
    switch (parent.getId()) {
    case R.id.sp_provincia:
        selectedCity = spinnerCities.getSelectedItem().toString();
        int oldCityId = selectedCityId;
        // Depends on cities and citiesIds being aligned. A selection made before the lists are
        // built would fail here.
        selectedCityId = citiesIds.get(cities.indexOf(selectedCity));
        
        //guardar cambios en clicoSharedPrefs
        SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
            // The new province id is committed before the town list is reloaded, because the cache
            // path of loadLocalitiesSpinnerWithBusiness reads id_city from the preferences.
            clicoEditor.putString("city", selectedCity);
            clicoEditor.putInt("id_city", selectedCityId);
            clicoEditor.commit();
        // Towns are rebuilt only when the province id actually changes, so selecting the same
        // province again keeps the current town list.
        if(oldCityId != selectedCityId){
          loadLocalitiesSpinnerWithBusiness();
        }
        
        refresh();
      break;    
    case R.id.sp_localidad:
      selectedLocality = spinnerLocalities.getSelectedItem().toString();      
      selectedLocalityId = localitiesIds.get(localities.indexOf(selectedLocality));
      
      //guardar cambios en clicoSharedPrefs
      SharedPreferences.Editor editor = clicoSharedPrefs.edit();
      editor.putString("locality", selectedLocality);
      editor.putInt("id_locality", selectedLocalityId);
      
      if(selectedLocality.equals(Constants.DEFAULT_VILLAGE)){
        editor.putBoolean("todos", true);
        sliderDistancia.setVisibility(View.VISIBLE);
      }
      else{
        editor.putBoolean("todos", false);
        sliderDistancia.setVisibility(View.GONE);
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
   * Shows Constants.no_conexion_servidor in a custom centred toast. Any toast still showing is
   * cancelled first, so repeated failures replace each other instead of queuing.
   */
  private void showNetworkAlert() {
    LayoutInflater inflater = getLayoutInflater();
    View layout = inflater.inflate(R.layout.custom_toast,
        (ViewGroup) findViewById(R.id.toast_layout));
    TextView vt = (TextView) layout.findViewById(R.id.toast_text_1);
    vt.setText(Constants.no_conexion_servidor);

    if (toast != null)
      toast.cancel();

    toast = new Toast(this);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.setDuration(Toast.LENGTH_SHORT);
    toast.setView(layout);
    toast.show();
  }
  
  
  @SuppressLint("InlinedApi")
  public static boolean isLocationEnabled(Context context){
    boolean localizacionactivada = false;

    // From API 19 the LOCATION_MODE setting is read, and any value other than 0 (off) counts as
    // enabled; a missing setting counts as disabled. Older versions count location as enabled when
    // the allowed-providers string is not empty.
    if (Build.VERSION.SDK_INT >= 19) {
        try {
          int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
          localizacionactivada = locationMode != 0;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            localizacionactivada = false;
        }

    }else{
        String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        localizacionactivada = !TextUtils.isEmpty(locationProviders);
    }

    return localizacionactivada;
  }
  
  /**
   * Stores the latest fix in currentLocation and saves its coordinates as strings for refresh and
   * the search screen. It does not reload the list itself, so the new position is used by the next
   * refresh.
   */
  public GoogleLocation.LocationResult locationResult = new GoogleLocation.LocationResult() {
    @Override
    public void gotLocation(Location location) {
      // Got the location!
      Log.d("ServiciosCategoriasFragmentGrid", "Got location: " + location);
      currentLocation = location;
      
    //Establecemos las coordenadas actuales del gps
      SharedPreferences.Editor editor = clicoSharedPrefs.edit();
      editor.putString("latitude", String.valueOf(currentLocation.getLatitude()));
      editor.putString("longitude", String.valueOf(currentLocation.getLongitude()));
      editor.commit();
    }
    
    // A failed fix is only logged. The saved or fixed default coordinates stay in use.
    @Override
    public void onError(String errorString) {
      // Got Location error: errorString
      Log.d("ServiciosCategoriasFragmentGrid", "Geolocation error: " + errorString);
    }
  };
  
  /**
   * Opens the system settings screen with request code 0. On return, onActivityResult reloads the
   * list and onStart runs again, checking location once more.
   */
  public void showGeolocationAlert(){
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage("Por favor activa el servicio de ubicación para acceder a todas las funcionalidades de CliCo").setTitle("");
    builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          startActivityForResult(new Intent(Settings.ACTION_SETTINGS),0);
        }
    });
    
    final AlertDialog dialog = builder.create();

    dialog.show();
  }
  
  @Override
  public void onStart() {
    // Runs on every start, including returns from the detail and settings screens. It either
    // requests a fresh fix or shows the dialog again while location stays off.
    super.onStart();
    
    // Obtenemos la posición con GoogleLocation si la ubicación está activada
    if(isLocationEnabled(this)){
      googleLocation = new GoogleLocation();
      googleLocation.getLocation(this, locationResult);
    }  
    else{
      showGeolocationAlert();
    }     
  }
}
