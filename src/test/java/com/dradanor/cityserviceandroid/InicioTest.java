/*
 * Robolectric tests of MainActivity's home screen. They cover the default fragment and drawer, the
 * province and locality spinners saved to shared preferences and reused by the service lists, and
 * the last known GPS location. That location is stored when present; with location turned off, the
 * screen shows an alert whose button opens the system settings. Each test starts the activity
 * through the inherited arrancar and reads results back through prefs and the fake backend's
 * request counts.
 */
package com.dradanor.cityserviceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dradanor.PruebaApp;
import com.dradanor.cityserviceandroid.service.ServiciosNegociosListRowTypesActivity;
import com.dradanor.cityserviceandroid.service.ServiciosSubcategoriasActivityList;
import com.dradanor.data.ListaDatosGenerales;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class InicioTest extends PruebaApp {

	@Test
	public void arrancaEnInicioConSusSeccionesLosDatosGeneralesYElToken() throws Exception {
		MainActivity main = arrancar();

		// Straight after start, the content frame must hold the home fragment, with no drawer tap
		// needed.
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof InicioFragmentView);
		ListView menu = (ListView) main.findViewById(R.id.left_drawer);
		// Eight drawer rows, where index 6 is the log-out entry; MainActivityTest taps that same
		// index and expects the no-session toast there.
		assertEquals(8, menu.getAdapter().getCount());
		assertEquals("Cerrar sesión", menu.getAdapter().getItem(6));
		assertEquals("Valencia", ((Spinner) main.findViewById(R.id.sp_provincia)).getSelectedItem());
		assertFalse(ListaDatosGenerales.listaDatosGenerales.isEmpty());
		// The token is written after start rather than during it, so the check goes through
		// esperar instead of a direct assertion.
		esperar(() -> prefs().getString("token", "").startsWith("instalacion-"));
	}

	@Test
	public void laProvinciaYLocalidadElegidasSeGuardanYLasUsanLasListas() throws Exception {
		MainActivity main = arrancar();
		Spinner provincias = (Spinner) main.findViewById(R.id.sp_provincia);
		final Spinner localidades = (Spinner) main.findViewById(R.id.sp_localidad);

		// Province index 1 must resolve to the second province (stored below as city with id_city
		// 2), which makes the screen request pueblos.php; estable lets that request settle before
		// a locality is picked from the new list.
		provincias.setSelection(1);
		estable("pueblos.php");
		elegir(localidades, "Calatayud");
		esperar(() -> prefs().getInt("id_locality", 0) == 402);
		assertEquals("Zaragoza", prefs().getString("city", ""));
		assertEquals(2, prefs().getInt("id_city", 0));
		assertEquals("Calatayud", prefs().getString("locality", ""));
		assertFalse(prefs().getBoolean("todos", true));

		main.eligeServicios();
		GridView grid = esperarLista(main, R.id.serviciosgridview);
		// The service grid's negocios counts follow the saved locality: 1 business in the first
		// category and 0 in the second.
		assertEquals("1", valor(grid, 0, "negocios"));
		assertEquals("0", valor(grid, 1, "negocios"));
		// With the cache, the business list opens on that locality.
		tocar(grid, 0);
		ServiciosSubcategoriasActivityList alimentacion = abrir(ServiciosSubcategoriasActivityList.class,
				siguiente(ServiciosSubcategoriasActivityList.class));
		tocar((ListView) esperarLista(alimentacion, R.id.myListViewServicios), 0);
		ListView panaderias = esperarLista(abrir(ServiciosNegociosListRowTypesActivity.class,
				siguiente(ServiciosNegociosListRowTypesActivity.class)), android.R.id.list);
		assertEquals("Panadería Calatayud", valor(panaderias, 0, "nombre"));

		// Returning home rebuilds the spinners from scratch; after pueblos.php reloads, the
		// locality spinner must show the saved choice again and id_locality must still be 402.
		main.eligeInicio();
		esperarLista(main, R.id.sp_localidad);
		estable("pueblos.php");
		// Idling the main looper runs pending main-thread work, so the spinner's selection is in
		// place before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Calatayud", ((Spinner) main.findViewById(R.id.sp_localidad)).getSelectedItem());
		assertEquals(402, prefs().getInt("id_locality", 0));
	}

	@Test
	public void guardaLaUltimaUbicacionYSinUbicacionOfreceLosAjustes() throws Exception {
		LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location aqui = new Location(LocationManager.GPS_PROVIDER);
		aqui.setLatitude(39.48);
		aqui.setLongitude(-0.36);
		aqui.setTime(System.currentTimeMillis());
		// The fake GPS fix is installed before arrancar so the activity finds it at start.
		shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, aqui);
		MainActivity main = arrancar();
		// Coordinates are stored as strings with the same digits the fix was given.
		esperar(() -> "39.48".equals(prefs().getString("latitude", null)));
		assertEquals("-0.36", prefs().getString("longitude", null));

		// With location disabled, going back home must raise the alert instead of reading a
		// position.
		shadowOf(gps).setLocationEnabled(false);
		main.eligeInicio();
		esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(alerta).getMessage().toString().contains("activa el servicio de ubicación"));
		// The alert's positive button must start an activity with ACTION_SETTINGS.
		alerta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent ajustes = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Settings.ACTION_SETTINGS, ajustes.getAction());
	}
}
