/*
 * Lists one business's promotions, which arrive as a JSON array string in the "promociones" intent
 * extra. onCreate parses each object into a map of strings and hands the list to the promotions
 * adapter. A tap on a row copies some fields of that map into an intent that opens the detail
 * activity. If the extra is not valid JSON, or any object lacks an expected key, the JSONException
 * stops the setup before the adapter is set, so no promotion is listed.
 */
package com.dradanor.cityserviceandroid.promocions;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dradanor.adapters.DradaNorPromocionesDeNegocioAdapter;
import com.dradanor.cityserviceandroid.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromocionesDeNegocio extends FragmentActivity {

	/**
	 * Parsed array, kept in the field but used here only for the debug log.
	 */
	private JSONArray promociones;
  private ListView listView;
	// Claves para acceder al mapa
	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";
	
	@Override
  public void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
    setContentView(R.layout.promociones_negocio);
    String jsonArray = this.getIntent().getStringExtra("promociones");		
    try {
			this.promociones = new JSONArray(jsonArray);
			Log.d("PromocionesDeNegocio", "promociones: "+this.promociones);
			// Formar mapa con datos
			ArrayList<HashMap<String, String>> listadoPromociones = new ArrayList<HashMap<String, String>> ();
      // One map per array element, in array order, so list positions match the JSON order.
      for ( int i = 0; i < this.promociones.length(); i++)
      {
       // getString throws JSONException for a missing key, which abandons the whole list, not just
       // this entry.
       JSONObject negocio = this.promociones.getJSONObject(i);
       // Pass the results into an ArrayList<HashMap<String, String>>
      
             HashMap<String, String> map = new HashMap<String, String>();
             map.put("telefono", negocio.getString("telefono"));
             map.put("latitud", negocio.getString("latitud"));
             map.put("longitud", negocio.getString("longitud"));
             map.put("descripcion_suscriptor", negocio.getString("descripcion_suscriptor"));
             map.put("web", negocio.getString("web"));
             map.put("facebook", negocio.getString("facebook"));
             map.put("twitter", negocio.getString("twitter"));
             map.put("email", negocio.getString("email"));
             map.put("id_promocion", negocio.getString("id_promocion"));
             map.put("texto_1", negocio.getString("texto_1"));
             map.put("texto_2", negocio.getString("texto_2"));
             map.put("texto_3", negocio.getString("texto_3"));             
             // Keys are renamed: foto1 becomes fotopromo and foto2 becomes foto, and only foto is
             // passed to the detail screen.
             map.put("fotopromo", negocio.getString("foto1"));
             map.put("foto", negocio.getString("foto2"));
             map.put("descripcion", negocio.getString("descripcion"));             
             listadoPromociones.add(map);             
      }       
      DradaNorPromocionesDeNegocioAdapter adapter = new DradaNorPromocionesDeNegocioAdapter(this, listadoPromociones);
      listView = (ListView) findViewById(android.R.id.list);
      // The empty view shows when the array holds zero objects.
      listView.setEmptyView(findViewById(R.id.emptyList));      
      // Adaptador para la tabla
      listView.setAdapter(adapter);      
      // The clicked row's map comes back from the adapter by position and feeds the detail intent.
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Seleccionamos el registro
					 @SuppressWarnings("unchecked")
		       HashMap<String, String> promo = (HashMap<String, String>) listView.getItemAtPosition(position);
					// Lanzar actividad de detalle
         Intent myIntent = new Intent(PromocionesDeNegocio.this, PromocionesNegociosActivityDetail.class);
         // The detail screen's keys differ for two fields: nombre takes texto_1 and promocion
         // takes id_promocion.
         myIntent.putExtra("email", promo.get("email"));
         myIntent.putExtra("descripcion", promo.get("descripcion"));
         myIntent.putExtra("web", promo.get("web"));
         myIntent.putExtra("facebook", promo.get("facebook"));
         myIntent.putExtra("twitter", promo.get("twitter"));
         myIntent.putExtra("telefono", promo.get("telefono"));
         myIntent.putExtra("latitud", promo.get("latitud"));
         myIntent.putExtra("longitud", promo.get("longitud"));
         myIntent.putExtra("nombre", promo.get("texto_1"));
         myIntent.putExtra("foto", promo.get("foto"));
				 myIntent.putExtra("promocion", promo.get("id_promocion"));
	       startActivity(myIntent);
				}
			});      
		} catch (JSONException e) {
			// The error is only printed; the activity stays open with whatever was set up before
			// the failure.
			e.printStackTrace();
		}
  }
}
