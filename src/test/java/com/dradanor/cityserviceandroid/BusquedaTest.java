/*
 * Exercises search against the stub backend. The services search is filtered by locality and by
 * the distance bar, and its rows open the detail screen or a call dialog. The promotions search
 * shows distances, and queries shorter than three characters start nothing. Each search waits for
 * its endpoint to settle so that counts and captured requests are final.
 */
package com.dradanor.cityserviceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dradanor.PruebaApp;
import com.dradanor.cityserviceandroid.promocions.PromocionesNegociosActivityDetail;
import com.dradanor.cityserviceandroid.service.ServiciosNegociosActivityDetail;
import com.dradanor.constants.Constants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Searching businesses and promotions. */
public class BusquedaTest extends PruebaApp {

	/** Types a query in the search box of the section shown and submits it. */
	private SearchActivityList buscar(MainActivity main, int seccion, int grid, String palabras) throws Exception {
		// 1 picks promotions and anything else picks services, the same indices as the drawer in
		// MainActivity.
		if (seccion == 1) main.eligePromociones();
		else main.eligeServicios();
		esperarLista(main, grid);
		((SearchView) main.findViewById(R.id.searchView_categorias_servicios)).setQuery(palabras, true);
		// Submitting the query only records the started intent under Robolectric, so the test
		// builds SearchActivityList from that intent itself.
		SearchActivityList busqueda = abrir(SearchActivityList.class, siguiente(SearchActivityList.class));
		esperarLista(busqueda, R.id.myListView);
		estable(seccion == 1 ? "buscar_promociones.php" : "buscar_palabras.php");
		return busqueda;
	}

	@Test
	public void losNegociosBuscadosSeFiltranYSeAbren() throws Exception {
		MainActivity main = arrancar();
		SearchActivityList hornos = buscar(main, 2, R.id.serviciosgridview, "horno");
		ListView lista = (ListView) hornos.findViewById(R.id.myListView);
		assertEquals(2, lista.getAdapter().getCount());
		assertEquals("Horno San Vicente", valor(lista, 0, "nombre"));
		assertEquals("Horno Benimaclet", valor(lista, 1, "nombre"));

		elegir((Spinner) hornos.findViewById(R.id.sp_localidad), "Alboraya");
		// No seeded bakery matches in Alboraya, so the list empties and the empty view shows.
		esperar(() -> ((ListView) hornos.findViewById(R.id.myListView)).getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, hornos.findViewById(R.id.emptyList).getVisibility());
		elegir((Spinner) hornos.findViewById(R.id.sp_localidad), Constants.DEFAULT_VILLAGE);
		esperar(() -> ((ListView) hornos.findViewById(R.id.myListView)).getAdapter().getCount() == 2);
		// Lets the requests from restoring the locality finish first, so the last captured request
		// is the one caused by the distance change.
		estable("buscar_palabras.php");
		SeekBar distancia = (SeekBar) hornos.findViewById(R.id.volume_bar);
		distancia.setProgress(6);
		// setProgress does not fire onStopTrackingTouch, so the test calls the listener directly,
		// as a finger lifting would.
		shadowOf(distancia).getOnSeekBarChangeListener().onStopTrackingTouch(distancia);
		esperar(() -> ((ListView) hornos.findViewById(R.id.myListView)).getAdapter().getCount() == 1);
		assertEquals("1.0", backend.ultimaPeticion("buscar_palabras.php").get("distancia"));

		ListView pan = (ListView) buscar(main, 2, R.id.serviciosgridview, "pan").findViewById(R.id.myListView);
		assertEquals("Pan de Cada Día", valor(pan, 1, "nombre"));
		tocar(pan, 0);
		assertEquals("1", siguiente(ServiciosNegociosActivityDetail.class).getStringExtra("comentarios"));
		// The second row does not open a screen; it asks for confirmation, and the positive button
		// starts the call to the number checked below.
		tocar(pan, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted before looking for the started intent.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("tel:961000020", lanzada().getDataString());
	}

	@Test
	public void lasPromocionesBuscadasSeAbren() throws Exception {
		// Standing in Benimaclet, 2.248 km from the bakery.
		prefs().edit().putString("latitude", "39.4851").putString("longitude", "-0.3591").commit();
		ListView lista = (ListView) buscar(arrancar(), 1, R.id.promocionesgridview, "pan").findViewById(R.id.myListView);
		assertEquals(1, lista.getAdapter().getCount());
		assertEquals("2x1 en pan de masa madre", valor(lista, 0, "texto_2"));
		// Shows truncation, not rounding: 2.248 km is shown as "2,24 km." with a comma decimal,
		// where rounding would give 2,25.
		assertEquals("2,24 km.", ((TextView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.metros)).getText().toString());
		tocar(lista, 0);
		assertEquals("1", siguiente(PromocionesNegociosActivityDetail.class).getStringExtra("promocion"));
	}

	@Test
	public void conMenosDeTresLetrasNoSeBusca() throws Exception {
		MainActivity main = arrancar();
		main.eligeServicios();
		esperarLista(main, R.id.serviciosgridview);
		((SearchView) main.findViewById(R.id.searchView_categorias_servicios)).setQuery("pa", true);
		// A two-letter query only raises the toast, and no search activity is started.
		assertTrue(toast().startsWith("Introduce al menos 3 caracteres"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
