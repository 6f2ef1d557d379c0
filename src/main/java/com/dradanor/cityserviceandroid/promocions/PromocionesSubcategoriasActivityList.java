/*
 * Shows the subcategories, or subsubcategories, of one category id taken from the launching
 * Intent, each with a count of promotions, filtered by a province spinner, a locality spinner and
 * a distance seek bar. onCreate reads the extras and calls setup, which restores the last
 * province, locality and ids from the "clicoSharedPrefs" preferences, wires the search box, seek
 * bar and spinners, and ends with refresh. When the static flag ListaDatosGenerales.actualizado is
 * false, the spinners and the list come from server requests; when it is true they are built from
 * the in-memory ListaDatosGenerales records. Spinner selections write the preferences and call
 * refresh, and tapping a row starts either a deeper instance of this activity or
 * PromocionesNegociosListRowTypesActivity, with result codes flowing back through
 * onActivityResult.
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
import com.dradanor.adapters.DradaNorPromocionesSubcategoriasListAdapter;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.SearchActivityList;
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.constants.Constants;
import com.dradanor.data.DatoCategoria;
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
 * One instance serves one level of the category tree. It is its own listener for both spinners and
 * for the search box, so onItemSelected must tell the two spinners apart by view id.
 */
public class PromocionesSubcategoriasActivityList extends FragmentActivity
		implements AdapterView.OnItemSelectedListener, SearchView.OnQueryTextListener {

	private SearchView search;
	/**
	 * Kept so that showNetworkAlert can cancel the previous toast before it shows a new one.
	 */
	private Toast toast;

	/**
	 * Province names and their ids are parallel lists: the id of cities.get(i) is
	 * citiesIds.get(i). Every builder fills both in step, ordenarListasCities swaps both together,
	 * and onItemSelected relies on this when it maps a chosen name back to its id.
	 */
	private ArrayList<String> cities;
	private ArrayList<Integer> citiesIds;
	/**
	 * The four locality lists are parallel in the same way, so every insert at an index, such as
	 * the default entry at 0, is done on all four.
	 */
	private ArrayList<Integer> localitiesIds;
	private ArrayList<String> localities;
	private ArrayList<String> localitiesLatitude;
	private ArrayList<String> localitiesLongitude;
	private Spinner spinnerCities;
	private Spinner spinnerLocalities;
	private ArrayAdapter<String> adapterCities;
	private ArrayAdapter<String> adapterLocalities;
	/**
	 * Seek bar positions stand for fixed distances in metres. The table in setup and in
	 * setSliderWithDistance turns a distance into a position, and onProgressChanged turns a
	 * position back into a distance.
	 */
	private SeekBar seekBarDistanceFilter = null;
	private TextView textViewDistanceFilter;

	/**
	 * Sent as the "usuario" parameter of the subcategory request. It falls back to
	 * Constants.DEFAULT_USER_EMAIL when no email is stored.
	 */
	private String registeredUserEmail;
	/**
	 * Opened in setup. refresh, setCity, setLocality, onItemSelected and locationResult all read
	 * or write it, so setup has to run before any of them.
	 */
	private SharedPreferences clicoSharedPrefs;
	public final static String ITEM_NAME = "itemName";
	public final static String IMAGE_RESOURCE_ID = "iconResourceID";
	private ProgressBar progressBarPromociones;

	private GoogleLocation googleLocation;
	/**
	 * Last fix from locationResult. Its coordinates are also written to the preferences, which is
	 * where refresh and the search read them.
	 */
	private Location currentLocation;
	private ListView listViewPromociones;
	private TextView textViewListEmpty;

	private TextView categoryHolderView;
	/**
	 * Title text shown above the list, taken from the "categoria" extra.
	 */
	private String categoria;
	/**
	 * Distance in metres as a decimal string. It starts from the "distancia" extra and is
	 * rewritten by the seek bar. It is sent to the server in kilometres, handed on to every child
	 * screen, and returned to the caller on back.
	 */
	private String distancia;
	/**
	 * Parent category id as a string. It must hold an integer, because refresh and the spinner
	 * loaders call Integer.parseInt on it.
	 */
	private String id;

	private String selectedLocality = "";
	private String selectedCity = "";
	/**
	 * The initial 1 and 307 are overwritten in setup by the stored "id_city" and "id_locality",
	 * which read as -1 when nothing was stored.
	 */
	private int selectedCityId = 1;
	private int selectedLocalityId = 307;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promociones_subcategoria_activity_list);

		Intent intent = getIntent();
		// The three extras drive the whole screen. "distancia" has to be present and numeric,
		// because setup parses it with Float.parseFloat.
		categoria = intent.getStringExtra("categoria");
		id = intent.getStringExtra("id");
		distancia = intent.getStringExtra("distancia");
		/*
		 * Añadimos la barra de progreso
		 */
		progressBarPromociones = (ProgressBar) findViewById(R.id.promocionessubcategoriasprogressBar);
		progressBarPromociones.setIndeterminate(true);
		// The action bar shows the up arrow. The back key goes through onBackPressed, which
		// returns the current distance to the caller.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		ActionBar ab = getActionBar();
		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#0C0C2B"));
		ab.setBackgroundDrawable(colorDrawable);
		ab.setTitle("Promociones - Subcategorias");

		categoryHolderView = (TextView) findViewById(R.id.categoryTexviewHolder);
		categoryHolderView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		categoryHolderView.setTypeface(null, Typeface.BOLD);
		categoryHolderView.setText(categoria);

		// setup also runs again from onActivityResult, so everything that must be rebuilt after a
		// child screen closes happens there rather than here.
		setup();
	}

	/*
	 * Carga las vistas que no cambian
	 */
	private void setup() {
	/*
	 * Carga las preferencias compartidas para obtener el nombre de la ciudad y
	 * de la localidad seleccionadas por el usuario la última vez que se usó la
	 * app.
	 */
		clicoSharedPrefs = getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
		// Saved names and ids come from the same preferences that onItemSelected, setCity and
		// setLocality write, so a choice made on any level of this screen is picked up by the next
		// setup.
		String savedCity = clicoSharedPrefs.getString("city", "");
		String savedGeoCity = clicoSharedPrefs.getString("geo_city", "");
		int savedCityId = clicoSharedPrefs.getInt("id_city", -1);
		String savedLocality = clicoSharedPrefs.getString("locality", "");
		String savedGeoLocality = clicoSharedPrefs.getString("geo_locality", "");
		int savedLocalityId = clicoSharedPrefs.getInt("id_locality", -1);

		Log.d("PromocionesSubcategoriasActivityList", "----------------------------------------------------------");
		Log.d("PromocionesSubcategoriasActivityList", "City: " + savedCity + ", " + savedGeoCity + ", " + savedCityId + ". Locality: " + savedLocality + ", " + savedGeoLocality + ", " + savedLocalityId);
		Log.d("PromocionesSubcategoriasActivityList", "----------------------------------------------------------");

		// From here on the ids are whatever was stored last. refresh sends them to the server and
		// uses them for the local count even before a spinner reports a selection.
		selectedCityId = savedCityId;
		selectedLocalityId = savedLocalityId;

		registeredUserEmail = clicoSharedPrefs.getString("email", Constants.DEFAULT_USER_EMAIL);

		/*
		 * En definitiva, lo que tendrá este layout son:
		 *  1) Barra de búsqueda
		 *  2) Spinner de selección de provincia
		 *  3) spinner de selección de población
		 *  4) Listado de subcategorías
		 */

		progressBarPromociones = (ProgressBar) findViewById(R.id.promocionessubcategoriasprogressBar);
		progressBarPromociones.setIndeterminate(true);
		progressBarPromociones.setVisibility(View.VISIBLE);

		search = (SearchView) findViewById(R.id.searchView_categorias_servicios);
		// With iconified-by-default turned off, the search field is shown expanded rather than as
		// an icon.
		search.setIconifiedByDefault(false);
		search.setQueryHint("Buscar negocios, ofertas, etc.");
		search.setOnQueryTextListener(this);
		search.setFocusable(false);
		// The text field inside the SearchView is looked up by its platform resource name so that
		// its colours, gravity and size can be set; findViewById with that id returns the inner
		// TextView.
		int id = search.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView textView = (TextView) search.findViewById(id);
		textView.setTextColor(Color.BLACK);
		textView.setHintTextColor(Color.GRAY);
		textView.setGravity(Gravity.BOTTOM | Gravity.CENTER);
		textView.setTextSize(16);

		textViewDistanceFilter = (TextView) findViewById(R.id.textView);
		textViewDistanceFilter.setText("Sin limite");
		/*
		 * Filtro de distancia
		 */
		seekBarDistanceFilter = (SeekBar) findViewById(R.id.volume_bar);

		// Only the exact values listed below move the bar; any other distance leaves the label as
		// set above and the bar where it is. For example, 1000 sets the label "1000" and position
		// 15, and 2000000 shows "Sin límite" at position 40.
		float metros = Float.parseFloat(distancia);
		Log.d("Subcategorias", "distancia: " + distancia);

		// 2000000 metres is the value the seek bar produces at position 40 for no distance limit,
		// so that value is recognised here and put back on the last position.
		if (metros == 2000000) {
			textViewDistanceFilter.setText("Sin límite");
			seekBarDistanceFilter.setProgress(40);
		} else if (metros == 500) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(0);
		} else if (metros == 555) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(8);
		} else if (metros == 611) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(9);
		} else if (metros == 668) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(10);
		} else if (metros == 723) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(11);
		} else if (metros == 778) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(12);
		} else if (metros == 833) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(13);
		} else if (metros == 898) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(14);
		} else if (metros == 1000) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(15);
		} else if (metros == 1142) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(16);
		} else if (metros == 1284) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(17);
		} else if (metros == 1326) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(18);
		} else if (metros == 1426) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(19);
		} else if (metros == 1568) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(20);
		} else if (metros == 1710) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(21);
		} else if (metros == 1851) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(22);
		} else if (metros == 2000) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(23);
		} else if (metros == 2214) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(24);
		} else if (metros == 2642) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(25);
		} else if (metros == 2856) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(26);
		} else if (metros == 3070) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(27);
		} else if (metros == 3284) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(28);
		} else if (metros == 3498) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(29);
		} else if (metros == 3712) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(30);
		} else if (metros == 3926) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(31);
		} else if (metros == 4140) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(32);
		} else if (metros == 4354) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(33);
		} else if (metros == 4568) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(34);
		} else if (metros == 4782) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(35);
		} else if (metros == 5000) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(38);
		}

		seekBarDistanceFilter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// Holds the last position reported. It is used only inside onProgressChanged.
			int progressChanged = 0;

			// Converts a position to metres and writes both the label and the field distancia,
			// without requesting any data. For example, dragging to position 23 sets distancia to
			// "2000"; the request waits for onStopTrackingTouch.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				progressChanged = progress;
				// Every position below 8 collapses to the smallest distance, 500. Positions 8 to
				// 36 each have their own value.
				if (progressChanged < 8) {
					int i = 500;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 8) {
					int i = 555;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 9) {
					int i = 611;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 10) {
					int i = 668;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 11) {
					int i = 723;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 12) {
					int i = 778;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 13) {
					int i = 833;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 14) {
					int i = 898;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 15) {
					int i = 1000;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 16) {
					int i = 1142;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 17) {
					int i = 1284;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 18) {
					int i = 1326;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 19) {
					int i = 1426;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 20) {
					int i = 1568;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 21) {
					int i = 1710;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 22) {
					int i = 1851;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 23) {
					int i = 2000;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 24) {
					int i = 2214;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 25) {
					int i = 2642;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 26) {
					int i = 2856;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 27) {
					int i = 3070;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 28) {
					int i = 3284;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 29) {
					int i = 3498;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 30) {
					int i = 3712;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 31) {
					int i = 3926;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 32) {
					int i = 4140;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 33) {
					int i = 4354;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 34) {
					int i = 4568;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 35) {
					int i = 4782;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				if (progressChanged == 36) {
					int i = 5000;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				// Positions 37 to 39 give the same 5000 as position 36.
				if (progressChanged >= 37 && progressChanged < 40) {
					int i = 5000;
					textViewDistanceFilter.setText("" + i);
					distancia = Integer.toString(i);
				}
				// Stored as 2000000, so refresh sends 2000.0 kilometres; setup and
				// setSliderWithDistance map this value back to position 40.
				if (progressChanged == 40) {
					textViewDistanceFilter.setText("Sin límite");
					distancia = Integer.toString(2000000);

				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				// Not used
			}

			// The request is made only when the finger is lifted, so dragging across many
			// positions causes one refresh with the final distance.
			public void onStopTrackingTouch(SeekBar seekBar) {
				refresh();

			}
		});

		spinnerCities = (Spinner) findViewById(R.id.sp_provincia);
		spinnerLocalities = (Spinner) findViewById(R.id.sp_localidad);

		// Fills the province spinner before setCity and setLocality run. In the local path the
		// adapter exists when setCity is called, so setCity only selects. In the server path the
		// adapter is created in the callback, so when no adapter has been built yet setCity starts
		// the load itself.
		loadSpinnersWithPromotions();

		// An empty stored name falls back to Constants.DEFAULT_CITY.
		if (savedCity != null && !savedCity.isEmpty()) {
			setCity(savedCity);
		} else {
			setCity(Constants.DEFAULT_CITY);
		}

		// When no locality adapter exists yet, setLocality builds it for the selectedCityId
		// restored above.
		if (savedLocality != null && !savedLocality.isEmpty()) {
			setLocality(savedLocality);
		} else {
			setLocality(Constants.DEFAULT_VILLAGE);
		}
		// Loads the list at once with the restored filters. Spinner callbacks that fire later call
		// refresh again.
		refresh();
	}

	/*
	 * Carga la lista de subcategorías a través de un JSON o map (variable
	 * módulo)
	 */
	private void refresh() {
		// Uses the server when the shared records are not marked as up to date, and local
		// computation otherwise. Both branches end by filling or updating the same ListView
		// adapter and setting the same row click behaviour.
		if (!ListaDatosGenerales.actualizado) {
			RequestParams params = new RequestParams();

			/*
			 * El parametro subcategoría es la subcategoría para la que se quiere consultar
			 * que valores tiene
			 */
			params.put("usuario", registeredUserEmail);
			// "subcategoria" carries this screen's parent id, so the server returns the children
			// of the category being shown.
			params.put("subcategoria", id);
			progressBarPromociones.setVisibility(View.VISIBLE);

			// The server receives kilometres: "2000" metres becomes "2.0", and the no-limit
			// 2000000 becomes "2000.0".
			params.put("distancia", String.valueOf(Float.parseFloat(distancia) / 1000));
			// The default coordinates are used until locationResult has stored a fix.
			params.put("latitud", clicoSharedPrefs.getString("latitude", "39.47024"));
			params.put("longitud", clicoSharedPrefs.getString("longitude", "-0.3768049"));
			if (clicoSharedPrefs.getBoolean("todos", false))
				params.put("todos", 1);
			else
				params.put("todos", 0);

			// These ids are -1 when nothing was stored and no spinner selection has happened yet.
			params.put("provincia", String.valueOf(selectedCityId));
			params.put("pueblo", String.valueOf(selectedLocalityId));

			Log.d("PromocionesSubcategoriasActivityList", "*********************************************************");
			Log.d("PromocionesSubcategoriasActivityList", "params: " + params);
			Log.d("PromocionesSubcategoriasActivityList", "*********************************************************");

			ClicoAPI.post("promociones_subcategorias.php", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					// obtenemos subcategorias objeto json
					Log.d("PromocionesSubcategoriasActivityList",  "subcategorias: " + response);
					try {
						// Each element must carry all five fields. A missing field throws
						// JSONException, which abandons the whole response, hides the progress bar
						// and leaves the list as it was.
						JSONArray ja = response.getJSONArray("promociones");
						ArrayList<HashMap<String, String>> listadoSubcategorias = new ArrayList<HashMap<String, String>>();
						HashMap<String, String> map;
						for (int i = 0; i < ja.length(); i++) {
							JSONObject jo = ja.getJSONObject(i);
							map = new HashMap<String, String>();
							map.put("id", jo.getString("numero_subcategoria"));
							map.put("subcategoria", jo.getString("subcategoria"));
							map.put("apariciones", jo.getString("apariciones"));
							map.put("subsub", jo.getString("subsub"));
							map.put("notificaciones", jo.getString("notificaciones"));

							listadoSubcategorias.add(map);
						}

						listViewPromociones = (ListView) findViewById(R.id.myListViewPromocionesPromociones);
						textViewListEmpty = (TextView) findViewById(R.id.textViewListEmpty);

						// An empty result hides the list and shows the empty-state text instead of
						// an empty ListView.
						if (listadoSubcategorias == null || listadoSubcategorias.isEmpty()) {
							progressBarPromociones.setVisibility(View.GONE);
							listViewPromociones.setVisibility(View.GONE);
							textViewListEmpty.setVisibility(View.VISIBLE);
						} else {
							listViewPromociones.setVisibility(View.VISIBLE);
							textViewListEmpty.setVisibility(View.GONE);

							// The adapter is created once and afterwards only given new data, so
							// the ListView keeps the same adapter object across refreshes.
							if (listViewPromociones.getAdapter() == null) {
								DradaNorPromocionesSubcategoriasListAdapter adapter = new DradaNorPromocionesSubcategoriasListAdapter(
										PromocionesSubcategoriasActivityList.this, listadoSubcategorias);

								listViewPromociones.setAdapter(adapter);
							} else {
								DradaNorPromocionesSubcategoriasListAdapter adapter = (DradaNorPromocionesSubcategoriasListAdapter) listViewPromociones
										.getAdapter();
								adapter.updateData(listadoSubcategorias);
								adapter.notifyDataSetChanged();
							}

							progressBarPromociones.setVisibility(View.GONE);

							// The click listener is set again on every successful refresh,
							// replacing the earlier one. It reads distancia at click time, so a
							// child always gets the current distance.
							listViewPromociones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@SuppressWarnings("unchecked")
								@Override
								public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
									// Items are the HashMaps built above, with the keys id,
									// subcategoria, apariciones, subsub and notificaciones.
									HashMap<String, String> o = (HashMap<String, String>) listViewPromociones.getItemAtPosition(position);

									// A row with subsub "1" has a further level, so the same
									// activity opens with that row as its category, its name and
									// id becoming the "categoria" and "id" extras. Otherwise the
									// business list opens with "subcategoria" and "id". Both use
									// request code 7100; onActivityResult checks only the result
									// code.
									if ("1".equals(o.get("subsub"))) {
										Log.d("PromocionesSubcategoria", "subsub");
										Intent myIntent = new Intent(PromocionesSubcategoriasActivityList.this,
												PromocionesSubcategoriasActivityList.class);
										myIntent.putExtra("categoria", o.get("subcategoria"));
										myIntent.putExtra("id", o.get("id"));
										myIntent.putExtra("distancia", distancia);
										PromocionesSubcategoriasActivityList.this.startActivityForResult(myIntent, 7100);
									} else {
										Intent myIntent = new Intent(PromocionesSubcategoriasActivityList.this,
												PromocionesNegociosListRowTypesActivity.class);
										myIntent.putExtra("subcategoria", o.get("subcategoria"));
										myIntent.putExtra("id", o.get("id"));
										myIntent.putExtra("distancia", distancia);
										PromocionesSubcategoriasActivityList.this.startActivityForResult(myIntent, 7100);
									}
								}
							});
						}
					} catch (JSONException e) {
						// The stack trace is printed and the progress bar hidden, and the previous
						// list content stays on screen.
						e.printStackTrace();
						progressBarPromociones.setVisibility(View.GONE);
					}
				}

				// Both failure overloads hide the progress bar and show the network toast; the
				// list stays as it was.
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable,
										 JSONObject errorResponse) {
					Log.d("PromocionesSubcategoriasActivityList", "Error: " + errorResponse);
					progressBarPromociones.setVisibility(View.GONE);
					showNetworkAlert();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String errorResponse,
									  Throwable throwable) {
					Log.d("PromocionesSubcategoriasActivityList", "Error: " + errorResponse);
					progressBarPromociones.setVisibility(View.GONE);
					showNetworkAlert();
				}
			});
		} else {
			boolean todos = false;
			if (clicoSharedPrefs.getBoolean("todos", false))
				todos = true;

			progressBarPromociones.setVisibility(View.VISIBLE);
			// Integer.parseInt(id) throws if the extra does not hold an integer.
			ArrayList<HashMap<String, String>> listadoSubcategorias = getArrayListFromListDatosGenerales(Integer.parseInt(id), selectedCityId, selectedLocalityId, todos);
			listViewPromociones = (ListView) findViewById(R.id.myListViewPromocionesPromociones);
			textViewListEmpty = (TextView) findViewById(R.id.textViewListEmpty);

			if (listadoSubcategorias == null || listadoSubcategorias.isEmpty()) {
				progressBarPromociones.setVisibility(View.GONE);
				listViewPromociones.setVisibility(View.GONE);
				textViewListEmpty.setVisibility(View.VISIBLE);
			} else {
				listViewPromociones.setVisibility(View.VISIBLE);
				textViewListEmpty.setVisibility(View.GONE);
				progressBarPromociones.setVisibility(View.GONE);

				if (listViewPromociones.getAdapter() == null) {
					DradaNorPromocionesSubcategoriasListAdapter adapter = new DradaNorPromocionesSubcategoriasListAdapter(
							PromocionesSubcategoriasActivityList.this, listadoSubcategorias);

					listViewPromociones.setAdapter(adapter);
				} else {
					DradaNorPromocionesSubcategoriasListAdapter adapter = (DradaNorPromocionesSubcategoriasListAdapter) listViewPromociones
							.getAdapter();
					adapter.updateData(listadoSubcategorias);
					adapter.notifyDataSetChanged();
				}

				// Same row behaviour as in the server path: subsub "1" opens a deeper level of
				// this activity, anything else opens the business list.
				listViewPromociones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@SuppressWarnings("unchecked")
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						HashMap<String, String> o = (HashMap<String, String>) listViewPromociones.getItemAtPosition(position);

						if ("1".equals(o.get("subsub"))) {
							Log.d("PromocionesSubcategoria", "subsub");
							Intent myIntent = new Intent(PromocionesSubcategoriasActivityList.this, PromocionesSubcategoriasActivityList.class);
							myIntent.putExtra("categoria", o.get("subcategoria"));
							myIntent.putExtra("id", o.get("id"));
							myIntent.putExtra("distancia", distancia);
							PromocionesSubcategoriasActivityList.this.startActivityForResult(myIntent, 7100);
						} else {
							Intent myIntent = new Intent(PromocionesSubcategoriasActivityList.this, PromocionesNegociosListRowTypesActivity.class);
							myIntent.putExtra("subcategoria", o.get("subcategoria"));
							myIntent.putExtra("id", o.get("id"));
							myIntent.putExtra("distancia", distancia);
							PromocionesSubcategoriasActivityList.this.startActivityForResult(myIntent, 7100);
						}
					}
				});
			}
		}
	}

	private ArrayList<HashMap<String, String>> getArrayListFromListDatosGenerales(int categoriapadre, int idprovincia, int idpueblo, boolean todos) {
		/*
		 * Id subcategoria, subcategoria, número de apariciones, subsub
		 */
		ArrayList<HashMap<String, String>> listadoSubcategorias = new ArrayList<HashMap<String, String>>();
		// No records gives an empty list, which refresh shows as the empty state.
		if (ListaDatosGenerales.listaDatosGenerales == null || ListaDatosGenerales.listaDatosGenerales.isEmpty()) {
			return listadoSubcategorias;
		}

		for (DatoGeneral datogen : ListaDatosGenerales.listaDatosGenerales) {
			// The counter starts at zero for each record, so counts from different records are
			// combined only in addSubcategoria.
			int counter = 0;

			// In the further level the parent is a subcategory, and its rows are the subsubcategories.
			if (datogen.getCategorias().getIdCategoriaPadre() == categoriapadre || datogen.getCategorias().getIdSubCategoria() == categoriapadre) {
				if (todos) {
					for (DatoPoblacion datopueb : datogen.getListaPoblaciones()) {
						if (datopueb.getIdProvincia() == idprovincia) {
							counter += datopueb.getNumeroPromociones();
						}
					}
				} else {
					for (DatoPoblacion datopueb : datogen.getListaPoblaciones()) {
						if (datopueb.getIdProvincia() == idprovincia && datopueb.getIdPoblacion() == idpueblo) {
							counter += datopueb.getNumeroPromociones();
						}
					}
				}
				addSubcategoria(datogen.getCategorias(), categoriapadre, counter, listadoSubcategorias);
			}
		}
		return listadoSubcategorias;
	}

	/**
	 * Adds the promotions of a record to the row of its subcategory, or of its subsubcategory when
	 * the list is of the further level, and makes the row the first time.
	 */
	private void addSubcategoria(DatoCategoria datocat, int categoriapadre, int counter, ArrayList<HashMap<String, String>> listadoSubcategorias) {
		// Records with no promotions in the filtered area create no row, so a subcategory whose
		// counts are all zero never appears.
		if (counter == 0) return;
		// True at the deeper level, where the parent being shown is itself a subcategory and the
		// rows are its subsubcategories.
		boolean subsub = datocat.getIdSubCategoria() == categoriapadre;
		String id = String.valueOf(subsub ? datocat.getIdSubSubCategoria() : datocat.getIdSubCategoria());
		// Linear search by id. A matching row gets the counter added, and its name, notificaciones
		// and subsub stay as the first record set them.
		for (HashMap<String, String> fila : listadoSubcategorias) {
			if (fila.get("id").equals(id)) {
				fila.put("apariciones", String.valueOf(Integer.parseInt(fila.get("apariciones")) + counter));
				return;
			}
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("subcategoria", subsub ? datocat.getSubSubCategoria() : datocat.getSubCategoria());
		map.put("apariciones", String.valueOf(counter));
		map.put("notificaciones", datocat.getRecibirNotificaciones() ? "1" : "0");
		// The drill-down flag is "1" only on the first level, and only when the record names a
		// non-empty subsubcategory.
		if (!subsub && datocat.getSubSubCategoria() != null && !datocat.getSubSubCategoria().isEmpty())
			map.put("subsub", "1");
		else
			map.put("subsub", "0");
		listadoSubcategorias.add(map);
	}

	/*
	 * Ordena la lista por el orden lexicográfico de las ciudades.
	 */
	private void ordenarListasCities() {
		// Lists of zero or one name are already in order.
		if (cities == null || cities.isEmpty() || cities.size() <= 1) {
			return;
		}

		ArrayList<String> ciudades = new ArrayList<String>();
		ciudades.addAll(cities);
		ArrayList<Integer> ciudadesIds = new ArrayList<Integer>();
		ciudadesIds.addAll(citiesIds);

		// Compares every pair (i, j) with i before j and swaps when the name at i sorts after the
		// one at j, so after each outer step index i holds the smallest remaining name.
		for (int i = 0; i < ciudades.size() - 1; i++) {
			for (int j = i + 1; j < ciudades.size(); j++) {
				if (ciudades.get(i).compareToIgnoreCase(ciudades.get(j)) > 0) {
					// Hacemos el intercambio.
					// Intercambiamos la ciudad en la lista de nombres
					String ciudadaux = ciudades.get(i);
					ciudades.set(i, ciudades.get(j));
					ciudades.set(j, ciudadaux);
					// Intercambiamos el id en la lista de ids
					Integer iddaux = ciudadesIds.get(i);
					ciudadesIds.set(i, ciudadesIds.get(j));
					ciudadesIds.set(j, iddaux);
				}
			}
		}
		cities = ciudades;
		citiesIds = ciudadesIds;
	}

	/*
	 * Ordena la lista por el orden lexicográfico de las localidades.
	 */
	private void ordenarListasLocalities() {
		// Same sort for the localities. All four lists must have equal length, because each swap
		// touches the same two indexes in every one of them.
		if (localities == null || localities.isEmpty() || localities.size() <= 1) {
			return;
		}

		ArrayList<String> localidades = new ArrayList<String>();
		localidades.addAll(localities);
		ArrayList<Integer> localidadesIds = new ArrayList<Integer>();
		localidadesIds.addAll(localitiesIds);
		ArrayList<String> latitudes = new ArrayList<String>();
		latitudes.addAll(localitiesLatitude);
		ArrayList<String> longitudes = new ArrayList<String>();
		longitudes.addAll(localitiesLongitude);

		// Each swap moves the name, id, latitude and longitude together, so index i keeps
		// describing one town.
		for (int i = 0; i < localidades.size() - 1; i++) {
			for (int j = i + 1; j < localidades.size(); j++) {
				if (localidades.get(i).compareToIgnoreCase(localidades.get(j)) > 0) {
					// Hacemos el intercambio.
					// Intercambiamos la ciudad en la lista de nombres
					String ciudadaux = localidades.get(i);
					localidades.set(i, localidades.get(j));
					localidades.set(j, ciudadaux);
					// Intercambiamos el id en la lista de ids
					Integer iddaux = localidadesIds.get(i);
					localidadesIds.set(i, localidadesIds.get(j));
					localidadesIds.set(j, iddaux);
					// Intercambiamos las latitudes
					String latitudaux = latitudes.get(i);
					latitudes.set(i, latitudes.get(j));
					latitudes.set(j, latitudaux);
					// Intercambiamos las longitudes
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

	/**
	 * Returns true when any row's id parses to idSubCategoria. A non-numeric id throws
	 * NumberFormatException.
	 */
	private boolean isInList(int idSubCategoria, ArrayList<HashMap<String, String>> listadoSubcategorias) {
		boolean estaenlista = false;
		if (listadoSubcategorias == null || listadoSubcategorias.isEmpty()) {
			return estaenlista;
		}

		for (HashMap<String, String> subcategoria : listadoSubcategorias) {
			if (Integer.parseInt(subcategoria.get("id")) == idSubCategoria) {
				estaenlista = true;
				break;
			}
		}
		return estaenlista;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child that finishes with result code 7100 makes this screen finish as well, with 799
		// and an empty Intent. Any other result reruns setup, which rereads the stored province,
		// locality and ids so that choices made in the child show here. That includes 646 from a
		// nested instance's back press, 799 from a nested instance closing, and the return from
		// the settings screen.
		if (resultCode == 7100) {
			Intent resultado = new Intent();
			setResult(799, resultado);
			finish();
		} else {
			/*
			 * Carga las vistas que no cambian
			 */
			setup();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/*
	 *
	 * OnQueryTextListener
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		// Shorter queries only show a hint toast with the query appended; for example, "ab" gives
		// the hint and no search.
		if (query.length() < 3) {
			Toast.makeText(PromocionesSubcategoriasActivityList.this,
					"Introduce al menos 3 caracteres para realizar la búsqueda" + query, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(PromocionesSubcategoriasActivityList.this, "Buscando... " + query, Toast.LENGTH_SHORT)
					.show();

			// The box is emptied and loses focus before the search screen opens, so returning here
			// shows an empty, unfocused field.
			search.setQuery("", false);
			search.clearFocus();

			// The search screen receives the same filters the list uses, plus "promos" true; the
			// province and locality are passed as ids.
			Intent myIntent = new Intent(this, SearchActivityList.class);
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

		// Returning true marks the submit as handled, so the SearchView does not run its default
		// action.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// false leaves text changes to the SearchView's default handling; nothing is filtered
		// while typing.
		return false;
	}

	/**
	 * Records the name and, when the province adapter exists, selects it, falling back to
	 * Constants.DEFAULT_CITY when the name is not in the adapter. Only the name is stored here;
	 * the id is written when the spinner reports the selection to onItemSelected. commit writes
	 * synchronously.
	 */
	public void setCity(String city) {
		selectedCity = city;

		// Without an adapter the spinner is loaded, and the loader applies selectedCity once its
		// list is ready.
		if (adapterCities == null) {
			loadSpinnersWithPromotions();
		} else {
			int spinnerPosition = adapterCities.getPosition(selectedCity);

			if (spinnerPosition != AdapterView.INVALID_POSITION) {
				spinnerCities.setSelection(spinnerPosition);
			} else {
				selectedCity = Constants.DEFAULT_CITY;
				spinnerPosition = adapterCities.getPosition(selectedCity);
				spinnerCities.setSelection(spinnerPosition);
			}
		}

		SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
		clicoEditor.putString("city", selectedCity);
		clicoEditor.commit();
	}

	/**
	 * Same pattern as setCity for the locality spinner, falling back to Constants.DEFAULT_VILLAGE;
	 * only the name is stored, and the id comes from onItemSelected.
	 */
	public void setLocality(String locality) {
		Log.d("PromoSubcategorias", "setLocality: " + locality);

		selectedLocality = locality;

		// Without an adapter, loadLocalitiesSpinnerWithPromotions builds it and applies
		// selectedLocality there.
		if (adapterLocalities == null) {
			loadLocalitiesSpinnerWithPromotions();
		} else {
			int spinnerPosition = adapterLocalities.getPosition(selectedLocality);

			if (spinnerPosition != AdapterView.INVALID_POSITION) {
				spinnerLocalities.setSelection(spinnerPosition);
			} else {

				selectedLocality = Constants.DEFAULT_VILLAGE;
				spinnerPosition = adapterLocalities.getPosition(selectedLocality);
				spinnerLocalities.setSelection(spinnerPosition);
			}
		}

		SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
		clicoEditor.putString("locality", selectedLocality);
		clicoEditor.commit();
	}

	/**
	 * Loads all provinces in received order, unsorted, with the same selection fallback as
	 * loadSpinnersWithPromotions.
	 */
	private void loadSpinners() {
		// Cargamos los nombres de las ciudades
		CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();

		citiesAndLocalities.getCities(PromocionesSubcategoriasActivityList.this, new CitiesAndLocalities.CitiesAndLocalitiesResult() {
			@Override
			public void gotArray(JSONArray array) {
				cities = new ArrayList<String>();
				citiesIds = new ArrayList<Integer>();
				// An element that fails to parse is skipped after its stack trace is printed.
				for (int i = 0; i < array.length(); i++) {
					try {
						JSONObject obj = array.getJSONObject(i);
						cities.add(obj.getString("provincia"));
						citiesIds.add(Integer.valueOf(obj.getInt("id")));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				adapterCities = new ArrayAdapter<String>(PromocionesSubcategoriasActivityList.this,
						R.layout.white_spinner,
						cities);
				adapterCities.setDropDownViewResource(R.layout.spinner_item);
				spinnerCities.setAdapter(adapterCities);

				// The selection applied below is reported to onItemSelected, which stores the id
				// and may reload the localities.
				spinnerCities.setOnItemSelectedListener(PromocionesSubcategoriasActivityList.this);

				int spinnerPosition = adapterCities.getPosition(selectedCity);

				if (spinnerPosition != AdapterView.INVALID_POSITION) {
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
	}

	/**
	 * Fills the province spinner with the provinces that have promotions for category id, from the
	 * server or from ListaDatosGenerales, sorts them, and selects selectedCity or
	 * Constants.DEFAULT_CITY. Once the spinner reports that selection, onItemSelected stores the
	 * id, reloads the localities if the id changed, and calls refresh.
	 */
	private void loadSpinnersWithPromotions() {
		if (!ListaDatosGenerales.actualizado) {

			// Before the request the list is shown again and its adapter notified, hiding any
			// empty-state text left from an earlier refresh.
			if (listViewPromociones != null) {
				listViewPromociones.setVisibility(View.VISIBLE);
				DradaNorPromocionesSubcategoriasListAdapter adapter = (DradaNorPromocionesSubcategoriasListAdapter) listViewPromociones.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			if (textViewListEmpty != null) {
				textViewListEmpty.setVisibility(View.GONE);
			}

			// Cargamos los nombres de las provincias con promociones
			CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
			citiesAndLocalities.getCitiesWithPromotions(PromocionesSubcategoriasActivityList.this,
					Integer.parseInt(id),
					-1,
					new CitiesAndLocalities.CitiesAndLocalitiesResult() {
						@Override
						public void gotArray(JSONArray array) {
							Log.d("PromocionesSubcategoriasActivityList", "UUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUU");
							Log.d("PromocionesSubcategoriasActivityList", array.toString());
							Log.d("PromocionesSubcategoriasActivityList", "UUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUU");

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

							// Sorting comes before the adapter is built, so the spinner shows
							// alphabetical order and its positions match citiesIds.
							ordenarListasCities();

							adapterCities = new ArrayAdapter<String>(PromocionesSubcategoriasActivityList.this,
									R.layout.white_spinner,
									cities);
							adapterCities.setDropDownViewResource(R.layout.spinner_item);
							spinnerCities.setAdapter(adapterCities);

							spinnerCities.setOnItemSelectedListener(PromocionesSubcategoriasActivityList.this);

							int spinnerPosition = adapterCities.getPosition(selectedCity);

							if (spinnerPosition != AdapterView.INVALID_POSITION) {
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
			// PROCEDIMIENTO LOCAL
			ArrayList<HashMap<String, String>> citylist = getCityListFromListDatosGenerales(Integer.parseInt(id));

			// Passing null makes getListNames and getListIds start from empty lists, so the fields
			// receive fresh lists.
			cities = getListNames(null, citylist);
			citiesIds = getListIds(null, citylist);
			ordenarListasCities();

			adapterCities = new ArrayAdapter<String>(PromocionesSubcategoriasActivityList.this,
					R.layout.white_spinner, cities);
			adapterCities.setDropDownViewResource(R.layout.spinner_item);
			spinnerCities.setAdapter(adapterCities);

			spinnerCities.setOnItemSelectedListener(PromocionesSubcategoriasActivityList.this);

			int spinnerPosition = adapterCities.getPosition(selectedCity);

			if (spinnerPosition != AdapterView.INVALID_POSITION) {
				spinnerCities.setSelection(spinnerPosition);
			} else {
				selectedCity = Constants.DEFAULT_CITY;
				spinnerPosition = adapterCities.getPosition(selectedCity);
				spinnerCities.setSelection(spinnerPosition);
			}
		}
	}

	private void loadLocalitiesSpinnerWithPromotions() {
		if (!ListaDatosGenerales.actualizado) {

			if (listViewPromociones != null) {
				listViewPromociones.setVisibility(View.VISIBLE);
				DradaNorPromocionesSubcategoriasListAdapter adapter = (DradaNorPromocionesSubcategoriasListAdapter) listViewPromociones.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			if (textViewListEmpty != null) {
				textViewListEmpty.setVisibility(View.GONE);
			}

			CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();
			citiesAndLocalities.getLocalitiesWithPromotions(PromocionesSubcategoriasActivityList.this,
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

							// Id for the default entry: 307, unless a town's name equals the
							// stored city name, in which case that town's id is used.
							int savedId = 307;
							// Compared case-insensitively against town names. The stored "city" is
							// the province name written by setCity and onItemSelected.
							String savedCity = clicoSharedPrefs.getString("city", "");
							for (int i = 0; i < array.length(); i++) {
								try {
									JSONObject obj = array.getJSONObject(i);
									String pueblo = obj.getString("pueblo");

									// Elements with an empty "pueblo" are skipped in all four
									// lists, keeping the lists the same length.
									if (!"".equals(pueblo)) {
										// A town named like the saved city supplies savedId. With
										// more than 10 elements it is inserted near the front with
										// default coordinates and also appended with its own;
										// otherwise it is added once, with default coordinates.
										// Example: towns A, B, C with saved name B give [A, B, C]
										// after the loop, and [default, A, B, C] after sorting and
										// the default entry, where the default entry carries B's
										// id.
										if (pueblo.equalsIgnoreCase(savedCity)) {
											savedId = Integer.parseInt(obj.getString("id"));

											if (array.length() > 10) {
												localities.add(Math.min(1, localities.size()), savedCity);
												localitiesIds.add(Math.min(1, localitiesIds.size()), Integer.valueOf(Integer.parseInt(obj.getString("id"))));
												localitiesLatitude.add(Math.min(1, localitiesLatitude.size()), "39.47024");
												localitiesLongitude.add(Math.min(1, localitiesLongitude.size()), "-0.3768049");

												localities.add(pueblo);
												localitiesIds.add(Integer.valueOf(obj.getInt("id")));
												localitiesLatitude.add(obj.getString("latitud"));
												localitiesLongitude.add(obj.getString("longitud"));
											} else {
												if (localities.size() > 0) {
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
							// Sorting runs before the default entry is added, so that entry always
							// stays first; the positions the loop inserted at are lost in the
							// sort.
							ordenarListasLocalities();
							localities.add(0, Constants.DEFAULT_VILLAGE);
							localitiesIds.add(0, savedId);
							localitiesLatitude.add(0, "39.47024");
							localitiesLongitude.add(0, "-0.3768049");

							// With more than 10 entries and the saved city name present, a second
							// entry with that name goes to index 1. It carries the id of the
							// locality of that name, and the two coordinate lists receive the stored
							// geo_city and geo_locality strings at that index. All four lists get
							// an insert, so they stay parallel.
							if (localities.size() > 10) {
								if (isInList(savedCity, localities)) {
									// Cogemos los datos guardados con la última geolocalización
									String geoCity = clicoSharedPrefs.getString("geo_city", "");
									String geoLocality = clicoSharedPrefs.getString("geo_locality", "");
									localities.add(1, savedCity);
									localitiesIds.add(1, Integer.valueOf(savedId));
									localitiesLatitude.add(1, geoCity);
									localitiesLongitude.add(1, geoLocality);
								}
							}
							adapterLocalities = new ArrayAdapter<String>(PromocionesSubcategoriasActivityList.this,
									R.layout.white_spinner, localities);
							adapterLocalities.setDropDownViewResource(R.layout.spinner_item);
							spinnerLocalities.setAdapter(adapterLocalities);
							spinnerLocalities.setOnItemSelectedListener(PromocionesSubcategoriasActivityList.this);
							int spinnerPosition = adapterLocalities.getPosition(selectedLocality);
							if (spinnerPosition != AdapterView.INVALID_POSITION) {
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
			// Procedimiento local
			int savedId = 307;
			int savedCityId = clicoSharedPrefs.getInt("id_city", -1);
			String savedCity = clicoSharedPrefs.getString("city", "");
			String geoCity = clicoSharedPrefs.getString("geo_city", "");
			String geoLocality = clicoSharedPrefs.getString("geo_locality", "");

			ArrayList<HashMap<String, String>> localitieslist = getLocalitiesListFromListDatosGenerales(savedCityId, Integer.parseInt(id));

			localities = new ArrayList<String>();
			localitiesIds = new ArrayList<Integer>();
			localitiesLatitude = new ArrayList<String>();
			localitiesLongitude = new ArrayList<String>();
			// Each getList helper copies the empty list it is given and appends values from
			// localitieslist in the same order, so the four lists are parallel before sorting.
			localities = getListNames(localities, localitieslist);
			localitiesIds = getListIds(localitiesIds, localitieslist);
			localitiesLatitude = getListLatitudes(localitiesLatitude, localitieslist);
			localitiesLongitude = getListLongitudes(localitiesLongitude, localitieslist);
			ordenarListasLocalities();

			localities.add(0, Constants.DEFAULT_VILLAGE);
			localitiesIds.add(0, savedId);
			localitiesLatitude.add(0, "39.47024");
			localitiesLongitude.add(0, "-0.3768049");

			// With more than 10 entries and the saved name present, a second copy goes to index 1,
			// with the stored geo_city and geo_locality strings in the coordinate lists.
			if (localities.size() > 10) {
				if (isInList(savedCity, localities)) {
					// The id is inserted before the name, so indexOf still reads the list without
					// the new entry and returns the index whose id belongs to the saved name.
					localitiesIds.add(1, localitiesIds.get(localities.indexOf(savedCity)));
					localities.add(1, savedCity);
					localitiesLatitude.add(1, geoCity);
					localitiesLongitude.add(1, geoLocality);
				}
			}

			adapterLocalities = new ArrayAdapter<String>(PromocionesSubcategoriasActivityList.this,
					R.layout.white_spinner, localities);
			adapterLocalities.setDropDownViewResource(R.layout.spinner_item);
			spinnerLocalities.setAdapter(adapterLocalities);
			spinnerLocalities.setOnItemSelectedListener(PromocionesSubcategoriasActivityList.this);
			int spinnerPosition = adapterLocalities.getPosition(selectedLocality);
			if (spinnerPosition != AdapterView.INVALID_POSITION) {
				spinnerLocalities.setSelection(spinnerPosition);
			} else {
				selectedLocality = Constants.DEFAULT_VILLAGE;
				spinnerPosition = adapterLocalities.getPosition(selectedLocality);
				spinnerLocalities.setSelection(spinnerPosition);
			}
		}
	}

	/**
	 * Returns the distinct provinces, in the order first met, that have at least one town with
	 * promotions in a record whose parent or subcategory id equals idcategoria. Each row holds
	 * "nombre" and "id".
	 */
	private ArrayList<HashMap<String, String>> getCityListFromListDatosGenerales(int idcategoria) {
		ArrayList<HashMap<String, String>> listadoProvincias = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;

		if (ListaDatosGenerales.listaDatosGenerales == null || ListaDatosGenerales.listaDatosGenerales.isEmpty()) {
			return listadoProvincias;
		}

		for (DatoGeneral datogen : ListaDatosGenerales.listaDatosGenerales) {
			if (datogen.getCategorias().getIdCategoriaPadre() == idcategoria || datogen.getCategorias().getIdSubCategoria() == idcategoria) {
				for (DatoPoblacion datopueb : datogen.getListaPoblaciones()) {
					// isCityInList scans the rows already built, so a province id seen again is
					// skipped and the first name seen is kept.
					if (datopueb.getNumeroPromociones() > 0 && !isCityInList(datopueb.getIdProvincia(), listadoProvincias)) {
						map = new HashMap<String, String>();
						map.put("nombre", datopueb.getProvincia());
						map.put("id", String.valueOf(datopueb.getIdProvincia()));

						listadoProvincias.add(map);
					}
				}
			}
		}
		return listadoProvincias;
	}

	/**
	 * Same as getCityListFromListDatosGenerales for the towns of province idcity, also keeping
	 * latitude and longitude as strings.
	 */
	private ArrayList<HashMap<String, String>> getLocalitiesListFromListDatosGenerales(int idcity, int idcategoria) {
		// id, nombre, latitud, longitud
		ArrayList<HashMap<String, String>> listadoPueblos = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;

		if (ListaDatosGenerales.listaDatosGenerales == null || ListaDatosGenerales.listaDatosGenerales.isEmpty()) {
			return listadoPueblos;
		}

		for (DatoGeneral datogen : ListaDatosGenerales.listaDatosGenerales) {
			if (datogen.getCategorias().getIdCategoriaPadre() == idcategoria || datogen.getCategorias().getIdSubCategoria() == idcategoria) {
				for (DatoPoblacion datopueb : datogen.getListaPoblaciones()) {
					// Duplicates are detected by town id, so one town appearing in several records
					// yields a single row.
					if (datopueb.getIdProvincia() == idcity && datopueb.getNumeroPromociones() > 0 && !isLocalityInList(datopueb.getIdPoblacion(), listadoPueblos)) {
						map = new HashMap<String, String>();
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
	 * Case-insensitive membership test by name; a null or empty list gives false.
	 */
	private boolean isInList(String ciudad, ArrayList<String> ciudades) {
		boolean esta = false;
		if (ciudades == null || ciudades.isEmpty()) {
			return esta;
		}

		for (String c : ciudades) {
			if (c.equalsIgnoreCase(ciudad)) {
				esta = true;
				break;
			}
		}
		return esta;
	}

	/**
	 * The ids stored as strings are parsed back to compare them; a non-numeric id throws
	 * NumberFormatException.
	 */
	private boolean isCityInList(int idprovincia, ArrayList<HashMap<String, String>> listaprovincias) {
		boolean esta = false;
		if (listaprovincias == null || listaprovincias.isEmpty()) {
			return esta;
		}

		for (HashMap<String, String> subcategoria : listaprovincias) {
			if (Integer.parseInt(subcategoria.get("id")) == idprovincia) {
				esta = true;
				break;
			}
		}
		return esta;
	}

	private boolean isLocalityInList(int idlocality, ArrayList<HashMap<String, String>> listapueblos) {
		boolean esta = false;
		if (listapueblos == null || listapueblos.isEmpty()) {
			return esta;
		}

		for (HashMap<String, String> subcategoria : listapueblos) {
			if (Integer.parseInt(subcategoria.get("id")) == idlocality) {
				esta = true;
				break;
			}
		}
		return esta;
	}

	/**
	 * Returns a new list holding the items of listaactual (none when null) followed by each row's
	 * "nombre", in row order.
	 */
	private ArrayList<String> getListNames(ArrayList<String> listaactual, ArrayList<HashMap<String, String>> lista) {
		ArrayList<String> listanombres = new ArrayList<String>();
		listanombres.addAll(listaactual == null ? new ArrayList<String>() : listaactual);
		if (lista == null || lista.isEmpty()) {
			return listanombres;
		}

		for (HashMap<String, String> nodo : lista) {
			String nombre = new String(nodo.get("nombre"));
			listanombres.add(nombre);
		}
		return listanombres;
	}

	@SuppressLint("UseValueOf")
	private ArrayList<Integer> getListIds(ArrayList<Integer> listaactual, ArrayList<HashMap<String, String>> lista) {
		ArrayList<Integer> listaids = new ArrayList<Integer>();
		listaids.addAll(listaactual == null ? new ArrayList<Integer>() : listaactual);
		if (lista == null || lista.isEmpty()) {
			return listaids;
		}

		for (HashMap<String, String> nodo : lista) {
			Integer id = new Integer(nodo.get("id"));
			listaids.add(id);
		}
		return listaids;
	}

	/**
	 * listaactual must not be null here, unlike in getListNames and getListIds, because it goes
	 * straight to addAll.
	 */
	private ArrayList<String> getListLatitudes(ArrayList<String> listaactual, ArrayList<HashMap<String, String>> lista) {
		ArrayList<String> listalatitudes = new ArrayList<String>();
		listalatitudes.addAll(listaactual);
		if (lista == null || lista.isEmpty()) {
			return listalatitudes;
		}

		for (HashMap<String, String> nodo : lista) {
			String nombre = new String(nodo.get("latitud"));
			listalatitudes.add(nombre);
		}
		return listalatitudes;
	}

	private ArrayList<String> getListLongitudes(ArrayList<String> listaactual, ArrayList<HashMap<String, String>> lista) {
		ArrayList<String> listalongitudes = new ArrayList<String>();
		listalongitudes.addAll(listaactual);
		if (lista == null || lista.isEmpty()) {
			return listalongitudes;
		}

		for (HashMap<String, String> nodo : lista) {
			String nombre = new String(nodo.get("longitud"));
			listalongitudes.add(nombre);
		}
		return listalongitudes;
	}


	/**
	 * Fills the locality spinner with every town of selectedCityId, without a promotion filter and
	 * without sorting. The default entry comes first, with id 307 and the default coordinates.
	 */
	private void loadLocalitiesSpinner() {
		CitiesAndLocalities citiesAndLocalities = new CitiesAndLocalities();

		citiesAndLocalities.getLocalitiesOfCity(PromocionesSubcategoriasActivityList.this,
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

						adapterLocalities = new ArrayAdapter<String>(PromocionesSubcategoriasActivityList.this,
								R.layout.white_spinner, localities);
						adapterLocalities.setDropDownViewResource(R.layout.spinner_item);
						spinnerLocalities.setAdapter(adapterLocalities);
						spinnerLocalities
								.setOnItemSelectedListener(PromocionesSubcategoriasActivityList.this);
						int spinnerPosition = adapterLocalities.getPosition(selectedLocality);

						if (spinnerPosition != AdapterView.INVALID_POSITION) {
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

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// One method serves both spinners, so the view id decides which one changed.
		switch (parent.getId()) {
			case R.id.sp_provincia:
				/*
				 * Obtenemos el valor de provincia seleccionado.
				 */
				selectedCity = spinnerCities.getSelectedItem().toString();
				int oldCityId = selectedCityId;
				selectedCityId = citiesIds.get(cities.indexOf(selectedCity)).intValue();

				SharedPreferences.Editor clicoEditor = clicoSharedPrefs.edit();
				clicoEditor.putString("city", selectedCity);
				clicoEditor.putInt("id_city", selectedCityId);
				// Both name and id are stored, so a later setup, or a child screen's setup,
				// restores the same province.
				clicoEditor.commit();

				// Android spinners report their initial selection once an adapter is set, so this
				// case also runs after each loadSpinnersWithPromotions. The locality reload happens only when
				// the id really changes, but refresh below always runs.
				if (oldCityId != selectedCityId) {
					loadLocalitiesSpinnerWithPromotions();
				}

				refresh();
				break;
			case R.id.sp_localidad:
				/*
				 * Obtenemos el valor de localidad seleccionado.
				 */
				selectedLocality = spinnerLocalities.getSelectedItem().toString();
				selectedLocalityId = localitiesIds.get(localities.indexOf(selectedLocality)).intValue();
				Log.d("PromoSubcategorias", "selectedLocalityId: " + selectedLocalityId);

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
	 * Moves the seek bar to the position of a distance in metres, using the same table as setup;
	 * values not in the table change nothing. It needs setup to have found the label and the seek
	 * bar first.
	 */
	public void setSliderWithDistance(String dist) {
		float metros = Float.parseFloat(dist);

		if (metros == 2000000) {
			textViewDistanceFilter.setText("Sin limite");
			seekBarDistanceFilter.setProgress(40);
		} else if (metros == 500) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(0);
		} else if (metros == 555) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(8);
		} else if (metros == 611) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(9);
		} else if (metros == 668) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(10);
		} else if (metros == 723) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(11);
		} else if (metros == 778) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(12);
		} else if (metros == 833) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(13);
		} else if (metros == 898) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(14);
		} else if (metros == 1000) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(15);
		} else if (metros == 1142) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(16);
		} else if (metros == 1284) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(17);
		} else if (metros == 1326) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(18);
		} else if (metros == 1426) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(19);
		} else if (metros == 1568) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(20);
		} else if (metros == 1710) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(21);
		} else if (metros == 1851) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(22);
		} else if (metros == 2000) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(23);
		} else if (metros == 2214) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(24);
		} else if (metros == 2642) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(25);
		} else if (metros == 2856) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(26);
		} else if (metros == 3070) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(27);
		} else if (metros == 3284) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(28);
		} else if (metros == 3498) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(29);
		} else if (metros == 3712) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(30);
		} else if (metros == 3926) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(31);
		} else if (metros == 4140) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(32);
		} else if (metros == 4354) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(33);
		} else if (metros == 4568) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(34);
		} else if (metros == 4782) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(35);
		} else if (metros == 5000) {
			textViewDistanceFilter.setText(distancia);
			seekBarDistanceFilter.setProgress(38);
		}
	}

	/**
	 * Shows the no-connection message from Constants in the custom toast layout, centred on
	 * screen, for a short duration.
	 */
	private void showNetworkAlert() {
		LayoutInflater inflater = getLayoutInflater();
		View layout1 = inflater.inflate(R.layout.custom_toast,
				(ViewGroup) findViewById(R.id.toast_layout));

		TextView vt = (TextView) layout1.findViewById(R.id.toast_text_1);
		vt.setText(Constants.no_conexion_servidor);
		// To take account for multiple occasions (when the user press several
		// times a mark as favorite or reported button) the older toast
		// disappears
		if (toast != null) {
			toast.cancel();
		}
		toast = new Toast(this);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout1);
		toast.show();

	}

	@SuppressLint("InlinedApi") @SuppressWarnings("deprecation")
	public static boolean isLocationEnabled(Context context) {
		int locationMode = 0;
		String locationProviders;
		// From API 19 the location mode setting decides, and a missing setting counts as off.
		// Earlier versions count location as on when the allowed-providers string is not empty.
		if (Build.VERSION.SDK_INT >= 19) {
			try {
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			return locationMode != Settings.Secure.LOCATION_MODE_OFF;
		} else {
			locationProviders = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(locationProviders);
		}
	}

	public void showGeolocationAlert() {
		// The button opens the system settings screen with request code 0. When the user comes
		// back, onActivityResult sees a result other than 7100 and reruns setup.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Por favor activa el servicio de ubicación para acceder a todas las funcionalidades de CliCo")
				.setTitle("");
		builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				startActivityForResult(new Intent("android.settings.SETTINGS"), 0);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/*
	 *
	 * On Handle Back Button
	 */
	@Override
	public void onBackPressed() {
		// Returns the launching Intent with the current distance under "distancia" and result code
		// 646, so the caller can read the distance chosen here.
		Intent intent = getIntent();
		intent.putExtra("distancia", distancia);
		setResult(646, intent);
		finish();
	}

	/*
	 *
	 * On Start Method
	 */
	@Override
	public void onStart() {
		/*
		 * Check the status of GPS. If is switched off the user is proposed to
		 * switch GPS on.
		 */
		super.onStart();
		// Runs on every start, including after returning from a child screen. With location on, a
		// new GoogleLocation request is made; otherwise the settings dialog appears each time.
		// refresh does not wait for the fix, so a request may use earlier stored coordinates or
		// the defaults.
		if (isLocationEnabled(this)) {
			/* User has at least one location provider on */
			googleLocation = new GoogleLocation();
			googleLocation.getLocation(PromocionesSubcategoriasActivityList.this, locationResult);
		} else {
			showGeolocationAlert();
		}
	}

	/**
	 * Stores the fix as strings under "latitude" and "longitude", the keys that refresh and
	 * onQueryTextSubmit read.
	 */
	public GoogleLocation.LocationResult locationResult = new GoogleLocation.LocationResult() {
		@Override
		public void gotLocation(Location location) {
			Log.d("ServiciosCategoriasFragmentGrid", "Got location: " + location);
			currentLocation = location;
			SharedPreferences.Editor editor = clicoSharedPrefs.edit();
			editor.putString("latitude", String.valueOf(currentLocation.getLatitude()));
			editor.putString("longitude", String.valueOf(currentLocation.getLongitude()));
			editor.commit();
		}

		@Override
		public void onError(String errorString) {
			// Errors are only logged, and the stored coordinates stay as they were.
			Log.d("ServiciosCategoriasFragmentGrid", "Geolocation error: " + errorString);
			/* No location available */
		}
	};
}
