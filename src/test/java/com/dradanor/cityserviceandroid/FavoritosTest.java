/*
 * Covers favourites from end to end. A logged-in user adds a bakery from its detail screen, opens
 * the list from the drawer, sees it with its raw distance in metres, opens it, and deletes it with
 * a long press. The test checks that the list empties and that exactly one delete request reaches
 * the stub backend.
 */
package com.dradanor.cityserviceandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dradanor.PruebaApp;
import com.dradanor.cityserviceandroid.service.ServiciosNegociosActivityDetail;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The user's favourite businesses. */
public class FavoritosTest extends PruebaApp {

	@Test
	public void losFavoritosSeListanSeAbrenYSeBorran() throws Exception {
		sesion("ana@correo.example");
		// Browsing from Benimaclet, 2248 m from the bakery.
		prefs().edit().putString("latitude", "39.4851").putString("longitude", "-0.3591").commit();
		// Builds the extras a list would pass to the detail screen; the empty contact fields leave
		// only the bakery's name, photo and comment count.
		Intent horno = new Intent().putExtra("comentarios", "1").putExtra("nombre", "Horno San Vicente").putExtra("email", "")
				.putExtra("web", "").putExtra("facebook", "").putExtra("twitter", "").putExtra("foto", "negocio1_grande.png");
		abrir(ServiciosNegociosActivityDetail.class, horno).findViewById(R.id.anadir_a_favoritos).performClick();
		esperar(() -> "Negocio añadido a favoritos".equals(toast()));

		MainActivity main = arrancar();
		main.eligeServicios();
		esperarLista(main, R.id.serviciosgridview);
		// Drawer row 3 is Favoritos. The test expects the home fragment to stay in the content
		// frame and FavoritosActivity to be started instead.
		tocar((ListView) main.findViewById(R.id.left_drawer), 3);
		esperar(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof InicioFragmentView);
		FavoritosActivity favoritos = abrir(FavoritosActivity.class, siguiente(FavoritosActivity.class));
		ListView lista = esperarLista(favoritos, android.R.id.list);
		esperar(() -> ((ListView) favoritos.findViewById(android.R.id.list)).getAdapter().getCount() == 1);
		assertEquals("Horno San Vicente", valor(lista, 0, "nombre"));
		// Unlike the search list, the distance here is shown as raw metres with one decimal,
		// "2248.0", not in km with a comma.
		assertEquals("2248.0", ((TextView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.mismarcaslistitemmismarcas3)).getText().toString());
		tocar(lista, 0);
		assertEquals("1", siguiente(ServiciosNegociosActivityDetail.class).getStringExtra("comentarios"));

		View fila = lista.getAdapter().getView(0, null, lista);
		// The long-press listener is called directly, with a freshly built row view, to reach the
		// delete confirmation.
		lista.getOnItemLongClickListener().onItemLongClick(lista, fila, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		esperar(() -> "Se ha borrado el favorito".equals(toast())
				&& ((ListView) favoritos.findViewById(android.R.id.list)).getAdapter().getCount() == 0);
		// Exactly one delete request, so confirming once must not send it twice.
		assertEquals(1, backend.peticiones("lista_favoritos_eliminar.php"));
	}
}
