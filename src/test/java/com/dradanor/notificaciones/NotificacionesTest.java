/*
 * Exercises the notification switches with a logged-in session. Categories come from the drawer in
 * MainActivity, and subcategories from NotificacionesPorSubCategorias, opened from a category row.
 * Each checkbox click must send config_notificaciones.php with the item id and the state, and a
 * later visit must show the stored state. Two more tests cover a load left pending across a
 * pause-stop-restart cycle and a save that fails, which must restore the checkbox and show the
 * connection toast.
 */
package com.dradanor.notificaciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dradanor.PruebaApp;
import com.dradanor.cityserviceandroid.MainActivity;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.constants.Constants;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The notification settings of categories and subcategories. */
public class NotificacionesTest extends PruebaApp {

	/** The row of a list or grid as the user sees it. */
	private static View fila(AbsListView lista, int posicion) {
		// Builds a row from the adapter rather than reading the list's children, so rows are
		// reachable before layout and each call asks the adapter again.
		return lista.getAdapter().getView(posicion, null, lista);
	}

	private static CheckBox casilla(AbsListView lista, int posicion) {
		return (CheckBox) fila(lista, posicion).findViewById(R.id.categoriaslistitemimaageview);
	}

	private AbsListView categorias(Activity pantalla) throws Exception {
		AbsListView grid = esperarLista(pantalla, R.id.notificacionesgridview);
		// Waits for all 11 categories, then reads the view from the screen again instead of
		// keeping the earlier reference.
		esperar(() -> ((AbsListView) pantalla.findViewById(R.id.notificacionesgridview)).getAdapter().getCount() == 11);
		return (AbsListView) pantalla.findViewById(R.id.notificacionesgridview);
	}

	@Test
	public void losAvisosDeCategoriasYSubcategoriasSeCambianYSeGuardan() throws Exception {
		sesion("ana@correo.example");
		MainActivity main = arrancar();
		// Drawer position 4 opens the notification settings.
		tocar((ListView) main.findViewById(R.id.left_drawer), 4);
		AbsListView grid = categorias(main);
		assertTrue(casilla(grid, 0).isChecked());

		casilla(grid, 0).performClick();
		esperar(() -> !casilla(grid, 0).isChecked());
		// Unchecking the first category sends item_id "1" with activado "0".
		assertEquals("1", backend.ultimaPeticion("config_notificaciones.php").get("item_id"));
		assertEquals("0", backend.ultimaPeticion("config_notificaciones.php").get("activado"));

		// Row 0's image starts no activity, while row 1's opens its subcategories with
		// TAG_ID_NEGOCIO "2".
		fila(grid, 0).findViewById(R.id.mismarcaslistsimagesitemmismarcas).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		fila(grid, 1).findViewById(R.id.mismarcaslistsimagesitemmismarcas).performClick();
		Intent restauracion = siguiente(NotificacionesPorSubCategorias.class);
		assertEquals("2", restauracion.getStringExtra("TAG_ID_NEGOCIO"));
		ListView subcategorias = esperarLista(abrir(NotificacionesPorSubCategorias.class, restauracion), R.id.mymundoApplistview);
		esperar(() -> subcategorias.getAdapter().getCount() == 2);
		assertEquals("Cafeterías", valor(subcategorias, 1, "subcategoria"));
		casilla(subcategorias, 1).performClick();
		esperar(() -> !casilla(subcategorias, 1).isChecked());
		// Subcategory 202, the second under category 2, is switched off the same way.
		assertEquals("202", backend.ultimaPeticion("config_notificaciones.php").get("item_id"));

		// The next visit, also from a detail screen, shows what was kept.
		assertFalse(casilla(categorias(abrir(NotificacionesActivity.class, new Intent())), 0).isChecked());
		// On reopening, the first subcategory is still on and the one switched off above stays
		// off.
		ListView otraVez = esperarLista(abrir(NotificacionesPorSubCategorias.class, restauracion), R.id.mymundoApplistview);
		esperar(() -> otraVez.getAdapter().getCount() == 2);
		assertTrue(casilla(otraVez, 0).isChecked());
		assertFalse(casilla(otraVez, 1).isChecked());
	}

	/** A category's subcategories, opened as its row opens them. */
	private static ActivityController<NotificacionesPorSubCategorias> restauracion() {
		// setup() takes the activity through create, start and resume, as opening from the row
		// would.
		return Robolectric.buildActivity(NotificacionesPorSubCategorias.class, new Intent().putExtra("TAG_ID_NEGOCIO", "2")).setup();
	}

	@Test
	public void laListaQueSeDejaCargandoCargaAlVolver() throws Exception {
		sesion("ana@correo.example");
		List<Runnable> tareas = new ArrayList<>();
		// Every AsyncTask is queued instead of run, so the load is still pending while the screen
		// pauses, stops, restarts and resumes.
		ShadowPausedAsyncTask.overrideExecutor(tareas::add);
		ActivityController<NotificacionesPorSubCategorias> pantalla = restauracion();
		pantalla.pause().stop().restart().start().resume();
		// The queued tasks run on another thread only after that cycle, and the list must still
		// fill with both subcategories.
		new Thread(() -> tareas.forEach(Runnable::run)).start();
		ListView lista = esperarLista(pantalla.get(), R.id.mymundoApplistview);
		esperar(() -> lista.getAdapter().getCount() == 2);
	}

	@Test
	public void unAvisoQueNoSeGuardaVuelveASuEstadoYSeAvisa() throws Exception {
		sesion("ana@correo.example");
		ListView lista = esperarLista(restauracion().get(), R.id.mymundoApplistview);
		// Children must be laid out as well, because the click below goes to child 1 of the list
		// itself.
		esperar(() -> lista.getAdapter().getCount() == 2 && lista.getChildCount() == 2);
		// Points the API property at the backend's api/caido/ path, where the test expects the
		// save to fail.
		System.setProperty("clico.api.url", backend.url() + "api/caido/");
		((CheckBox) lista.getChildAt(1).findViewById(R.id.categoriaslistitemimaageview)).performClick();
		esperar(() -> Constants.no_conexion_servidor.equals(toast()));
		// After the error toast, the checkbox must go back to checked.
		esperar(() -> ((CheckBox) lista.getChildAt(1).findViewById(R.id.categoriaslistitemimaageview)).isChecked());
	}
}
