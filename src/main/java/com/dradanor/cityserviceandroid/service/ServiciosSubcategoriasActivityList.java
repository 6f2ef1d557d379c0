package com.dradanor.cityserviceandroid.service;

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
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dradanor.adapters.DradaNorServiciosSubcategoriasListAdapter;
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
 * Acts as the item-selected listener for both spinners, telling them apart by view id, and as the
 * query listener for the search box. The fields below hold the screen's filter state and are read
 * again on every refresh.
 */
public class ServiciosSubcategoriasActivityList extends FragmentActivity implements AdapterView.OnItemSelectedListener, SearchView.OnQueryTextListener {
	
	/*---- 
	 * NOTA DE FUNCIONAMIENTO:
	 * El identificador de búsqueda en el caso de que se busquen subsubcategorías será el de la subcategoría padre y esa subsubcategoría 
	 * se pasará a otros activities como subcategoria. 
	 --------*/
	
	public static final String ITEM_NAME = "itemName"; 
    public static final String IMAGE_RESOURCE_ID = "iconResourceID";
    private ListView listViewServicios;
	private ProgressBar progressBarServicios;
	private String categoria;
	/**
	 * Category id from the "id" extra. The cached branches run Integer.parseInt on it, so it must
	 * be numeric there. When isSubSubCategory is true it holds a subcategory id, not a parent
	 * category id.
	 */
	private String id = null;
	/**
	 * Distance in meters, kept as text. It comes from the "distancia" extra and is rewritten by
	 * the slider. refresh divides it by 1000 for the server, and it is passed on to child screens
	 * and returned to the caller on back press.
	 */
	private String distancia = null;
	private TextView categoryHolderView;
	private SeekBar seekBarDistanceFilter = null;
	private TextView textViewDistanceFilter;

	private SearchView search;
	
	/**
	 * Both spinners share this activity as listener. Their adapters are created by the load
	 * methods, and a null adapter is how setCity and setLocality know no load has happened yet.
	 */
	private Spinner spinnerCities, spinnerLocalities;
	private ArrayAdapter<String> adapterCities, adapterLocalities;

	/**
	 * Parallel lists: entry i of cities matches entry i of citiesIds, and entry i of localities
	 * matches the same index in the id, latitude and longitude lists. The sort methods swap all of
	 * them together, and onItemSelected maps a name to its id through that shared index.
	 */
	private ArrayList<String> cities, localities, localitiesLatitude, localitiesLongitude;
	private ArrayList<Integer> citiesIds, localitiesIds;
	
	private String selectedLocality = "";
	private String selectedCity = "";
	/**
	 * These start values are overwritten in setup by the stored "id_city" and "id_locality", which
	 * read as -1 when nothing has been stored yet.
	 */
	private int selectedCityId = 1;
	private int selectedLocalityId = 307;
	private SharedPreferences clicoSharedPrefs;
	
	/**
	 * Set only when the "isSubSubCategory" extra equals "TRUE" in any letter case. When true, the
	 * list and both spinners are built from sub-subcategory data keyed by the subcategory id in
	 * id.
	 */
	private boolean isSubSubCategory = false;

	/**
	 * Hides the default title bar by hiding the parent of android.R.id.title, reads the intent
	 * extras, styles the action bar and the category heading, then hands off to setup.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Ocultamos la barra de título que viene por defecto
		View viewTitle = getWindow().findViewById(android.R.id.title);
		if (viewTitle != null) {
	        ViewParent parent = viewTitle.getParent();
	        if (parent != null && (parent instanceof View)) {
	            View parentView = (View)parent;
	            parentView.setVisibility(View.GONE);
	        }
	    }
		
		setContentView(R.layout.servicios_subcategoria_activity_list);
		
		final Intent intent = getIntent();
		categoria = intent.getStringExtra("categoria");
		id = intent.getStringExtra("id");
		distancia = intent.getStringExtra("distancia");
		
		// A missing or empty extra leaves the flag false. The cached click handler sends "TRUE" or
		// "FALSE", while the server click handler sends no such extra, so a child opened from
		// server data starts with the flag false.
		String isSubSubCategoria = intent.getStringExtra("isSubSubCategory");
		if(isSubSubCategoria != null && !isSubSubCategoria.isEmpty() && isSubSubCategoria.equalsIgnoreCase("TRUE")){
			isSubSubCategory = true;
		}
		
		progressBarServicios = (ProgressBar)findViewById(R.id.progressBarServicios); 
        progressBarServicios.setIndeterminate(true);
		
		// getActionBar is called twice. Both calls return the same bar, which ab then restyles.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		ActionBar ab = getActionBar();

		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#0C0C2B"));
		ab.setBackgroundDrawable(colorDrawable);
		
		ab.setTitle("Empresas - Subcategorias");

		categoryHolderView = (TextView)findViewById(R.id.categoryTexviewHolder);
		categoryHolderView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		categoryHolderView.setTypeface(null, Typeface.BOLD);
		categoryHolderView.setText(categoria);
		
		// setup runs again from onActivityResult, so everything it does has to work when the
		// views, adapters and listeners already exist.
		setup();
	}

	/**
	 * Loads the stored filters first, then wires the search box and slider, then the spinners,
	 * then the list. The stored selectedCity and selectedLocality must be set before the spinner
	 * loads, because each load picks its starting row by those names.
	 */
	private void setup() {
		
		clicoSharedPrefs = getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
		
		String userCity = clicoSharedPrefs.getString("city", "");
		String geoCity = clicoSharedPrefs.getString("geo_city", "");
		// A missing key gives -1. Until a spinner selection stores real ids, refresh sends these
		// -1 values as "provincia" and "pueblo".
		int userCityId = clicoSharedPrefs.getInt("id_city", -1);
		String userLocality = clicoSharedPrefs.getString("locality", "");
		String geoLocality = clicoSharedPrefs.getString("geo_locality", "");
		int userLocalityId = clicoSharedPrefs.getInt("id_locality", -1);
		
		selectedCity = userCity;
		selectedCityId = userCityId;
		selectedLocality = userLocality;
		selectedLocalityId = userLocalityId;
		
		Log.d("ServiciosSubcategoriasActivityList", "----------------------------------------------------------");
		Log.d("ServiciosSubcategoriasActivityList", "City: " + userCity + ", " + geoCity + ", " + userCityId + ". Locality: " + userLocality + ", " + geoLocality + ", " + userLocalityId);
		Log.d("ServiciosSubcategoriasActivityList", "----------------------------------------------------------");
		
		selectedCityId = userCityId;
		selectedLocalityId = userLocalityId;
		
		// Sent as "usuario" in every server request. Constants.DEFAULT_USER_EMAIL is used when
		// nothing is stored.
		registeredUserEmail = clicoSharedPrefs.getString("email", Constants.DEFAULT_USER_EMAIL);
		
		progressBarServicios = (ProgressBar)findViewById(R.id.progressBarServicios); 
        progressBarServicios.setIndeterminate(true);
        progressBarServicios.setVisibility(View.VISIBLE);
        
		search = (android.widget.SearchView) findViewById(R.id.searchView_categorias_servicios);
		search.setIconifiedByDefault(false);
		search.setQueryHint("Buscar negocios, ofertas, etc.");
		search.setOnQueryTextListener(this);
		search.setFocusable(false);

		// Estilo del campo de texto del buscador
		int id = search.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		// The id found just above names the SearchView's inner text field. Restyling that field
		// sets its text and hint colors, its alignment and a 16 text size.
		TextView textView = (TextView) search.findViewById(id); 
		textView.setTextColor(Color.BLACK);
		textView.setHintTextColor(Color.GRAY);
		textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		textView.setTextSize(16);

		//Slider de filtro de distancia.
		textViewDistanceFilter = (TextView) findViewById(R.id.textView);
		textViewDistanceFilter.setText("Sin limite");
		seekBarDistanceFilter = (SeekBar) findViewById(R.id.volume_bar);
		// The caller must pass a numeric "distancia" extra, because parseFloat throws on null or
		// non-numeric text.
		float metros = Float.parseFloat(distancia);
		
		Log.d("Subcategorias", "distancia: "+distancia);
		// Maps a distance back to a slider position, the reverse of the table in
		// onProgressChanged. The match is exact float equality, so "1000" gives position 15 and
		// "2000000" gives position 40 with the label "Sin límite", while "999" matches no branch.
		// An unmatched value leaves the "Sin limite" label set above and whatever progress the
		// layout gives.
		if(metros == 2000000F){
			textViewDistanceFilter.setText("Sin límite");
			seekBarDistanceFilter.setProgress(40);
		} else if(metros == 500F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(0);
		}else if(metros == 555F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(8);
		}
		else if(metros == 611F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(9);
		}
		else if(metros == 668F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(10);
		}
		else if(metros == 723F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(11);
		}
		else if(metros == 778F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(12);
		}
		else if(metros == 833F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(13);
		}
		else if(metros == 898F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(14);
		}
		else if(metros == 1000F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(15);
		}
		else if(metros == 1142F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(16);
		}
		else if(metros == 1284F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(17);
		}
		else if(metros == 1326F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(18);
		}
		else if(metros == 1426F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(19);
		}
		else if(metros == 1568F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(20);
		}
		else if(metros == 1710F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(21);
		}
		else if(metros == 1851F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(22);
		}
		else if(metros == 2000F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(23);
		}
		else if(metros == 2214F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(24);
		}
		else if(metros == 2642F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(25);
		}
		else if(metros == 2856F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(26);
		}
		else if(metros == 3070F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(27);
		}
		else if(metros == 3284F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(28);
		}
		else if(metros == 3498F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(29);
		}
		else if(metros == 3712F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(30);
		}
		else if(metros == 3926F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(31);
		}
		else if(metros == 4140F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(32);
		}
		else if(metros == 4354F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(33);
		}
		else if(metros == 4568F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(34);
		}
		else if(metros == 4782F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(35);
		}
		else if(metros == 5000F){
			// This is the one value with no exact inverse: 5000 sets position 38, and any position
			// from 36 to 39 reads back as 5000.
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(38);
		}
		
		// The listener is attached after the restoring setProgress calls above, so restoring the
		// position never rewrites distancia or starts a refresh.
		seekBarDistanceFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int progressChanged = 0;

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Refreshing only when the drag ends gives one request per gesture instead of one per
			// step.
			public void onStopTrackingTouch(SeekBar seekBar) {
				refresh();
			}

			// Each position becomes a fixed meter value that is written to both the label and
			// distancia. For example, position 15 gives 1000, which refresh sends as "1.0". Every
			// position below 8 gives 500, and positions 36 to 39 all give 5000.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				progressChanged = progress;
				if(progressChanged < 8){int d=500; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 8){int d=555; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 9){int d=611; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 10){int d=668; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 11){int d=723; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 12){int d=778; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 13){int d=833; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 14){int d=898; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 15){int d=1000; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 16){int d=1142; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 17){int d=1284; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 18){int d=1326; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 19){int d=1426; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 20){int d=1568; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 21){int d=1710; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 22){int d=1851; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 23){int d=2000; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 24){int d=2214; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 25){int d=2642; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 26){int d=2856; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 27){int d=3070; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 28){int d=3284; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 29){int d=3498; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 30){int d=3712; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 31){int d=3926; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 32){int d=4140; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 33){int d=4354; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 34){int d=4568; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 35){int d=4782; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged == 36){int d=5000; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				if(progressChanged >= 37 && progressChanged < 40){int d=5000; textViewDistanceFilter.setText(""+d); distancia= Integer.toString(d);}
				// Position 40 shows "Sin límite" as its label but stores 2000000, which refresh
				// sends as "2000.0".
				if(progressChanged == 40){String d="Sin límite"; textViewDistanceFilter.setText(d); distancia= Integer.toString(2000000);}
			}
		});
		
		spinnerCities = (Spinner) findViewById(R.id.sp_provincia);
		spinnerLocalities = (Spinner) findViewById(R.id.sp_localidad);
	        
		// On the first run adapterCities is still null, so setCity starts a city load on its own,
		// and loadSpinnersWithBusiness below starts another. setLocality likewise starts a
		// locality load while adapterLocalities is null.
		if (!userCity.isEmpty() && userCity != null){
			setCity(userCity);
		} else {
			setCity(Constants.DEFAULT_CITY);
		}
		
		if (!userLocality.isEmpty() && userLocality != null){
			setLocality(userLocality);
		} else {
			setLocality(Constants.DEFAULT_VILLAGE);
		}

		loadSpinnersWithBusiness();
		
		refresh();
		
	}

	private void refresh(){
		if(!ListaDatosGenerales.actualizado){
			RequestParams params = new RequestParams();
			params.put("usuario", registeredUserEmail);
			params.put("categoria", id);

			progressBarServicios.setVisibility(View.VISIBLE);

			// Marks the request body as repeatable, so the HTTP client can send it again if it
			// retries.
			params.setHttpEntityIsRepeatable(true);
	
			// The server takes kilometers. For example, "2214" becomes "2.214".
			params.put("distancia", String.valueOf(Float.parseFloat(distancia)/1000));
			// The coordinates are strings stored by locationResult. The literals are only the
			// fallbacks used when no location has been saved yet.
			params.put("latitud", clicoSharedPrefs.getString("latitude", "39.47024"));
			params.put("longitud", clicoSharedPrefs.getString("longitude", "-0.3768049"));
	
			boolean areAllSelected = clicoSharedPrefs.getBoolean("todos", false);
			
			if(areAllSelected){
				params.put("todos", 1);
			} else {
				params.put("todos", 0);
			}
			
			params.put("provincia", String.valueOf(selectedCityId));
			params.put("pueblo", String.valueOf(selectedLocalityId));
			
			Log.d("ServiciosSubcategorias", "params: " + params);
			
			Log.e("INICIO negocios_subcategorias.php","");
			// The post is asynchronous. The progress bar stays visible until one of the callbacks
			// below hides it.
			ClicoAPI.post("negocios_subcategorias.php", params, new JsonHttpResponseHandler() {
	
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							Log.e("FIN negocios_subcategorias.php","");
							Log.d("Subcategorias", "response: " + response);
							try {
								// The response must hold a "subcategorias" array, and every item
								// needs "id", "subcategoria" and "subsub". A missing key throws
								// JSONException, which drops the whole response and leaves the
								// list as it was, with the progress bar hidden.
								JSONArray results =  response.getJSONArray("subcategorias");
								// Each row is a map with the keys "id", "subcategoria" and
								// "subsub", the same shape the cached builders produce and the
								// click listener reads.
								ArrayList<HashMap<String, String>> listadoSubcategorias = new ArrayList<HashMap<String, String>>();
								
								for (int i = 0; i < results.length(); i++) {
									
									JSONObject categoria = results.getJSONObject(i);
									
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("id", categoria.getString("id"));
									map.put("subcategoria", categoria.getString("subcategoria"));
									
									map.put("subsub", categoria.getString("subsub"));
					
									listadoSubcategorias.add(map);
								}
								
								listViewServicios = (ListView) findViewById(R.id.myListViewServicios);
								
								// The first result creates the adapter. Later results push the new
								// rows into the existing adapter and notify it, so the list view
								// keeps one adapter.
								if(listViewServicios.getAdapter() == null){
									DradaNorServiciosSubcategoriasListAdapter adapter = new DradaNorServiciosSubcategoriasListAdapter(ServiciosSubcategoriasActivityList.this, listadoSubcategorias);
									listViewServicios.setAdapter(adapter);
								} else {
		
									DradaNorServiciosSubcategoriasListAdapter adapter =  (DradaNorServiciosSubcategoriasListAdapter)listViewServicios.getAdapter();
									adapter.updateData(listadoSubcategorias);
									adapter.notifyDataSetChanged();
								}
								
								progressBarServicios.setVisibility(View.GONE);
								
								// Attached again on every refresh, each time replacing the
								// previous listener.
								listViewServicios.setOnItemClickListener(new AdapterView.OnItemClickListener(){
									@SuppressWarnings("unchecked")
									@Override
									public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
										// The cast requires the adapter's items to be the row maps
										// handed to it.
										HashMap<String, String> o = (HashMap<String, String>) listViewServicios.getItemAtPosition(position);
					        		    
						        		// "subsub" set to "1" means the row has children, so this
						        		// same activity opens again with the row as its category.
						        		// Any other value opens the business list for that
						        		// subcategory.
						        		if("1".equals(o.get("subsub"))){
											Intent myIntent = new Intent(ServiciosSubcategoriasActivityList.this, 
										    		  ServiciosSubcategoriasActivityList.class);
							       			myIntent.putExtra("id", o.get("id")); //id de la subcategoria
							       			myIntent.putExtra("categoria", o.get("subcategoria")); //nombre de la subcategoría
							        		myIntent.putExtra("distancia", distancia);
							        		
							        		// The request code is 7100 for both targets.
							        		// onActivityResult checks the result code, not this
							        		// request code.
							        		startActivityForResult(myIntent, 7100);
						        		} else {
								        	Intent myIntent = new Intent(ServiciosSubcategoriasActivityList.this, 
								    			  ServiciosNegociosListRowTypesActivity.class);
						    				
								       		myIntent.putExtra("subcategoria", o.get("subcategoria"));
						       				myIntent.putExtra("id", o.get("id"));
						       	    		myIntent.putExtra("distancia", distancia);
						       	    		
						       	    		startActivityForResult(myIntent, 7100);
						        		}
									}
								});
								
							} catch (JSONException e) {
								e.printStackTrace();
								progressBarServicios.setVisibility(View.GONE);
							}
						}
	
						// The client calls this overload when the error body parsed as JSON, and
						// the next one when the body is plain text. Both hide the progress bar and
						// show the network toast.
						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
							Log.e("FIN negocios_subcategorias.php","");
							Log.d("ServiciosSubcategoriasActivityList", "Error: " + errorResponse);
							
							progressBarServicios.setVisibility(View.GONE);
							showNetworkAlert();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable) {
							Log.e("FIN negocios_subcategorias.php","");
							Log.d("ServiciosSubcategoriasActivityList", "Error: " + errorString);
							
							progressBarServicios.setVisibility(View.GONE);
							showNetworkAlert();
						}
						
					});
		} else {
			
			//Si ya están los datos generales cargados no se llama a ningún servicio web.
			
			//Cargar aquí un listado con los tipos de negocio y subcategorías para esta categoría.
			int categoriapadre = Integer.parseInt(id);
			boolean todos = false;
			boolean areAllSelected = clicoSharedPrefs.getBoolean("todos", false);
			if(areAllSelected){
				todos = true;
			}
			int idprovincia = selectedCityId;
			int idpueblo = selectedLocalityId;
			
			progressBarServicios.setVisibility(View.VISIBLE);
			
			ArrayList<HashMap<String, String>> listadoSubcategorias;
			
			// With the flag false, id is a parent category and the rows are its subcategories.
			// With the flag true, id is a subcategory and the rows are its sub-subcategories, all
			// marked "subsub" "0".
			if(!isSubSubCategory){
				listadoSubcategorias = getArraySubCategoriesFromListDatosGenerales(categoriapadre, idprovincia, idpueblo, todos);
			} else {
				listadoSubcategorias = getArraySubSubCategoriesFromListDatosGenerales(categoriapadre, idprovincia, idpueblo, todos);
			}
			
			listViewServicios = (ListView) findViewById(R.id.myListViewServicios);
			
			if(listViewServicios.getAdapter() == null){
				DradaNorServiciosSubcategoriasListAdapter adapter = new DradaNorServiciosSubcategoriasListAdapter(ServiciosSubcategoriasActivityList.this, listadoSubcategorias);
				listViewServicios.setAdapter(adapter);
			} else {

				DradaNorServiciosSubcategoriasListAdapter adapter =  (DradaNorServiciosSubcategoriasListAdapter)listViewServicios.getAdapter();
				adapter.updateData(listadoSubcategorias);
				adapter.notifyDataSetChanged();
			}
			
			progressBarServicios.setVisibility(View.GONE);
			
			listViewServicios.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
	        		HashMap<String, String> o = (HashMap<String, String>) listViewServicios.getItemAtPosition(position);
					
	        		// Opening the children sends "TRUE", so the child screen filters
	        		// sub-subcategories of this row's id. The business list gets "FALSE".
	        		if("1".equals(o.get("subsub"))){
						Intent myIntent = new Intent(ServiciosSubcategoriasActivityList.this, 
								ServiciosSubcategoriasActivityList.class);
			       			myIntent.putExtra("id", o.get("id")); //id de la subcategoria padre
			       			myIntent.putExtra("isSubSubCategory", "TRUE");
			       			myIntent.putExtra("categoria", o.get("subcategoria")); //nombre de la subcategoría
			        		myIntent.putExtra("distancia", distancia);
		        		
			        		startActivityForResult(myIntent, 7100);
	        		} else {
	        			Intent myIntent = new Intent(ServiciosSubcategoriasActivityList.this, 
			    			  ServiciosNegociosListRowTypesActivity.class);
						
	        			myIntent.putExtra("id", o.get("id")); //id de la subcategoria
	        			myIntent.putExtra("isSubSubCategory", "FALSE");
	        			myIntent.putExtra("subcategoria", o.get("subcategoria")); //nombre de la subcategoría
	        			myIntent.putExtra("distancia", distancia);

	        			startActivityForResult(myIntent, 7100);
	        		}
				}
			});
		}
	}
	
	private ArrayList<HashMap<String, String>> getArraySubCategoriesFromListDatosGenerales(int categoriapadre, int idprovincia, int idpueblo, boolean todos) {
		
		ArrayList<HashMap<String, String>> listadoSubcategorias = new ArrayList<HashMap<String, String>>();
		if(ListaDatosGenerales.listaDatosGenerales != null && !ListaDatosGenerales.listaDatosGenerales.isEmpty()){
			for(DatoGeneral datogen : ListaDatosGenerales.listaDatosGenerales){
				if(datogen.getCategorias().getIdCategoriaPadre() == categoriapadre){
					
					if(!isInList(datogen.getCategorias().getIdSubCategoria(), listadoSubcategorias)){
						
						if(todos){
							for(DatoPoblacion datopueb : datogen.getListaPoblaciones()){
								if(datopueb.getTieneNegocios() && datopueb.getIdProvincia() == idprovincia){
									//Añado como categoría
									addItemToArrayList(String.valueOf(datogen.getCategorias().getIdSubCategoria()), datogen.getCategorias().getSubCategoria(), datogen.getCategorias().getIdSubSubCategoria(), listadoSubcategorias);
									// One match is enough to add the record, so the loop over its
									// populations stops there.
									break;
								}
							}
						} else {
							//Buscar la localidad entre las poblaciones
							for(DatoPoblacion datopueb : datogen.getListaPoblaciones()){
								if(datopueb.getIdProvincia() == idprovincia && datopueb.getIdPoblacion() == idpueblo){
									if(datopueb.getTieneNegocios()){
										//Añado como categoría
										addItemToArrayList(String.valueOf(datogen.getCategorias().getIdSubCategoria()), datogen.getCategorias().getSubCategoria(), datogen.getCategorias().getIdSubSubCategoria(), listadoSubcategorias);
										break;
									}
								}
							}
						}
					}
				}
			}
			return listadoSubcategorias;
		}
		// A null or empty cache gives an empty list, which the adapter shows as no rows.
		return listadoSubcategorias;
	}
	
	/**
	 * An idsubsub of -1 means the subcategory has no children and gives "0". Any other value, 0
	 * included, gives "1", which makes a tap open another list level.
	 */
	private void addItemToArrayList(String id, String subcategoria, int idsubsub, ArrayList<HashMap<String, String>> listadoSubcategorias){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("subcategoria", subcategoria);
		if(idsubsub != -1){
			map.put("subsub", "1");
		} else {
			map.put("subsub", "0");
		}
		listadoSubcategorias.add(map);
	}
	
	/**
	 * Rows are unique per sub-subcategory id and need a population in the province and, unless
	 * todos, in the locality. Every row gets "subsub" "0", so a tap always opens the business list.
	 */
	private ArrayList<HashMap<String, String>> getArraySubSubCategoriesFromListDatosGenerales(int subcategoria, int idprovincia, int idpueblo, boolean todos) {
		
		// Matches records by subcategory id and keeps one row per sub-subcategory id. The
		// population test does not check getTieneNegocios.
		ArrayList<HashMap<String, String>> listadoSubSubcategorias = new ArrayList<HashMap<String, String>>();
		if(ListaDatosGenerales.listaDatosGenerales != null && !ListaDatosGenerales.listaDatosGenerales.isEmpty()){
			for(DatoGeneral datogen : ListaDatosGenerales.listaDatosGenerales){
				if(datogen.getCategorias().getIdSubCategoria() == subcategoria){
					
					if(!isInList(datogen.getCategorias().getIdSubSubCategoria(), listadoSubSubcategorias)){
						//Buscar la localidad entre las poblaciones
						boolean isgood = false;
						for(DatoPoblacion datopueb : datogen.getListaPoblaciones()){
							if(datopueb.getIdProvincia() == idprovincia && (todos || datopueb.getIdPoblacion() == idpueblo)){
								isgood = true;
								break;
							}
						}
						if(isgood){
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("id", String.valueOf(datogen.getCategorias().getIdSubSubCategoria()));
							map.put("subcategoria", datogen.getCategorias().getSubSubCategoria());
							map.put("subsub", "0");
							listadoSubSubcategorias.add(map);
						}
					}
				}
			}
			return listadoSubSubcategorias;
		}
		return listadoSubSubcategorias;
	}

	/**
	 * A linear scan that parses each row's "id". Called once per candidate, it makes the list
	 * builders quadratic in the number of rows. The ids always parse, because the builders write
	 * them with String.valueOf of an int.
	 */
	private boolean isInList(int idSubCategoria, ArrayList<HashMap<String, String>> listadoSubcategorias) {
		boolean estaenlista = false;
		if(listadoSubcategorias != null && !listadoSubcategorias.isEmpty()){
			for(HashMap<String, String> nodo : listadoSubcategorias){
				if(Integer.parseInt(nodo.get("id")) == idSubCategoria){
					estaenlista = true;
					break;
				}
			}
		}
		return estaenlista;
	}

	/**
	 * A child that returns 7100 makes this screen pass 799 up to its own caller and close. Any
	 * other result, such as 646 from a child's back press, reruns setup, which rereads the stored
	 * filters and rebuilds the spinners and the list. The child's returned "distancia" extra is
	 * not read here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(resultCode == 7100){
			Intent intent = new Intent();
	    	setResult(799, intent);
	    	finish();
		} else {
			setup();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Spinner loads that call setSelection can also lead here, so a spinner load can end in a
		// refresh.
		switch(parent.getId()) {
		case R.id.sp_provincia:
			selectedCity = spinnerCities.getSelectedItem().toString();
			
			int oldCityId = selectedCityId;
			
			// Finds the id through the parallel lists. indexOf returns the first matching name, so
			// a duplicated name always resolves to the id at its earlier position.
			selectedCityId = citiesIds.get(cities.indexOf(selectedCity));
			
			SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
			clicoEditor.putString("city", selectedCity);
			clicoEditor.putInt("id_city", selectedCityId);
			// commit writes synchronously, so the locality load below reads the new "id_city" when
			// it runs from the cache.
			clicoEditor.commit(); 
			
			//Cargar localidades.
			if(oldCityId != selectedCityId){
				loadLocalitiesSpinnerWithBusiness();
			}
			
			refresh();
			break;

		case R.id.sp_localidad:
			selectedLocality = spinnerLocalities.getSelectedItem().toString();
			
			// When the saved city name appears more than once in the localities list, indexOf uses
			// the first copy near the top.
			selectedLocalityId = localitiesIds.get(localities.indexOf(selectedLocality));
			
			SharedPreferences.Editor editor = clicoSharedPrefs.edit();
			editor.putString("locality", selectedLocality);
			editor.putInt("id_locality", selectedLocalityId);
			
			if(selectedLocality.equals(Constants.DEFAULT_VILLAGE)){
				editor.putBoolean("todos", true);
			} else {
				editor.putBoolean("todos", false);
			}
			editor.commit();
			
			refresh();
			break;
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		
		if(query.length()<3){
			Toast.makeText(ServiciosSubcategoriasActivityList.this, "Introduce al menos 3 caracteres para realizar la búsqueda"+query, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(ServiciosSubcategoriasActivityList.this, "Buscando... "+query, Toast.LENGTH_SHORT).show();
			// The query is cleared before the search screen opens, so the box is empty when the
			// user comes back.
			search.setQuery("", false);
			search.clearFocus();
			
	    	//BUSCAR
	        Intent myIntent = new Intent(ServiciosSubcategoriasActivityList.this, 
	    			  SearchActivityList.class);
	        myIntent.putExtra("query", query);
        	myIntent.putExtra("distancia", distancia);
	        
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
		// Returning false leaves per-keystroke handling to SearchView. Searching happens only on
		// submit.
		return false;
	}

	//Ubicación
	private GoogleLocation googleLocation;
	/**
	 * Set from locationResult and then read only to write the stored coordinates.
	 */
	private Location currentLocation;
	/**
	 * Assigned in setup and sent as "usuario" by refresh.
	 */
	private String registeredUserEmail;
	
	/**
	 * Sets the wanted province name. Without an adapter it starts a load, whose result picks the
	 * row by selectedCity once it arrives. With an adapter it selects the matching row if the name
	 * is present. Only the name is stored here. "id_city" changes when the spinner reports a
	 * selection.
	 */
	public void setCity(String city) {
		selectedCity = city;
		
		if (adapterCities == null) {
			loadSpinnersWithBusiness();
		} else {
			int spinnerPosition = adapterCities.getPosition(selectedCity);
	
			if (spinnerPosition != -1) {
				spinnerCities.setSelection(spinnerPosition);
			}
		}
		
		SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
		clicoEditor.putString("city", selectedCity);
		clicoEditor.commit(); 
	}

	/**
	 * Same as setCity, applied to the locality spinner and the "locality" key.
	 */
	public void setLocality(String locality) {
		selectedLocality = locality;
		
		if (adapterLocalities == null) {
			loadLocalitiesSpinnerWithBusiness();
		} else {
			int spinnerPosition = adapterLocalities.getPosition(selectedLocality);
	
			if (spinnerPosition != -1) {
				spinnerLocalities.setSelection(spinnerPosition);
			}
		}
		
		SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
		clicoEditor.putString("locality", selectedLocality);
		clicoEditor.commit(); 
	}

	/**
	 * Loads every province from getCities, with no category filter and no sort, and binds it to
	 * the city spinner. The saved name is used when present, otherwise Constants.DEFAULT_CITY.
	 */
	private void loadSpinners() {

		CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
		citiesAndLocalities.getCities(ServiciosSubcategoriasActivityList.this, new CitiesAndLocalities.CitiesAndLocalitiesResult() {

			@Override
			public void gotArray(JSONArray array) {
				
				cities = new ArrayList<String>();
				citiesIds = new ArrayList<Integer>();

				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject obj = array.getJSONObject(i);
						cities.add(obj.getString("provincia"));
						citiesIds.add(Integer.valueOf(obj.getInt("id")));
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				adapterCities = new ArrayAdapter<String>(ServiciosSubcategoriasActivityList.this, R.layout.white_spinner, cities);
				adapterCities.setDropDownViewResource(R.layout.spinner_item);
				spinnerCities.setAdapter(adapterCities);
				spinnerCities.setOnItemSelectedListener(ServiciosSubcategoriasActivityList.this);

				int spinnerPosition = adapterCities.getPosition(selectedCity);

				if (spinnerPosition != -1) {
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
			}});
	}
	
	/**
	 * Fills the province spinner with the provinces that have businesses for this category. The
	 * server branch calls getCitiesWithBusiness with the category id and -1. The cached branch
	 * uses the list builders, which search by subcategory when isSubSubCategory is true. Both
	 * branches sort, bind and restore the selection the same way.
	 */
	private void loadSpinnersWithBusiness() {
		
		if(!ListaDatosGenerales.actualizado){
			CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
			citiesAndLocalities.getCitiesWithBusiness(ServiciosSubcategoriasActivityList.this, Integer.parseInt(id), -1, new CitiesAndLocalities.CitiesAndLocalitiesResult() {
	
				@Override
				public void gotArray(JSONArray array) {
					
					cities = new ArrayList<String>();
					citiesIds = new ArrayList<Integer>();
	
					// An item that throws is logged, and the loop goes on with the next one.
					for (int i = 0; i < array.length(); i++) {
						try {
							JSONObject obj = array.getJSONObject(i);
							cities.add(obj.getString("provincia"));
							citiesIds.add(Integer.valueOf(obj.getInt("id")));
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					//ordenar las listas de ciudades
					ordenarListasCities();
	
					adapterCities = new ArrayAdapter<String>(ServiciosSubcategoriasActivityList.this, R.layout.white_spinner, cities);
					adapterCities.setDropDownViewResource(R.layout.spinner_item);
					spinnerCities.setAdapter(adapterCities);
					spinnerCities.setOnItemSelectedListener(ServiciosSubcategoriasActivityList.this);
	
					int spinnerPosition = adapterCities.getPosition(selectedCity);
	
					// If the saved province is not offered, the spinner falls back to
					// Constants.DEFAULT_CITY, and selectedCity is reset to that name.
					if (spinnerPosition != -1) {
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
				}});
		} else {
			
			ArrayList<HashMap<String, String>> citylist;
			//Cargar aquí las provincias con negocios de esta categoría.
			if(!isSubSubCategory){
				citylist = getCityListFromListDatosGenerales(Integer.parseInt(id));
			} else {
				citylist = getCityListFromListDatosGeneralesSubCategoria(Integer.parseInt(id));
			}
			
			cities = new ArrayList<String>();
			citiesIds = new ArrayList<Integer>();
			
			// Each helper returns a new list made of the starting list followed by the builder's
			// names or ids, in the same order, which keeps the two lists parallel.
			cities = getListNames(cities,citylist);
			citiesIds = getListIds(citiesIds,citylist);
			
			//ordenar las listas de ciudades
			ordenarListasCities();

			adapterCities = new ArrayAdapter<String>(ServiciosSubcategoriasActivityList.this, R.layout.white_spinner, cities);
			adapterCities.setDropDownViewResource(R.layout.spinner_item);
			spinnerCities.setAdapter(adapterCities);
			spinnerCities.setOnItemSelectedListener(ServiciosSubcategoriasActivityList.this);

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
	 * Fills the locality spinner for selectedCityId in the server branch, or for the stored
	 * "id_city" in the cached branch. Both branches sort the real localities, prepend
	 * Constants.DEFAULT_VILLAGE as the first row, may repeat the saved city name near the top,
	 * then restore the selected row or fall back to the default row.
	 */
	private void loadLocalitiesSpinnerWithBusiness() {
		
		if(!ListaDatosGenerales.actualizado){
			CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
			citiesAndLocalities.getLocalitiesWithBusiness(
					ServiciosSubcategoriasActivityList.this, 
					selectedCityId, 
					Integer.parseInt(id),
					-1, 
					new CitiesAndLocalities.CitiesAndLocalitiesResult() {
	
						@Override
						public void gotArray(JSONArray array) {
							
							localities = new ArrayList<String>();
							localitiesIds = new ArrayList<Integer>();
							localitiesLatitude = new ArrayList<String>();
							localitiesLongitude = new ArrayList<String>();
							
							String savedCity = clicoSharedPrefs.getString("city", "");
							// Used for the default row's id when no locality name matches the
							// saved city. When one does, the default row takes that locality's id.
							int savedLocalityId = 307;
							
							for (int i = 0; i < array.length(); i++) {
								try {
									JSONObject obj = array.getJSONObject(i);
									String pueblo = obj.getString("pueblo");
									if (!"".equals(pueblo)) {
										
										//Si coincide con la ciudad elegida, poner el nombre de la ciudad al principio de la lista
										if(pueblo.equalsIgnoreCase(savedCity)){
											savedLocalityId = Integer.parseInt(obj.getString("id"));
											
											if(array.length() > 10){
												
												// Math.min(1, size) inserts at 0 while the list is
												// empty and at 1 afterwards, because add at index 1
												// on an empty list would throw.
												localities.add(Math.min(1, localities.size()), savedCity);
												localitiesIds.add(Math.min(1, localitiesIds.size()), Integer.valueOf(Integer.parseInt(obj.getString("id"))));
												localitiesLatitude.add(Math.min(1, localitiesLatitude.size()), "39.47024");
												localitiesLongitude.add(Math.min(1, localitiesLongitude.size()), "-0.3768049");
												
												//localidad normal
												localities.add(pueblo);
												localitiesIds.add(Integer.valueOf(obj.getInt("id")));
												localitiesLatitude.add(obj.getString("latitud"));
												localitiesLongitude.add(obj.getString("longitud"));
											} else {
												// Same guard as above: index 1 is used only when at
												// least one entry exists.
												if (localities.size() > 0){
													localities.add(1, savedCity);
													localitiesIds.add(1, Integer.valueOf(Integer.parseInt(obj.getString("id"))));
													localitiesLatitude.add(1, "39.47024");
													localitiesLongitude.add(1, "-0.3768049");
												} else {
													localities.add(savedCity);
													localitiesIds.add(Integer.valueOf(Integer.parseInt(obj.getString("id"))));
													localitiesLatitude.add("39.47024");
													localitiesLongitude.add("-0.3768049");
												}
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
						
							//Ordenar listas
							ordenarListasLocalities();
							
							localities.add(0, Constants.DEFAULT_VILLAGE);
							localitiesIds.add(0, Integer.valueOf(savedLocalityId));
							localitiesLatitude.add(0, "39.47024");
							localitiesLongitude.add(0, "-0.3768049");
							
							// Counts the default row. For example, 12 server items that include
							// the saved city give 13 entries, then 14 with the default row, which
							// passes the test, so the city name is inserted at position 1.
							if(localities.size() > 10){
								//Si la ciudad está entre las localidades, se añade también al principio.
								if(isInList(savedCity, localities)){
									
									String geoCity = clicoSharedPrefs.getString("geo_city", "");
									String geoLocality = clicoSharedPrefs.getString("geo_locality", "");
									
									localities.add(1, savedCity);
									localitiesIds.add(1, Integer.valueOf(savedLocalityId));
									// This row's latitude and longitude entries take the stored
									// "geo_city" and "geo_locality" strings.
									localitiesLatitude.add(1, geoCity);
									localitiesLongitude.add(1, geoLocality);

								}
							}
							
							adapterLocalities = new ArrayAdapter<String>(ServiciosSubcategoriasActivityList.this, R.layout.white_spinner, localities);
							adapterLocalities.setDropDownViewResource(R.layout.spinner_item);
							spinnerLocalities.setAdapter(adapterLocalities);
							spinnerLocalities.setOnItemSelectedListener(ServiciosSubcategoriasActivityList.this);
		
							// If the stored locality is not offered, the spinner falls back to the
							// default row, and selectedLocality is reset to match.
							int spinnerPosition = adapterLocalities.getPosition(selectedLocality);
		
							if (spinnerPosition != -1) {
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
						}});
		} else {
			
			String savedCity = clicoSharedPrefs.getString("city", "");
			// Uses the stored province id, not selectedCityId. onItemSelected commits "id_city"
			// before it calls this load, so both hold the same value on that path.
			int savedCityId = clicoSharedPrefs.getInt("id_city", -1);
			String geoCity = clicoSharedPrefs.getString("geo_city", "");
			String geoLocality = clicoSharedPrefs.getString("geo_locality", "");
			
			ArrayList<HashMap<String, String>> localitieslist;
			//Cargar aquí las localidades para esta categoría con sus locales para esta ciudad.
			if(!isSubSubCategory){
				localitieslist = getLocalitiesListFromListDatosGenerales(savedCityId, Integer.parseInt(id));
			} else {
				localitieslist = getLocalitiesListFromListDatosGeneralesSubCategoria(savedCityId, Integer.parseInt(id));
			}
			
			localities = new ArrayList<String>();
			localitiesIds = new ArrayList<Integer>();
			localitiesLatitude = new ArrayList<String>();
			localitiesLongitude = new ArrayList<String>();
			
			localities = getListNames(localities, localitieslist);
			localitiesIds = getListIds(localitiesIds, localitieslist);
			localitiesLatitude = getListLatitudes(localitiesLatitude, localitieslist);
			localitiesLongitude = getListLongitudes(localitiesLongitude, localitieslist);
			
			//Ordenar listas
			ordenarListasLocalities();
			
			localities.add(0, Constants.DEFAULT_VILLAGE);
			// In this branch the default row always gets the fixed id 307, while the server branch
			// uses savedLocalityId.
			localitiesIds.add(0, Integer.valueOf(307));
			localitiesLatitude.add(0, "39.47024");
			localitiesLongitude.add(0, "-0.3768049");
					
			if(localities.size() > 10){
				//Si la ciudad está entre las localidades, se añade también al principio.
				if(isInList(savedCity, localities)){
					
					// The id is read and inserted before the name is added. Adding the name first
					// would shift the lists, so indexOf and get would read mismatched positions.
					localitiesIds.add(1, localitiesIds.get(localities.indexOf(savedCity)));
					localities.add(1, savedCity);
					localitiesLatitude.add(1, geoCity);
					localitiesLongitude.add(1, geoLocality);

				}
			}
			
			adapterLocalities = new ArrayAdapter<String>(ServiciosSubcategoriasActivityList.this, R.layout.white_spinner, localities);
			adapterLocalities.setDropDownViewResource(R.layout.spinner_item);
			spinnerLocalities.setAdapter(adapterLocalities);
			spinnerLocalities.setOnItemSelectedListener(ServiciosSubcategoriasActivityList.this);

			int spinnerPosition = adapterLocalities.getPosition(selectedLocality);

			if (spinnerPosition != -1) {
				spinnerLocalities.setSelection(spinnerPosition);
			} else {
				selectedLocality = Constants.DEFAULT_VILLAGE;
				spinnerPosition = adapterLocalities.getPosition(selectedLocality);
				spinnerLocalities.setSelection(spinnerPosition);
			}
		}
	}
	
	/**
	 * An exchange sort that compares names without regard to case and swaps each id along with its
	 * name. For example, names ["Beta","alfa"] with ids [2,1] become ["alfa","Beta"] with ids
	 * [1,2]. The fields end up pointing to the new lists, so callers sort before they build an
	 * adapter.
	 */
	private void ordenarListasCities() {
		// Needs citiesIds to be at least as long as cities. Lists of size 0 or 1 are left as they
		// are.
		if(cities != null && !cities.isEmpty() && cities.size() > 1){
			ArrayList<String> ciudades = new ArrayList<String>();
			ciudades.addAll(cities);
			
			ArrayList<Integer> ciudadesIds = new ArrayList<Integer>();
			ciudadesIds.addAll(citiesIds);
			
			//Ahora ordeno esos arrays por nombre, intercambiando también los ids
			for(int i=0; i<ciudades.size()-1; i++){
				for(int j=i+1; j<ciudades.size(); j++){
					if(ciudades.get(i).compareToIgnoreCase(ciudades.get(j))>0){
						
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
	 * The same exchange sort as for provinces, applied to localities. Each swap moves the name,
	 * id, latitude and longitude together, so the four lists stay parallel.
	 */
	private void ordenarListasLocalities() {
		if(localities != null && !localities.isEmpty() && localities.size() > 1){
			ArrayList<String> localidades = new ArrayList<String>();
			localidades.addAll(localities);
			
			ArrayList<Integer> localidadesIds = new ArrayList<Integer>();
			localidadesIds.addAll(localitiesIds);
			
			ArrayList<String> latitudes = new ArrayList<String>();
			latitudes.addAll(localitiesLatitude);
			
			ArrayList<String> longitudes = new ArrayList<String>();
			longitudes.addAll(localitiesLongitude);
			
			//Ahora ordeno esos arrays por nombre, intercambiando también ids y coordenadas
			for(int i=0; i<localidades.size()-1; i++){
				for(int j=i+1; j<localidades.size(); j++){
					if(localidades.get(i).compareToIgnoreCase(localidades.get(j))>0){
						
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
	 * Compares names without regard to case. A null or empty list counts as not present.
	 */
	private boolean isInList(String ciudad, ArrayList<String> ciudades) {
		boolean esta = false;
		if(ciudades != null && !ciudades.isEmpty()){
			for(String c : ciudades){
				if(c.equalsIgnoreCase(ciudad)){
					esta = true;
					break;
				}
			}
		}
		return esta;
	}
	
	/**
	 * Obtiene un listado con las provincias donde hay negocios de la categoría que se busca. 
	 * @param idcategoria Identificador de la categoría para la que se buscará.
	 */
	private ArrayList<HashMap<String, String>> getCityListFromListDatosGenerales(int idcategoria) {
		
		ArrayList<HashMap<String, String>> listadoProvincias = new ArrayList<HashMap<String, String>>();
		if(ListaDatosGenerales.listaDatosGenerales != null && !ListaDatosGenerales.listaDatosGenerales.isEmpty()){
			for(DatoGeneral datogen : ListaDatosGenerales.listaDatosGenerales){
				if(datogen.getCategorias().getIdCategoriaPadre() == idcategoria){
					
					for(DatoPoblacion datopueb : datogen.getListaPoblaciones()){
						
						// Adds a province only from populations with businesses, and only once per
						// province id.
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
		return listadoProvincias;
	}
	
	/**
	 * Obtiene un listado con las localidades de una provincia donde hay negocios de la categoría que se busca. 
	 * @param idcity Identificador de la provincia.
	 * @param idcategoria Identificador de la categoría para la que se buscará.
	 */
	private ArrayList<HashMap<String, String>> getLocalitiesListFromListDatosGenerales(int idcity, int idcategoria) {
		
		ArrayList<HashMap<String, String>> listadoPueblos = new ArrayList<HashMap<String, String>>();
		if(ListaDatosGenerales.listaDatosGenerales != null && !ListaDatosGenerales.listaDatosGenerales.isEmpty()){
			for(DatoGeneral datogen : ListaDatosGenerales.listaDatosGenerales){
				if(datogen.getCategorias().getIdCategoriaPadre() == idcategoria){
					
					for(DatoPoblacion datopueb : datogen.getListaPoblaciones()){
						
						// A locality qualifies if it is in the given province, has businesses and
						// has a non-empty name. Each locality id appears once, even when several
						// records list it.
						if(datopueb.getIdProvincia() == idcity && datopueb.getTieneNegocios() && datopueb.getPoblacion() != null && !datopueb.getPoblacion().isEmpty() && !isLocalityInList(datopueb.getIdPoblacion(), listadoPueblos)){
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
		return listadoPueblos;
	}
	
	/**
	 * The same province search as above, but it matches records by subcategory id for
	 * sub-subcategory screens.
	 */
	private ArrayList<HashMap<String, String>> getCityListFromListDatosGeneralesSubCategoria(int idcategoria) {
		
		ArrayList<HashMap<String, String>> listadoProvincias = new ArrayList<HashMap<String, String>>();
		if(ListaDatosGenerales.listaDatosGenerales != null && !ListaDatosGenerales.listaDatosGenerales.isEmpty()){
			for(DatoGeneral datogen : ListaDatosGenerales.listaDatosGenerales){
				if(datogen.getCategorias().getIdSubCategoria() == idcategoria){
					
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
		return listadoProvincias;
	}
	
	/**
	 * The same locality search as above, but it matches records by subcategory id.
	 */
	private ArrayList<HashMap<String, String>> getLocalitiesListFromListDatosGeneralesSubCategoria(int idcity, int idcategoria) {
		
		ArrayList<HashMap<String, String>> listadoPueblos = new ArrayList<HashMap<String, String>>();
		if(ListaDatosGenerales.listaDatosGenerales != null && !ListaDatosGenerales.listaDatosGenerales.isEmpty()){
			for(DatoGeneral datogen : ListaDatosGenerales.listaDatosGenerales){
				if(datogen.getCategorias().getIdSubCategoria() == idcategoria){
					
					for(DatoPoblacion datopueb : datogen.getListaPoblaciones()){
						
						if(datopueb.getIdProvincia() == idcity && datopueb.getTieneNegocios() && datopueb.getPoblacion() != null && !datopueb.getPoblacion().isEmpty() && !isLocalityInList(datopueb.getIdPoblacion(), listadoPueblos)){
							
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
		return listadoPueblos;
	}
	
	/**
	 * Dedupes provinces by parsing each row's "id", a string written from an int.
	 */
	private boolean isCityInList(int idprovincia, ArrayList<HashMap<String, String>> listaprovincias) {
		boolean esta = false;
		if(listaprovincias != null && !listaprovincias.isEmpty()){
			for(HashMap<String, String> nodo : listaprovincias){
				if(Integer.parseInt(nodo.get("id")) == idprovincia){
					esta = true;
					break;
				}
			}
		}
		return esta;
	}
	
	/**
	 * Dedupes localities by id, the same way isCityInList does for provinces.
	 */
	private boolean isLocalityInList(int idlocality, ArrayList<HashMap<String, String>> listapueblos) {
		boolean esta = false;
		if(listapueblos != null && !listapueblos.isEmpty()){
			for(HashMap<String, String> nodo : listapueblos){
				if(Integer.parseInt(nodo.get("id")) == idlocality){
					esta = true;
					break;
				}
			}
		}
		return esta;
	}
	
	/**
	 * Returns a new list holding the starting list followed by each row's "nombre". A null
	 * starting list counts as empty, and a null or empty row list adds nothing.
	 */
	private ArrayList<String> getListNames(ArrayList<String> listaactual, ArrayList<HashMap<String, String>> lista) {
		ArrayList<String> listanombres = new ArrayList<String>();
		listanombres.addAll(listaactual==null?new ArrayList<String>():listaactual);
		
		if(lista != null && !lista.isEmpty()){
			for(HashMap<String, String> nodo : lista){

				String nombre = new String(nodo.get("nombre"));
				listanombres.add(nombre);
			}
			return listanombres;
		}
		return listanombres;
	}
	
	/**
	 * Builds the id list the same way getListNames builds names. Each "id" is parsed into an
	 * Integer, which would throw on non-numeric text. The builders always write these ids from
	 * ints.
	 */
	@SuppressLint("UseValueOf")
	private ArrayList<Integer> getListIds(ArrayList<Integer> listaactual, ArrayList<HashMap<String, String>> lista) {
		ArrayList<Integer> listaids = new ArrayList<Integer>();
		
		listaids.addAll(listaactual==null?new ArrayList<Integer>():listaactual);
		
		if(lista != null && !lista.isEmpty()){
			for(HashMap<String, String> nodo : lista){

				Integer id = new Integer(nodo.get("id"));
				listaids.add(id);
			}
			return listaids;
		}
		return listaids;
	}
	
	/**
	 * Unlike the name and id helpers, this one needs a non-null starting list, because addAll
	 * throws on null. The callers pass fresh empty lists.
	 */
	private ArrayList<String> getListLatitudes(ArrayList<String> listaactual, ArrayList<HashMap<String, String>> lista) {
		ArrayList<String> listalatitudes = new ArrayList<String>();
		listalatitudes.addAll(listaactual);
		
		if(lista != null && !lista.isEmpty()){
			for(HashMap<String, String> nodo : lista){

				String nombre = new String(nodo.get("latitud"));
				listalatitudes.add(nombre);
			}
			return listalatitudes;
		}
		return listalatitudes;
	}
	
	/**
	 * Same contract as getListLatitudes, using each row's "longitud".
	 */
	private ArrayList<String> getListLongitudes(ArrayList<String> listaactual, ArrayList<HashMap<String, String>> lista) {
		ArrayList<String> listalongitudes = new ArrayList<String>();
		listalongitudes.addAll(listaactual);
		
		if(lista != null && !lista.isEmpty()){
			for(HashMap<String, String> nodo : lista){

				String nombre = new String(nodo.get("longitud"));
				listalongitudes.add(nombre);
			}
			return listalongitudes;
		}
		return listalongitudes;
	}
	
	/**
	 * Loads every locality of selectedCityId from getLocalitiesOfCity, in server order with no
	 * sort. Two fixed rows come first, Constants.DEFAULT_VILLAGE and then Constants.DEFAULT_CITY,
	 * both with id 307.
	 */
	private void loadLocalitiesSpinner() {

		CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
		citiesAndLocalities.getLocalitiesOfCity(
				ServiciosSubcategoriasActivityList.this, 
				selectedCityId, 
				new CitiesAndLocalities.CitiesAndLocalitiesResult() {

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
						
						localities.add(Constants.DEFAULT_CITY);
						localitiesIds.add(Integer.valueOf(307));
						localitiesLatitude.add("39.47024");
						localitiesLongitude.add("-0.3768049");
						
						for (int i = 0; i < array.length(); i++) {
							try {
								JSONObject obj = array.getJSONObject(i);
								String pueblo = obj.getString("pueblo");
								if (!"".equals(pueblo)) {
									localities.add(pueblo);
									localitiesIds.add(Integer.valueOf(obj.getInt("id")));
									
									localitiesLatitude.add(obj.getString("latitud"));
									localitiesLongitude.add(obj.getString("longitud"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						adapterLocalities = new ArrayAdapter<String>(
								ServiciosSubcategoriasActivityList.this,
								R.layout.white_spinner, localities);
						adapterLocalities.setDropDownViewResource(R.layout.spinner_item);
						spinnerLocalities.setAdapter(adapterLocalities);
						spinnerLocalities.setOnItemSelectedListener(ServiciosSubcategoriasActivityList.this);

						int spinnerPosition = adapterLocalities.getPosition(selectedLocality);

						if (spinnerPosition != -1) {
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
					}});
	}
	
    /**
     * Moves the slider with the same distance-to-position table that setup uses. For example,
     * "3070" sets position 27.
     */
    public void setSliderWithDistance(String dist) {
		
		float metros = Float.parseFloat(dist);
		
		if(metros == 2000000F){
			textViewDistanceFilter.setText("Sin limite");
			seekBarDistanceFilter.setProgress(40);
		} else if(metros == 500F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(0);
		}else if(metros == 555F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(8);
		}
		else if(metros == 611F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(9);
		}
		else if(metros == 668F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(10);
		}
		else if(metros == 723F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(11);
		}
		else if(metros == 778F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(12);
		}
		else if(metros == 833F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(13);
		}
		else if(metros == 898F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(14);
		}
		else if(metros == 1000F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(15);
		}
		else if(metros == 1142F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(16);
		}
		else if(metros == 1284F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(17);
		}
		else if(metros == 1326F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(18);
		}
		else if(metros == 1426F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(19);
		}
		else if(metros == 1568F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(20);
		}
		else if(metros == 1710F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(21);
		}
		else if(metros == 1851F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(22);
		}
		else if(metros == 2000F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(23);
		}
		else if(metros == 2214F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(24);
		}
		else if(metros == 2642F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(25);
		}
		else if(metros == 2856F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(26);
		}
		else if(metros == 3070F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(27);
		}
		else if(metros == 3284F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(28);
		}
		else if(metros == 3498F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(29);
		}
		else if(metros == 3712F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(30);
		}
		else if(metros == 3926F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(31);
		}
		else if(metros == 4140F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(32);
		}
		else if(metros == 4354F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(33);
		}
		else if(metros == 4568F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(34);
		}
		else if(metros == 4782F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(35);
		}
		else if(metros == 5000F){
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(38);
		}
	}
    
    /**
     * Kept so that a new alert cancels one still on screen instead of stacking on top of it.
     */
    private Toast toast;
	/**
	 * Shows Constants.no_conexion_servidor in the custom_toast layout, centered, for a short time.
	 * Every server and spinner-load failure ends here.
	 */
	private void showNetworkAlert(){
		
		LayoutInflater inflater = getLayoutInflater();
		
		//inflate the layout
		View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout));
		
		TextView vt = (TextView)layout.findViewById(R.id.toast_text_1);
		vt.setText(Constants.no_conexion_servidor);
		
		if(toast != null){
			toast.cancel();
		}
		toast = new Toast(this);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}
	
    /**
     * On KitKat and later, reads LOCATION_MODE and returns false when that setting is missing. On
     * older versions, any non-empty LOCATION_PROVIDERS_ALLOWED value counts as enabled.
     */
    @SuppressLint("InlinedApi")
	public static boolean isLocationEnabled(Context context) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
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
	 * Opens the system settings screen with request code 0. Coming back calls onActivityResult,
	 * which reruns setup unless the result code is 7100.
	 */
	public void showGeolocationAlert(){
  		
	   	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	   	builder.setMessage("Por favor activa el servicio de ubicación para acceder a todas las funcionalidades de CliCo")
	       		.setTitle("");
	   	builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
		           }
	   		});
	   	// Create the AlertDialog
	   	AlertDialog dialog = builder.create();
	   	
	   	dialog.show();
  	}
	
	/**
	 * Stores the fix as latitude and longitude strings. It does not refresh the list; the next
	 * refresh or search reads the new values.
	 */
	public GoogleLocation.LocationResult locationResult = new GoogleLocation.LocationResult(){
	  	@Override
	  	public void gotLocation(Location location){
	      	Log.d("ServiciosCategoriasFragmentGrid", "Got location: " + location);
	      	
	      	currentLocation = location;
			
			//Si hay ubicación actualizamos las preferencias
			SharedPreferences.Editor ed = clicoSharedPrefs.edit();
			ed.putString("latitude", String.valueOf( currentLocation.getLatitude() ));
			ed.putString("longitude", String.valueOf( currentLocation.getLongitude() ));
			ed.commit();
	  	}
	  	@Override
	  	public void onError(String errorString){
	      	Log.d("ServiciosCategoriasFragmentGrid", "Geolocation error: " + errorString);
	  	}
	};
	
	
	/**
	 * Hands the caller its own intent with the current distancia and result 646, so the caller can
	 * reuse the slider value.
	 */
	@Override
	public void onBackPressed() {
		
     	Intent intent = getIntent();
    	intent.putExtra("distancia", distancia);
    	setResult(646, intent);
       	finish();

	}
	
	/**
	 * Runs on each start, including each return to this screen. It requests a location when
	 * location services are on and shows the settings prompt otherwise, so the prompt can appear
	 * more than once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		if(isLocationEnabled(this)){
			googleLocation = new GoogleLocation();
	    	googleLocation.getLocation(ServiciosSubcategoriasActivityList.this, locationResult);
		} else {
			showGeolocationAlert();
		}
    }
}
