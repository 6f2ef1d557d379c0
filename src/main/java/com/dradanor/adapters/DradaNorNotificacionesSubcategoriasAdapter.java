/*
 * Binds a list of subcategory maps to rows that show a name and a notification checkbox, and sends
 * each checkbox change to the server. getView fills a row from its map and attaches a click
 * listener that passes the new checked state to configNotificaciones. configNotificaciones posts
 * that state together with the stored email. Each map's "notificaciones" value is the shared
 * state: the server callbacks write it and then rebind every row, so a failed request puts the
 * checkbox back to the stored value.
 */
package com.dradanor.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.constants.Constants;
import com.dradanor.imageloaders.ImageManager;
import com.dradanor.notificaciones.NotificacionesPorSubCategorias;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class DradaNorNotificacionesSubcategoriasAdapter extends BaseAdapter {

		/**
		 * Activity used for the inflater, the SharedPreferences lookup and the failure toasts.
		 */
		private NotificacionesPorSubCategorias dradaNorNotificacionesPorSubcategoriasActivityList;

		/**
		 * Row maps, read by the keys "subcategoria", "notificaciones" and "id"; only a successful
		 * request writes "notificaciones" back.
		 */
		private ArrayList<HashMap<String, String>> notificacionesSubcategorias_data;

		public ImageManager imageManager;
		
		/**
		 * Static, so every instance shares one inflater and each constructor replaces it.
		 */
		private static LayoutInflater mundoappnotificacionessubcategorias_inflater = null;
		
		private String myemail;

		public DradaNorNotificacionesSubcategoriasAdapter(NotificacionesPorSubCategorias notificacionesPorSubCategorias,
				ArrayList<HashMap<String, String>> result) {

			dradaNorNotificacionesPorSubcategoriasActivityList = notificacionesPorSubCategorias;

			notificacionesSubcategorias_data = result;
			
			mundoappnotificacionessubcategorias_inflater = (LayoutInflater) dradaNorNotificacionesPorSubcategoriasActivityList.
							getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageManager = new ImageManager(dradaNorNotificacionesPorSubcategoriasActivityList.getApplicationContext());

		}

		public int getCount() {
			return notificacionesSubcategorias_data.size();
		}

		public Object getItem(int position) {
			return notificacionesSubcategorias_data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Holds a row's views in the view's tag so a recycled row reuses them instead of calling
		 * findViewById again.
		 */
		public static class ViewContainer
		{
			public TextView nombre_negocio;
			public CheckBox mCheckBox;
		}

		/**
		 * Rows are inflated without a parent, which this lint suppression silences.
		 */
		@SuppressLint("InflateParams")
		public View getView(final int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			final ViewContainer viewContainer;

			
			if (vi == null) {

				vi = mundoappnotificacionessubcategorias_inflater.inflate(R.layout.notificaciones_por_subcategorias_item, null);
								
				viewContainer = new ViewContainer();
				
				viewContainer.nombre_negocio = (TextView) vi.findViewById(R.id.nombre_subcategoria); // nombre de la subcategoria
				viewContainer.mCheckBox = (CheckBox) vi.findViewById(R.id.categoriaslistitemimaageview);
				
				vi.setTag(viewContainer);

			} else {

				viewContainer = (ViewContainer) vi.getTag();

			}

			HashMap<String, String> categoria = notificacionesSubcategorias_data.get(position);
			viewContainer.nombre_negocio.setText(categoria.get("subcategoria"));
			
			String notificaciones = categoria.get("notificaciones");
			
			
			// Any value other than exactly "0", including a missing key, shows the box as checked.
			if("0".equals(notificaciones)){
				
				viewContainer.mCheckBox.setChecked(false);
				viewContainer.mCheckBox.setSelected(false);
				
			}else{
				
				viewContainer.mCheckBox.setChecked(true);
				viewContainer.mCheckBox.setSelected(true);
				
			}
				

			// A new listener is set at each bind, so a recycled view always acts for the position
			// it now shows.
			viewContainer.mCheckBox.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					
					// The CheckBox toggles itself before this listener runs, so isChecked already
					// gives the requested state. For example, a box bound from "0" that is clicked
					// reads true, and "1" is sent.
					HashMap<String, String> categoria = notificacionesSubcategorias_data.get(position);

					/** push notifications config*/
					if(viewContainer.mCheckBox.isChecked()){
						
						configNotificaciones(categoria.get("id"), true, viewContainer, categoria);
						
					}else{

						configNotificaciones(categoria.get("id"), false, viewContainer, categoria);
						
					}

				}

			});

			return vi;
		}

		
		/** Config Push notifications */
		
		private void configNotificaciones(String id, final Boolean activado, final ViewContainer viewContainer,
										  final HashMap<String, String> categoria) {
			
			/**user email*/
			SharedPreferences prefs = dradaNorNotificacionesPorSubcategoriasActivityList.getSharedPreferences(
					"clicoSharedPrefs", Context.MODE_PRIVATE);

			// An empty default means no stored email; then nothing is posted, and the map keeps
			// its old value.
			String email = prefs.getString("email", "");
			
			Log.d("DradanorNotificacionesSubcategoriasListAdapter", "id: " + id + ", activado: " + activado + ", email: " + email + ", tipo: categoria");

			if (!email.isEmpty()) {

				// The request carries the item id, the email, the fixed type "categoria" and the
				// wanted state.
				RequestParams rp = new RequestParams();

				rp.put("item_id", id);
				rp.put("email", email);
				rp.put("item_tipo", "categoria");
				
				// The Boolean is unboxed here, and the server gets "1" for on and "0" for off.
				if(activado){
					rp.put("activado", "1");	

				}else{
					rp.put("activado", "0");

				}
				
				ClicoAPI.post("config_notificaciones.php", rp, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						Log.d("DradanorNotificacionesSubcategoriasListAdapter",
								"Response: " + response);
						
						// This is the only place the map changes, and it happens after the server
						// answered with success.
						if(activado){
							
							viewContainer.mCheckBox.setChecked(true);
							viewContainer.mCheckBox.setSelected(true);
							
							categoria.put("notificaciones", "1");
							
						}else{

							viewContainer.mCheckBox.setChecked(false);
							viewContainer.mCheckBox.setSelected(false);
							
							categoria.put("notificaciones", "0");

						}
						// Rows show what their maps hold, also when this row's view now shows another one.
						notifyDataSetChanged();

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {

						Log.d("DradanorNotificacionesSubcategoriasListAdapter","Error: "+errorResponse);
						// Rebinding from the unchanged map returns this checkbox to its previous
						// state before the toast appears.
						notifyDataSetChanged();
						Toast.makeText(dradaNorNotificacionesPorSubcategoriasActivityList, Constants.no_conexion_servidor, Toast.LENGTH_SHORT).show();

					}

					// Same handling for error responses that arrive as a string instead of JSON.
					@Override
					public void onFailure(int statusCode, Header[] headers,String errorString, Throwable throwable) {

						Log.d("DradanorNotificacionesSubcategoriasListAdapter","Error: "+errorString);
						notifyDataSetChanged();
						Toast.makeText(dradaNorNotificacionesPorSubcategoriasActivityList, Constants.no_conexion_servidor, Toast.LENGTH_SHORT).show();

					}

				});
			}
		}
		
	}
