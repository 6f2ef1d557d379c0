/*
 * Tests the promotions category grid and the subcategory screens below it, mostly twice. One pass
 * loads from the server (ListaDatosGenerales.actualizado false) and one from the general-data
 * cache (true), and the camino label names the pass in assertion messages. The checks cover
 * per-category counts, the empty-category toast, and how the distance bar maps to the distancia
 * request parameter. They also cover the distance handed back from subcategory screens, the
 * province and locality spinners, per-subcategory notification checkboxes, the stored state of
 * those checkboxes, and the server-down path.
 */
package com.dradanor.cityserviceandroid.promocions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dradanor.PruebaApp;
import com.dradanor.cityserviceandroid.MainActivity;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.constants.Constants;
import com.dradanor.data.ListaDatosGenerales;

import org.junit.Test;

public class PromocionesTest extends PruebaApp {

	/** Opens Promociones from the home button, with the general data cache or, without it, from the server. */
	private MainActivity abrirPromociones(boolean cache) throws Exception {
		MainActivity main = arrancar();
		// The flag is set after arrancar and just before the grid opens, so it picks which path
		// the grid's load takes.
		ListaDatosGenerales.actualizado = cache;
		main.findViewById(R.id.button_redondo_promociones).performClick();
		esperarLista(main, R.id.promocionesgridview);
		return main;
	}

	@Test
	public void categoriasConSusCuentasYFiltrosEnLosDosCaminos() throws Exception {
		for (boolean cache : new boolean[] { false, true }) {
			MainActivity main = abrirPromociones(cache);
			GridView grid = (GridView) main.findViewById(R.id.promocionesgridview);
			String camino = cache ? "cache" : "server";
			// Both paths must give 11 categories: index 0 has 3 promotions and index 9 has none.
			assertEquals(camino, 11, grid.getAdapter().getCount());
			assertEquals(camino, "Alimentación", valor(grid, 0, "categoria"));
			assertEquals(camino, "3", valor(grid, 0, "apariciones"));
			assertEquals(camino, "0", valor(grid, 9, "apariciones"));
			tocar(grid, 9);
			// Tapping an empty category only toasts no_promotions and opens nothing.
			assertEquals(camino, Constants.no_promotions, toast());
			tocar(grid, 0);
			Intent subcategorias = siguiente(PromocionesSubcategoriasActivityList.class);
			// The subcategory screen gets the category id as a string extra.
			assertEquals(camino, "1", subcategorias.getStringExtra("id"));
			// Back from the subcategories, the grid sets itself up again with the distance it got back.
			PromocionesSubcategoriasActivityList alimentacion = abrir(PromocionesSubcategoriasActivityList.class, subcategorias);
			((SeekBar) alimentacion.findViewById(R.id.volume_bar)).setProgress(23);
			// The back press sets the screen's result, which is handed to MainActivity by hand
			// with receiveResult. Progress 23 comes back as the distance and the grid's label then
			// reads "2000".
			alimentacion.onBackPressed();
			shadowOf(main).receiveResult(subcategorias, shadowOf(alimentacion).getResultCode(), shadowOf(alimentacion).getResultIntent());
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(camino, "2000", ((TextView) main.findViewById(R.id.textView)).getText().toString());
			// After coming back, the province spinner is refilled with its two entries.
			assertEquals(camino, 2, ((Spinner) main.findViewById(R.id.sp_provincia)).getAdapter().getCount());

			lugaresDeLaRejilla(main, R.id.promocionesgridview, "apariciones", "categorias.php", camino);
		}
	}

	@Test
	public void sinServidorLasCategoriasDejanDeCargarYAvisan() throws Exception {
		MainActivity main = arrancar();
		ListaDatosGenerales.actualizado = false;
		// The API URL property is pointed at the backend's caido path, so categories.php fails;
		// the progress bar must hide and no_conexion_servidor be toasted.
		System.setProperty("clico.api.url", backend.url() + "api/caido/");
		main.findViewById(R.id.button_redondo_promociones).performClick();
		esperar(() -> backend.peticiones("caido/categorias.php") > 0);
		esperar(() -> main.findViewById(R.id.cimbahomeprogressBar).getVisibility() == View.GONE);
		assertEquals(Constants.no_conexion_servidor, toast());
	}

	@Test
	public void laDistanciaFiltraDesdeElServidorPorPasos() throws Exception {
		MainActivity main = abrirPromociones(false);
		SeekBar barra = (SeekBar) main.findViewById(R.id.volume_bar);
		// Progress steps paired with the distancia the grid sends. Steps 0 and 7 both send 0.5, 8
		// sends 0.555, 23 sends 2.0 and 35 sends 4.782. Steps 36 and 38 both send 5.0, 40 sends
		// 2000.0 and 15 sends 1.0.
		int[] pasos = { 0, 7, 8, 23, 35, 36, 38, 40, 15 };
		String[] km = { "0.5", "0.5", "0.555", "2.0", "4.782", "5.0", "5.0", "2000.0", "1.0" };
		for (int i = 0; i < pasos.length; i++) {
			// A fresh baseline per step makes each wait match the request from that step alone.
			int antes = estable("categorias.php");
			barra.setProgress(pasos[i]);
			shadowOf(barra).getOnSeekBarChangeListener().onStopTrackingTouch(barra);
			esperar(() -> backend.peticiones("categorias.php") > antes);
			assertEquals(km[i], backend.ultimaPeticion("categorias.php").get("distancia"));
		}
		// After the last step (15, distancia 1.0) the label reads 1000 and the first category's
		// count drops from 3 to 2.
		assertEquals("1000", ((TextView) main.findViewById(R.id.textView)).getText().toString());
		esperar(() -> "2".equals(valor((GridView) main.findViewById(R.id.promocionesgridview), 0, "apariciones")));
	}

	@Test
	public void subcategoriasConCuentasSiguienteNivelYAvisosEnLosDosCaminos() throws Exception {
		for (boolean cache : new boolean[] { false, true }) {
			String camino = cache ? "cache" : "server";
			// The session is set again on every pass because the prefs are cleared at the end of
			// the loop.
			sesion("ana@correo.example");
			MainActivity main = abrirPromociones(cache);
			// Category index 1 has one subcategory with 2 promotions; tapping that subcategory
			// opens a further subcategory level rather than a list.
			tocar((GridView) main.findViewById(R.id.promocionesgridview), 1);
			PromocionesSubcategoriasActivityList restauracion = abrir(PromocionesSubcategoriasActivityList.class,
					siguiente(PromocionesSubcategoriasActivityList.class));
			ListView subcategorias = esperarLista(restauracion, R.id.myListViewPromocionesPromociones);
			assertEquals(camino, 1, subcategorias.getAdapter().getCount());
			assertEquals(camino, "Restaurantes", valor(subcategorias, 0, "subcategoria"));
			assertEquals(camino, "2", valor(subcategorias, 0, "apariciones"));

			tocar(subcategorias, 0);
			Intent alSiguienteNivel = siguiente(PromocionesSubcategoriasActivityList.class);
			PromocionesSubcategoriasActivityList restaurantes = abrir(PromocionesSubcategoriasActivityList.class, alSiguienteNivel);
			ListView tipos = esperarLista(restaurantes, R.id.myListViewPromocionesPromociones);
			assertEquals(camino, 2, tipos.getAdapter().getCount());
			assertEquals(camino, "Arroces", valor(tipos, 0, "subcategoria"));
			assertEquals(camino, "1", valor(tipos, 0, "apariciones"));
			tocar(tipos, 0);
			Intent arroces = siguiente(PromocionesNegociosListRowTypesActivity.class);
			// The first entry of the second level opens the business-promotion list with id 2011.
			assertEquals(camino, "2011", arroces.getStringExtra("id"));
			PromocionesNegociosListRowTypesActivity lista = abrir(PromocionesNegociosListRowTypesActivity.class, arroces);
			Spinner provincias = esperarLista(lista, R.id.sp_provincia);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			// The list screen has its own province spinner, filled with the same two provinces.
			assertEquals(camino, 2, provincias.getAdapter().getCount());
			// Another province brings its own localities.
			elegirLugar(lista, "Zaragoza", "Zaragoza");

			// Only the server pass requests promociones_subcategorias.php, so only that pass lets
			// it settle.
			if (!cache) estable("promociones_subcategorias.php");
			shadowOf(android.os.Looper.getMainLooper()).idle();
			int antes = backend.peticiones("config_notificaciones.php");
			// The checkbox is taken from the first row of the second-level list, which stays open
			// behind the business list.
			CheckBox aviso = (CheckBox) tipos.getChildAt(0).findViewById(R.id.categoriaslistitemimaageview);
			// The server path unticks it; on the next start the cache shows it unticked.
			assertEquals(camino, !cache, aviso.isChecked());
			aviso.performClick();
			esperar(() -> backend.peticiones("config_notificaciones.php") > antes);
			// Each click sends the opposite of the box's state: activado 0 on the server pass and
			// 1 on the cache pass, both with item_id 2011.
			assertEquals(camino, cache ? "1" : "0", backend.ultimaPeticion("config_notificaciones.php").get("activado"));
			assertEquals(camino, "2011", backend.ultimaPeticion("config_notificaciones.php").get("item_id"));

			// Back from the further level, the screen sets itself up again with the distance it got back.
			restaurantes.onBackPressed();
			// As with the grid, the further level's result is handed back by hand, and the first
			// level must rebuild its two-entry province spinner.
			shadowOf(restauracion).receiveResult(alSiguienteNivel, shadowOf(restaurantes).getResultCode(),
					shadowOf(restaurantes).getResultIntent());
			esperar(() -> ((Spinner) restauracion.findViewById(R.id.sp_provincia)).getAdapter().getCount() > 0);
			shadowOf(android.os.Looper.getMainLooper()).idle();
			assertEquals(camino, 2, ((Spinner) restauracion.findViewById(R.id.sp_provincia)).getAdapter().getCount());
			elegirLugar(restauracion, "Valencia", "Alboraya");
			// Clearing all prefs makes the next pass start with no session and no saved place.
			prefs().edit().clear().commit();
		}
	}

	@Test
	public void losAvisosDeUnaSubcategoriaPidenSesionYQuedanGuardados() throws Exception {
		// The subcategory screen is opened directly with id 201 and a distancia of 2000000,
		// without going through the grid.
		Intent intent = new Intent().putExtra("id", "201").putExtra("categoria", "Restaurantes").putExtra("distancia", "2000000");
		ListView anonimo = esperarLista(abrir(PromocionesSubcategoriasActivityList.class, intent), R.id.myListViewPromocionesPromociones);
		// Checkbox rows are only reachable as drawn children, so the test waits for two of them.
		esperar(() -> anonimo.getChildCount() == 2);
		((CheckBox) anonimo.getChildAt(1).findViewById(R.id.categoriaslistitemimaageview)).performClick();
		assertEquals(Constants.no_access_without_registered, toast());
		// Without a session the click only toasts, and not a single config_notificaciones.php
		// request is made.
		assertEquals(0, backend.peticiones("config_notificaciones.php"));

		sesion("ana@correo.example");
		ListView tipos = esperarLista(abrir(PromocionesSubcategoriasActivityList.class, intent), R.id.myListViewPromocionesPromociones);
		esperar(() -> tipos.getChildCount() == 2);
		((CheckBox) tipos.getChildAt(1).findViewById(R.id.categoriaslistitemimaageview)).performClick();
		// With a session the same click sends exactly one request.
		esperar(() -> backend.peticiones("config_notificaciones.php") == 1);
		ListView otraVez = esperarLista(abrir(PromocionesSubcategoriasActivityList.class, intent), R.id.myListViewPromocionesPromociones);
		esperar(() -> otraVez.getChildCount() == 2);
		// Reopened, row 1 reads notificaciones "0" and shows unticked, while row 0 stays ticked.
		assertEquals("0", valor(otraVez, 1, "notificaciones"));
		assertFalse(((CheckBox) otraVez.getChildAt(1).findViewById(R.id.categoriaslistitemimaageview)).isChecked());
		assertTrue(((CheckBox) otraVez.getChildAt(0).findViewById(R.id.categoriaslistitemimaageview)).isChecked());
	}
}
