/*
 * Drives the services screen twice per test, once with ListaDatosGenerales.actualizado false and
 * once with it true, so the categories grid, the subcategory lists and the level below them are
 * checked on both the server path and the cache path. abrirServicios starts MainActivity, sets the
 * flag, clicks the round services button and waits for the grid. Each test then taps rows, takes
 * the Intent the tap started and opens that activity from it, and asserts counts, row values,
 * extras and toasts. The label camino leads each assertion, so a failure names the path that
 * broke.
 */
package com.dradanor.cityserviceandroid.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import com.dradanor.PruebaApp;
import com.dradanor.cityserviceandroid.MainActivity;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.constants.Constants;
import com.dradanor.data.ListaDatosGenerales;

import org.junit.Test;

/** The business categories and subcategories, with the general data cache and without it. */
public class ServiciosTest extends PruebaApp {

	private MainActivity abrirServicios(boolean cache) throws Exception {
		MainActivity main = arrancar();
		// The flag is set after arrancar and before the click, so whatever start-up left in it is
		// replaced before the click loads the grid.
		ListaDatosGenerales.actualizado = cache;
		main.findViewById(R.id.button_redondo_servicios).performClick();
		esperarLista(main, R.id.serviciosgridview);
		return main;
	}

	@Test
	public void categoriasDeNegociosConSusFiltrosEnLosDosCaminos() throws Exception {
		for (boolean cache : new boolean[] { false, true }) {
			String camino = cache ? "cache" : "server";
			MainActivity main = abrirServicios(cache);
			GridView grid = (GridView) main.findViewById(R.id.serviciosgridview);
			// Both paths must give 11 categories, with four businesses in row 0 and none in row 9.
			assertEquals(camino, 11, grid.getAdapter().getCount());
			assertEquals(camino, "4", valor(grid, 0, "negocios"));
			assertEquals(camino, "0", valor(grid, 9, "negocios"));
			// Tapping the empty category only shows the no_business toast, while row 0 starts the
			// subcategory list with id "1".
			tocar(grid, 9);
			assertEquals(camino, Constants.no_business, toast());
			tocar(grid, 0);
			Intent subcategorias = siguiente(ServiciosSubcategoriasActivityList.class);
			assertEquals(camino, "1", subcategorias.getStringExtra("id"));
			ServiciosSubcategoriasActivityList alimentacion = abrir(ServiciosSubcategoriasActivityList.class, subcategorias);
			alimentacion.onBackPressed();
			// Robolectric does not pass results between activities on its own, so the back press's
			// result code and Intent are handed to main here. Idling the main looper lets main act
			// on them before the province spinner is expected to hold two entries.
			shadowOf(main).receiveResult(subcategorias, shadowOf(alimentacion).getResultCode(), shadowOf(alimentacion).getResultIntent());
			shadowOf(Looper.getMainLooper()).idle();
			esperar(() -> ((Spinner) main.findViewById(R.id.sp_provincia)).getAdapter().getCount() == 2);

			// Hands the grid, its count field and the categorias_new.php request name to the
			// shared place check, labelled with the path.
			lugaresDeLaRejilla(main, R.id.serviciosgridview, "negocios", "categorias_new.php", camino);
		}
	}

	@Test
	public void subcategoriasYSuSiguienteNivelEnLosDosCaminos() throws Exception {
		for (boolean cache : new boolean[] { false, true }) {
			String camino = cache ? "cache" : "server";
			MainActivity main = abrirServicios(cache);
			GridView grid = (GridView) main.findViewById(R.id.serviciosgridview);
			// Row 10 has a single subcategory. Row 1 has two, and the first carries subsub "1", so
			// tapping it opens ServiciosSubcategoriasActivityList again instead of a business
			// list.
			tocar(grid, 10);
			ServiciosSubcategoriasActivityList educacion = abrir(ServiciosSubcategoriasActivityList.class,
					siguiente(ServiciosSubcategoriasActivityList.class));
			ListView academias = esperarLista(educacion, R.id.myListViewServicios);
			esperar(() -> academias.getAdapter().getCount() > 0);
			assertEquals(camino, 1, academias.getAdapter().getCount());
			assertEquals(camino, "Academias", valor(academias, 0, "subcategoria"));

			tocar(grid, 1);
			ServiciosSubcategoriasActivityList restauracion = abrir(ServiciosSubcategoriasActivityList.class,
					siguiente(ServiciosSubcategoriasActivityList.class));
			ListView subcategorias = esperarLista(restauracion, R.id.myListViewServicios);
			esperar(() -> subcategorias.getAdapter().getCount() > 0);
			assertEquals(camino, 2, subcategorias.getAdapter().getCount());
			assertEquals(camino, "Restaurantes", valor(subcategorias, 0, "subcategoria"));
			assertEquals(camino, "1", valor(subcategorias, 0, "subsub"));
			tocar(subcategorias, 0);
			ServiciosSubcategoriasActivityList restaurantes = abrir(ServiciosSubcategoriasActivityList.class,
					siguiente(ServiciosSubcategoriasActivityList.class));
			ListView tipos = esperarLista(restaurantes, R.id.myListViewServicios);
			esperar(() -> tipos.getAdapter().getCount() > 0);
			assertEquals(camino, 2, tipos.getAdapter().getCount());
			assertEquals(camino, "Arroces", valor(tipos, 0, "subcategoria"));
			// The second type has no deeper level, so its tap starts
			// ServiciosNegociosListRowTypesActivity with id "2012".
			tocar(tipos, 1);
			assertEquals(camino, "2012", siguiente(ServiciosNegociosListRowTypesActivity.class).getStringExtra("id"));

			// Another province, here and in a list, brings its own localities.
			elegirLugar(restaurantes, "Zaragoza", "Zaragoza");
			// After the Zaragoza choice the third level holds a single type, and that type's
			// business list gets its own province choice.
			esperar(() -> tipos.getAdapter().getCount() == 1);
			tocar(tipos, 0);
			ServiciosNegociosListRowTypesActivity arroces = abrir(ServiciosNegociosListRowTypesActivity.class,
					siguiente(ServiciosNegociosListRowTypesActivity.class));
			elegirLugar(arroces, "Valencia", "Alboraya");
			// Clears preferences so the second iteration starts without the places picked in this
			// one.
			prefs().edit().clear().commit();
		}
	}
}
