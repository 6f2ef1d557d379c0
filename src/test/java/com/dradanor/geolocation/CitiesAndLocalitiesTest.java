/*
 * Calls CitiesAndLocalities.getCities with a callback that stores the array and turns onError into
 * a failure, waits for the array, then expects two provinces in the order shown.
 */
package com.dradanor.geolocation;

import static org.junit.Assert.assertEquals;

import com.dradanor.PruebaApp;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CitiesAndLocalitiesTest extends PruebaApp {

	@Test
	public void lasProvinciasLleganDelServidor() throws Exception {
		// A one-element array is used because the anonymous callback can only capture effectively
		// final locals.
		final JSONArray[] provincias = new JSONArray[1];
		new CitiesAndLocalities().getCities(RuntimeEnvironment.getApplication(), new CitiesAndLocalities.CitiesAndLocalitiesResult() {
			public void gotArray(JSONArray array) {
				provincias[0] = array;
			}

			public void onError(String message) {
				throw new AssertionError(message);
			}
		});
		esperar(() -> provincias[0] != null);
		assertEquals(2, provincias[0].length());
		assertEquals("Valencia", provincias[0].getJSONObject(0).getString("provincia"));
		assertEquals("Zaragoza", provincias[0].getJSONObject(1).getString("provincia"));
	}
}
