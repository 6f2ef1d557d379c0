/*
 * Loads the notification categories for the stored user from the server and shows them in a grid.
 * When the host activity is created, it checks for a connected Wi-Fi or mobile network and for a
 * stored email. If either is missing, it shows a custom toast and asks MainActivity to switch to
 * its start screen. Otherwise it shows an indeterminate progress bar and runs a background POST to
 * categorias.php. That task turns each category into a string map, then hides the bar and binds
 * the list to the grid through an adapter.
 */
package com.dradanor.notificaciones;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dradanor.adapters.DradaNorNotificacionesCategoriasAdapter;
import com.dradanor.cityserviceandroid.MainActivity;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.constants.Constants;
import com.dradanor.json.parser.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificacionesFragment extends Fragment {
	
	/**
	 * Static, so it is shared by every instance. onActivityCreated overwrites it with
	 * Constants.DEFAULT_USER_EMAIL, while the request itself sends the email from preferences.
	 */
	public static String usuario;
	public static final String TAG_FOTO_LISTA = "foto_";
	public static final String TAG_PREFERENCIAS_CP = "CP";
	public static final String TAG_CATEGORIA = "categoria";
	private static String TAG_ACTIVADO = "activado";
	private static String TAG_ID = "id";
	/**
	 * Static and reassigned to usuario before each load, so the initial value only holds until the
	 * first load.
	 */
	public static String TAG_EMAIL = "my_email";
	public static String TAG_CP_FROM_REGISTRATION = "CP";
	public Object onNotificationListener;
	/**
	 * Kept so that onDestroy can cancel a load that has not finished.
	 */
	private PostRequestDradaNorTask requestTask;
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";
	public static final String ITEM_NAME = "itemName";
	static final String TAG_FOTO_AMPLIADA = "foto__";
	GridView notificacionesFragmentlistactivity_lview;

	private final String TAG_PRODUCTS = "categorias";
	/**
	 * Written on the background thread in doInBackground.
	 */
	private JSONArray categorias = null;
	private final String TAG_IMAGEN = "imagen";
	/**
	 * Set in onAttach. Preference reads, view lookups, toasts and the network check all go through
	 * it.
	 */
	private Activity mActivity;
	private String registeredUserEmail;
	private ProgressBar nProgressBar;
	public String direccion_pagina_web;
	public String web_service;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_layout_notificaciones,
				container, false);
		return view;

	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (isNetworkAvailable() == false) {
			// The cast needs the host to be MainActivity, or a ClassCastException is thrown.
			showNoConnectionToast();

			((MainActivity) mActivity).eligeInicio();

		} else if (isNetworkAvailable() == true) {

			SharedPreferences prefs = this.mActivity
					.getSharedPreferences("clicoSharedPrefs",
							Context.MODE_PRIVATE);
			
			// The empty default stands for a user who has not registered, which the next check
			// rejects.
			registeredUserEmail = prefs.getString("email", "");

			if(registeredUserEmail.isEmpty()){
				
				makeInfoToast();
				((MainActivity) mActivity).eligeInicio();
				
			}else{
				
				// The views are looked up through the activity rather than the fragment's own
				// view. This works because the fragment's layout is part of the activity's
				// hierarchy by the time onActivityCreated runs.
				notificacionesFragmentlistactivity_lview = (GridView) mActivity
						.findViewById(R.id.notificacionesgridview);

				nProgressBar = (ProgressBar) mActivity
						.findViewById(R.id.nProgressBar);

				nProgressBar.setIndeterminate(true);

				nProgressBar.setVisibility(View.VISIBLE);

				usuario = Constants.DEFAULT_USER_EMAIL;

				TAG_EMAIL = usuario;

				// Runs with no arguments, because doInBackground reads the email from preferences
				// itself.
				requestTask = (PostRequestDradaNorTask) new PostRequestDradaNorTask()
						.execute();
				
			}
		}


	}
	public void showNoConnectionToast() {

		makeToast();

	}
	/**
	 * Inflates custom_toast, puts the no-connection message in it, and shows it as a short,
	 * centred toast.
	 */
	private void makeToast() {

		LayoutInflater inflater = mActivity.getLayoutInflater();
		View layout1 = inflater.inflate(R.layout.custom_toast, (ViewGroup) mActivity
				.findViewById(R.id.toast_layout));

		TextView vt = (TextView) layout1.findViewById(R.id.toast_text_1);
		vt.setText(Constants.no_conexion_servidor);

		Toast toast = new Toast(mActivity.getBaseContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout1);
		toast.show();

	}
	/**
	 * Returns true if any network whose type name is WIFI or MOBILE (ignoring case) is connected.
	 * For example, Wi-Fi disconnected and mobile connected gives true. With neither connected, it
	 * returns connected, which stays false.
	 */
	private boolean isNetworkAvailable() {
		boolean connected = false;

		ConnectivityManager cm = (ConnectivityManager) mActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		NetworkInfo[] netInfo = cm.getAllNetworkInfo();

		for (NetworkInfo ni : netInfo) {

			if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
				if (ni.isConnected()) {

					haveConnectedWifi = true;

				}

			}
			if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {

				if (ni.isConnected()) {

					haveConnectedMobile = true;

				}
			}
		}

		return haveConnectedWifi || haveConnectedMobile ? true : connected;
	}
	/**
	 * Works like makeToast, but uses the info layout and the not-registered message.
	 */
	private void makeInfoToast() {

		LayoutInflater inflater = mActivity.getLayoutInflater();
		View layout1 = inflater.inflate(R.layout.custom_info_toast, (ViewGroup) mActivity.findViewById(R.id.toast_info_layout));

		TextView vt = (TextView) layout1.findViewById(R.id.toast_text_1);
		vt.setText(Constants.no_access_without_registered);

		Toast toast = new Toast(mActivity.getBaseContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout1);
		toast.show();

	}
	/**
	 * Produces one map per category, holding the keys categoria, id, activado, imagen, foto_ and
	 * notificaciones.
	 */
	private class PostRequestDradaNorTask extends
			AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {

		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(
				String... uri) {

			// If the task is cancelled before it starts, it returns null without making any
			// request.
			if (!isCancelled()) {

				SharedPreferences prefs = NotificacionesFragment.this.mActivity
						.getSharedPreferences("clicoSharedPrefs",
								Context.MODE_PRIVATE);
				String email = prefs.getString("email", "");

				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("usuario", email));

				ArrayList<HashMap<String, String>> listadoCategorias = new ArrayList<HashMap<String, String>>();

				try {
					JSONParser jParser = new JSONParser();

					// Sends usuario=<email> as a POST to the base URL plus categorias.php.
					JSONObject json = jParser.makeHttpRequest(ClicoAPI
							.getBaseUrl() + "categorias.php", "POST", params);

					categorias = json.getJSONArray(TAG_PRODUCTS);
					Log.d("NotificacionesFragment", "categorias: "
							+ categorias);

					// Every field is read with getString, so a missing key throws a JSONException.
					// That ends the loop, but the maps already added stay in the list.
					for (int i = 0; i < categorias.length(); i++) {
						JSONObject c = categorias.getJSONObject(i);


						String servicios_categorias_grid = c
								.getString(TAG_CATEGORIA);
						String servicios_categorias_id = c.getString(TAG_ID);
						String servicios_categorias_activado = c
								.getString(TAG_ACTIVADO);

						String fotoFromJsonWithOutURL = c.getString(TAG_IMAGEN);

						HashMap<String, String> map = new HashMap<String, String>();

						map.put(TAG_CATEGORIA, servicios_categorias_grid);
						map.put(TAG_ID, servicios_categorias_id);
						map.put(TAG_ACTIVADO, servicios_categorias_activado);
						map.put(TAG_IMAGEN, fotoFromJsonWithOutURL);


						// Builds the full image address. For example, an imagen value of "agua"
						// gives ClicoAPI.getImgUrl() + "agua.png".
						String foto_ = (ClicoAPI.getImgUrl() + fotoFromJsonWithOutURL + ".png");
						map.put(TAG_FOTO_LISTA, foto_);

						map.put("notificaciones", c.getString("notificaciones"));
						

						listadoCategorias.add(map);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A task cancelled during the request returns null. AsyncTask then calls
				// onCancelled instead of onPostExecute.
				if (!isCancelled()) {
					return listadoCategorias;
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

			// Runs on the UI thread. result is not null here, because null is only returned from a
			// cancelled task.
			nProgressBar.setVisibility(View.GONE);

			DradaNorNotificacionesCategoriasAdapter adapter = new DradaNorNotificacionesCategoriasAdapter(
					NotificacionesFragment.this, result);

			notificacionesFragmentlistactivity_lview = (GridView) NotificacionesFragment.this.mActivity
					.findViewById(R.id.notificacionesgridview);

			notificacionesFragmentlistactivity_lview.setAdapter(adapter);
			adapter.notifyDataSetChanged();

		}

	}
	@Override
	public void onDestroy() {
		super.onDestroy();

		// cancel(true) also interrupts the background thread if the request is still running.
		if (requestTask != null
				&& requestTask.getStatus() != Status.FINISHED) {

			requestTask.cancel(true);

		}
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
}
