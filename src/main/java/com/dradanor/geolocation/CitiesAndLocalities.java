/*
 * Fetches lists of provinces and of towns from the backend through ClicoAPI.post and hands each
 * list to a caller-supplied CitiesAndLocalitiesResult. Every getter stores its callback in one of
 * two fields and builds form parameters from the integer ids. It then posts to a PHP endpoint, and
 * its asynchronous response handler pulls a single named array out of the returned JSON object.
 * Province getters read the "provincias" array and report through resultCities, while town getters
 * read "pueblos" and report through resultLocalities. A JSON parse error or an HTTP failure
 * becomes a Spanish message passed to onError.
 */
package com.dradanor.geolocation;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dradanor.cityserviceandroid.api.ClicoAPI;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CitiesAndLocalities {
	private String TAG = "CitiesAndLocalities";
	
	/**
	 * Shared by getCities, getCitiesWithPromotions and getCitiesWithBusiness; resultLocalities is
	 * shared by the three locality getters.
	 */
	CitiesAndLocalitiesResult resultCities;
	/**
	 * The handlers read these fields when the response arrives, not the argument they were started
	 * with. So if a second getter of the same group is called before the first response comes
	 * back, both responses are delivered to the callback stored last.
	 */
	CitiesAndLocalitiesResult resultLocalities;
	
	/**
	 * Callers subclass this to receive results: gotArray gets the raw JSON array unchanged, and
	 * onError gets a user-facing Spanish message.
	 */
	public static abstract class CitiesAndLocalitiesResult {
		public abstract void gotArray(JSONArray array);
		public abstract void onError(String message);
	}
		
	/**
	 * Each id is sent as its decimal string, so idCategoria 3 and idSubCategoria 0 become
	 * categoria "3" and subcategoria "0" in the form body posted to promociones_provincias.php.
	 */
	public void getCitiesWithPromotions(final Context context, int idCategoria, int idSubCategoria, CitiesAndLocalities.CitiesAndLocalitiesResult cities){
		resultCities = cities;
		RequestParams params = new RequestParams();
		params.put("categoria", String.valueOf(idCategoria));
		params.put("subcategoria", String.valueOf(idSubCategoria));
		ClicoAPI.post("promociones_provincias.php", params, new JsonHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
		    	try {
					// getJSONArray throws JSONException when the key is absent or does not hold an
					// array. That routes to the catch below, so gotArray is never called with
					// null.
					JSONArray ciudades = object.getJSONArray("provincias");
					resultCities.gotArray(ciudades);
				} catch (JSONException e) {
					resultCities.onError("Se ha producido un error al obtener las ciudades con promociones");
					e.printStackTrace();
				}
		    }
		    // Two onFailure overloads are overridden because the library picks one by how the
		    // error body parses: the JSONObject form when it is a JSON object, the String form
		    // when it is plain text. Both send the caller the same message.
		    @Override
		    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		        // String concatenation prints a null errorResponse as "null" instead of throwing,
		        // so logging cannot break the error path.
		        Log.d(TAG, "Error: " + errorResponse);
		        resultCities.onError("Se ha producido un error al obtener las ciudades con promociones");
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable) {
		        Log.d(TAG, "Error: " + errorString);
		        resultCities.onError("Se ha producido un error al obtener las ciudades con promociones");
		    }
		});
	}
	
	/**
	 * Follows the same flow as the province version, but also sends the selected province id as
	 * "provincia" and reads the "pueblos" array into resultLocalities.
	 */
	public void getLocalitiesWithPromotions(final Context context, int idCity, int idCategoria, int idSubCategoria, CitiesAndLocalities.CitiesAndLocalitiesResult cities){
		resultLocalities = cities;
		RequestParams params = new RequestParams();
		params.put("provincia", String.valueOf(idCity));
		params.put("categoria", String.valueOf(idCategoria));
		params.put("subcategoria", String.valueOf(idSubCategoria));
		ClicoAPI.post("promociones_pueblos.php", params, new JsonHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
		    	try {
					JSONArray pueblos = object.getJSONArray("pueblos");
					resultLocalities.gotArray(pueblos);
				} catch (JSONException e) {
					resultLocalities.onError("Se ha producido un error al obtener las localidades con promociones");
					e.printStackTrace();
				}
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		        Log.d(TAG, "Error: " + errorResponse);
		        resultLocalities.onError("Se ha producido un error al obtener las localidades con promociones");
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable) {
		        Log.d(TAG, "Error: " + errorString);
		        resultLocalities.onError("Se ha producido un error al obtener las localidades con promociones");
		    }
		});
	}
	
	/**
	 * Matches getCitiesWithPromotions except for the endpoint negocios_provincias.php and the
	 * error text. Any change to parsing or parameters has to be repeated in both methods.
	 */
	public void getCitiesWithBusiness(final Context context, int idCategoria, int idSubCategoria, CitiesAndLocalities.CitiesAndLocalitiesResult cities){
		resultCities = cities;
		RequestParams params = new RequestParams();
		params.put("categoria", String.valueOf(idCategoria));
		params.put("subcategoria", String.valueOf(idSubCategoria));
		ClicoAPI.post("negocios_provincias.php", params, new JsonHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
		    	try {
					JSONArray ciudades = object.getJSONArray("provincias");
					resultCities.gotArray(ciudades);
				} catch (JSONException e) {
					resultCities.onError("Se ha producido un error al obtener las ciudades con negocios");
					e.printStackTrace();
				}
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		        Log.d(TAG, "Error: " + errorResponse);
		        resultCities.onError("Se ha producido un error al obtener las ciudades con negocios");
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable) {
		        Log.d(TAG, "Error: " + errorString);
		        resultCities.onError("Se ha producido un error al obtener las ciudades con negocios");
		    }
		});
	}
	
	/**
	 * Matches getLocalitiesWithPromotions except for the endpoint negocios_pueblos.php and the
	 * error text. For example, idCity 7, idCategoria 2 and idSubCategoria 5 post provincia "7",
	 * categoria "2" and subcategoria "5".
	 */
	public void getLocalitiesWithBusiness(final Context context, int idCity, int idCategoria, int idSubCategoria, CitiesAndLocalities.CitiesAndLocalitiesResult cities){
		resultLocalities = cities;
		RequestParams params = new RequestParams();
		params.put("provincia", String.valueOf(idCity));
		params.put("categoria", String.valueOf(idCategoria));
		params.put("subcategoria", String.valueOf(idSubCategoria));
		ClicoAPI.post("negocios_pueblos.php", params, new JsonHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
		    	try {
					JSONArray pueblos = object.getJSONArray("pueblos");
					resultLocalities.gotArray(pueblos);
				} catch (JSONException e) {
					resultLocalities.onError("Se ha producido un error al obtener las localidades con negocios");
					e.printStackTrace();
				}
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		        Log.d(TAG, "Error: " + errorResponse);
		        resultLocalities.onError("Se ha producido un error al obtener las localidades con negocios");
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable) {
		        Log.d(TAG, "Error: " + errorString);
		        resultLocalities.onError("Se ha producido un error al obtener las localidades con negocios");
		    }
		});
	}
	
	public void getCities(final Context context, CitiesAndLocalities.CitiesAndLocalitiesResult cities){
		resultCities = cities;
		// Passes null instead of a RequestParams, so the request carries no form fields. This
		// relies on ClicoAPI.post accepting null params.
		ClicoAPI.post("provincias.php", null, new JsonHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
		    	try {
					JSONArray ciudades = object.getJSONArray("provincias");
					resultCities.gotArray(ciudades);
				} catch (JSONException e) {
					resultCities.onError("Se ha producido un error al obtener las ciudades");
					e.printStackTrace();
				}
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		        Log.d(TAG, "Error: " + errorResponse);
		        resultCities.onError("Se ha producido un error al obtener las ciudades");
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable) {
		        Log.d(TAG, "Error: " + errorString);
		        resultCities.onError("Se ha producido un error al obtener las ciudades");
		    }
		});
	}
	
	/**
	 * Sends only the province id. Unlike the promotion and business variants, no categoria or
	 * subcategoria filter is posted.
	 */
	public void getLocalitiesOfCity(final Context context, int idCity, CitiesAndLocalities.CitiesAndLocalitiesResult cities){
		resultLocalities = cities;
		RequestParams params = new RequestParams();
		params.put("provincia", String.valueOf(idCity));
		ClicoAPI.post("pueblos.php", params, new JsonHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
		    	try {
					JSONArray pueblos = object.getJSONArray("pueblos");
					resultLocalities.gotArray(pueblos);
				} catch (JSONException e) {
					resultLocalities.onError("Se ha producido un error al obtener las localidades");
					e.printStackTrace();
				}
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		        Log.d(TAG, "Error: " + errorResponse);
		        resultLocalities.onError("Se ha producido un error al obtener las localidades");
		    }
		    @Override
		    public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable) {
		        Log.d(TAG, "Error: " + errorString);
		        resultLocalities.onError("Se ha producido un error al obtener las localidades");
		    }
		});
	}
}
