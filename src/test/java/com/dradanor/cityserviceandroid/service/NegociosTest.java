/*
 * Tests the services path down to a subcategory's businesses and one business's detail against the
 * fake backend. The checks cover list order, the call or map dialog opened from a row, and the
 * per-business notification checkbox. They also cover comments, ratings and favourites, every
 * outward action of the detail, and its promotions, opened as a list or as a single promotion.
 * panaderias walks from the home screen through Servicios and the first category to the bakeries'
 * list, and horno opens that list's first business and waits until its detail has loaded. sesion
 * is set first wherever an action needs a logged-in user.
 */
package com.dradanor.cityserviceandroid.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dradanor.PruebaApp;
import com.dradanor.cityserviceandroid.MainActivity;
import com.dradanor.cityserviceandroid.FavoritosActivity;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.TwitterMobile;
import com.dradanor.cityserviceandroid.promocions.PromocionesDeNegocio;
import com.dradanor.cityserviceandroid.promocions.PromocionesNegociosActivityDetail;
import com.dradanor.constants.Constants;
import com.dradanor.notificaciones.NotificacionesActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** A subcategory's businesses, a business's detail and its promotions. */
public class NegociosTest extends PruebaApp {

	/** From the home screen: Servicios, Alimentación, Panaderías. */
	private ServiciosNegociosListRowTypesActivity panaderias() throws Exception {
		MainActivity main = arrancar();
		main.findViewById(R.id.button_redondo_servicios).performClick();
		tocar((GridView) esperarLista(main, R.id.serviciosgridview), 0);
		ServiciosSubcategoriasActivityList alimentacion = abrir(ServiciosSubcategoriasActivityList.class,
				siguiente(ServiciosSubcategoriasActivityList.class));
		tocar((ListView) esperarLista(alimentacion, R.id.myListViewServicios), 0);
		ServiciosNegociosListRowTypesActivity panaderias = abrir(ServiciosNegociosListRowTypesActivity.class,
				siguiente(ServiciosNegociosListRowTypesActivity.class));
		esperarLista(panaderias, android.R.id.list);
		// Letting detalle_negocios.php settle means callers read the list's final data.
		estable("detalle_negocios.php");
		return panaderias;
	}

	@Test
	public void losNegociosSeListanSuscriptoresPrimeroPorDistancia() throws Exception {
		// Standing in Benimaclet, its bakery is the nearest subscriber.
		prefs().edit().putString("latitude", "39.4851").putString("longitude", "-0.3591").commit();
		// The three names below must appear in this exact order for the stored position.
		ListView lista = (ListView) panaderias().findViewById(android.R.id.list);
		assertEquals(3, lista.getAdapter().getCount());
		assertEquals("Horno Benimaclet", valor(lista, 0, "nombre"));
		assertEquals("Horno San Vicente", valor(lista, 1, "nombre"));
		assertEquals("Pan de Cada Día", valor(lista, 2, "nombre"));
	}

	@Test
	public void cadaNegocioSeAbreOSeLlamaYSusAvisosQuedanGuardados() throws Exception {
		sesion("ana@correo.example");
		ServiciosNegociosListRowTypesActivity panaderias = panaderias();
		ListView lista = (ListView) panaderias.findViewById(android.R.id.list);
		tocar(lista, 0);
		// Row 0 opens the detail, passing the business name and a comments extra of "1".
		Intent ficha = siguiente(ServiciosNegociosActivityDetail.class);
		assertEquals("Horno San Vicente", ficha.getStringExtra("nombre"));
		assertEquals("1", ficha.getStringExtra("comentarios"));

		// Row 2 opens a dialog instead of the detail. Its positive button launches the call, and
		// after a second tap the neutral button launches the map.
		tocar(lista, 2);
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("tel:961000020", lanzada().getDataString());
		tocar(lista, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://maps.google.es/maps?q=39.47,-0.3765&z=10", lanzada().getDataString());

		// The row is built through getView so its checkbox can be clicked; the click must send
		// config_notificaciones.php with item_tipo negocio.
		lista.getAdapter().getView(0, null, lista).findViewById(R.id.categoriaslistitemimaageview).performClick();
		esperar(() -> backend.peticiones("config_notificaciones.php") == 1);
		assertEquals("negocio", backend.ultimaPeticion("config_notificaciones.php").get("item_tipo"));
		// Reopened, the first business reads notificaciones "0", its box is unticked and its
		// rating bar shows 4.0.
		ListView otraVez = (ListView) panaderias().findViewById(android.R.id.list);
		assertEquals("0", valor(otraVez, 0, "notificaciones"));
		View fila = otraVez.getAdapter().getView(0, null, otraVez);
		assertFalse(((CheckBox) fila.findViewById(R.id.categoriaslistitemimaageview)).isChecked());
		assertEquals(4.0f, ((RatingBar) fila.findViewById(R.id.coloredRatingBar1)).getRating(), 0);
	}

	/** The detail of the bakery Horno San Vicente, opened from its list. */
	private ServiciosNegociosActivityDetail horno() throws Exception {
		tocar((ListView) panaderias().findViewById(android.R.id.list), 0);
		ServiciosNegociosActivityDetail horno = abrir(ServiciosNegociosActivityDetail.class, siguiente(ServiciosNegociosActivityDetail.class));
		// The ofertas button becoming visible is taken as the sign that the detail has loaded.
		esperar(() -> horno.findViewById(R.id.ofertas).getVisibility() == View.VISIBLE);
		return horno;
	}

	/**
	 * Types the text into the comment box and taps send; it does not wait for any response.
	 */
	private void comentar(ServiciosNegociosActivityDetail negocio, String texto) {
		((EditText) negocio.findViewById(R.id.editTextComentario)).setText(texto);
		negocio.findViewById(R.id.enviarComentario).performClick();
	}

	@Test
	public void elNegocioSeComentaSeValoraSeGuardaEnFavoritosYLlevaASusDestinos() throws Exception {
		sesion("ana@correo.example");
		ServiciosNegociosActivityDetail horno = horno();
		assertEquals("Horno San Vicente", horno.getActionBar().getTitle());

		// opinar toggles the comments panel: the first tap shows it, the second hides it, and the
		// third shows it again with the comment list loaded.
		horno.findViewById(R.id.opinar).performClick();
		assertEquals(View.VISIBLE, horno.findViewById(R.id.comentarios).getVisibility());
		comentar(horno, "Pan buenísimo");
		esperar(() -> "Comentario enviado".equals(toast()));
		// A sent comment empties the input box.
		assertEquals("", ((EditText) horno.findViewById(R.id.editTextComentario)).getText().toString());
		horno.findViewById(R.id.opinar).performClick();
		assertEquals(View.GONE, horno.findViewById(R.id.comentarios).getVisibility());
		horno.findViewById(R.id.opinar).performClick();
		ListView comentarios = (ListView) horno.findViewById(R.id.listViewComentarios);
		// The list must hold exactly the one comment sent, shown with the user's name.
		esperar(() -> comentarios.getAdapter() != null && comentarios.getAdapter().getCount() == 1);
		View comentario = comentarios.getAdapter().getView(0, null, comentarios);
		assertEquals("Ana", ((TextView) comentario.findViewById(R.id.nombre_usuario)).getText().toString());

		((RatingBar) horno.findViewById(R.id.ratingBar)).setRating(2.0f);
		// The rating is set on the bar before sending and must arrive at the backend as puntuacion
		// "2.0".
		horno.findViewById(R.id.enviarValoracion).performClick();
		esperar(() -> "Valoración enviada".equals(toast()));
		assertEquals("2.0", backend.ultimaPeticion("valoracion_usuario.php").get("puntuacion"));

		horno.findViewById(R.id.anadir_a_favoritos).performClick();
		esperar(() -> "Negocio añadido a favoritos".equals(toast()));
		// Adding the same business a second time gives the already-in-favourites toast.
		horno.findViewById(R.id.anadir_a_favoritos).performClick();
		esperar(() -> "El negocio ya estaba incluido en tus favoritos".equals(toast()));
		horno.findViewById(R.id.cargando_favoritos).performClick();
		assertEquals(FavoritosActivity.class.getName(), lanzada().getComponent().getClassName());

		// This business has two promotions, so ofertas opens PromocionesDeNegocio;
		// unaSolaOfertaAbreSuPromocion covers the single-promotion case.
		horno.findViewById(R.id.ofertas).performClick();
		assertEquals(PromocionesDeNegocio.class.getName(), lanzada().getComponent().getClassName());
		horno.findViewById(R.id.ir_mapas).performClick();
		assertEquals("https://maps.google.es/maps?q=39.4702,-0.3768&z=10", lanzada().getDataString());
		horno.findViewById(R.id.telefono_llamar).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("tel:961000001", lanzada().getDataString());
		horno.findViewById(R.id.mandar_email).performClick();
		Intent correo = lanzada().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("horno@sanvicente.example", correo.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		horno.findViewById(R.id.myfacebookbutton).performClick();
		// The social buttons open the app's own screens and pass the page URL in an extra.
		assertEquals("http://facebook.example/hornosanvicente", lanzada().getStringExtra("TAG_FACEBOOK_URL"));
		horno.findViewById(R.id.mytwitterbutton).performClick();
		Intent twitter = lanzada();
		assertEquals(TwitterMobile.class.getName(), twitter.getComponent().getClassName());
		assertEquals("http://twitter.example/hornosv", twitter.getStringExtra("TAG_TWITTER_URL"));
		horno.findViewById(R.id.compartir_button).performClick();
		Intent compartir = lanzada().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared screenshot is a file URI whose file must not be empty.
		assertTrue(new File(compartir.getParcelableExtra(Intent.EXTRA_STREAM).toString().substring("file://".length())).length() > 0);
		horno.findViewById(R.id.ir_a_notificaciones).performClick();
		assertEquals(NotificacionesActivity.class.getName(), lanzada().getComponent().getClassName());
		horno.findViewById(R.id.boton_ir_al_inicio).performClick();
		assertEquals(MainActivity.class.getName(), lanzada().getComponent().getClassName());

		// The rating is shown back in the list.
		ListView lista = (ListView) panaderias().findViewById(android.R.id.list);
		// Back on the list, the user's 2.0 rating replaces the 4.0 shown before.
		View fila = lista.getAdapter().getView(0, null, lista);
		assertEquals(2.0f, ((RatingBar) fila.findViewById(R.id.coloredRatingBar1)).getRating(), 0);
	}

	@Test
	public void unNegocioConVariasPromocionesLasListaYCadaUnaAbreSuDetalle() throws Exception {
		horno().findViewById(R.id.ofertas).performClick();
		PromocionesDeNegocio promociones = abrir(PromocionesDeNegocio.class, lanzada());
		ListView lista = (ListView) promociones.findViewById(android.R.id.list);
		assertEquals(2, lista.getAdapter().getCount());
		tocar(lista, 1);
		Intent segunda = lanzada();
		// Row 1 opens the promotion with id "2".
		assertEquals("2", segunda.getStringExtra("promocion"));
		PromocionesNegociosActivityDetail detalle = abrir(PromocionesNegociosActivityDetail.class, segunda);
		detalle.findViewById(R.id.ir_mapas).performClick();
		assertEquals("https://maps.google.es/maps?q=39.4702,-0.3768&z=10", lanzada().getDataString());
	}

	@Test
	public void unaSolaOfertaAbreSuPromocion() throws Exception {
		// The detail is opened with a hand-built intent carrying the extras it reads, without
		// passing through the list.
		Intent marina = new Intent().putExtra("comentarios", "3").putExtra("nombre", "Arrocería La Marina").putExtra("email", "")
				.putExtra("web", "").putExtra("facebook", "").putExtra("twitter", "").putExtra("foto", "negocio3_grande.png");
		ServiciosNegociosActivityDetail negocio = abrir(ServiciosNegociosActivityDetail.class, marina);
		esperar(() -> negocio.findViewById(R.id.ofertas).getVisibility() == View.VISIBLE);
		negocio.findViewById(R.id.ofertas).performClick();
		Intent promocion = lanzada();
		assertEquals(PromocionesNegociosActivityDetail.class.getName(), promocion.getComponent().getClassName());
		// With a single offer, ofertas opens PromocionesNegociosActivityDetail directly for
		// promotion "3".
		assertEquals("3", promocion.getStringExtra("promocion"));
	}

	@Test
	public void unComentarioEnBlancoNoSeEnviaYSinSesionNoSeComenta() throws Exception {
		ServiciosNegociosActivityDetail anonimo = horno();
		// Without a session, opinar only toasts and leaves the comments panel hidden.
		anonimo.findViewById(R.id.opinar).performClick();
		assertEquals(Constants.no_access_without_registered, toast());
		assertEquals(View.GONE, anonimo.findViewById(R.id.comentarios).getVisibility());

		sesion("ana@correo.example");
		ServiciosNegociosActivityDetail horno = horno();
		horno.findViewById(R.id.opinar).performClick();
		// Empty input, input of only spaces, and input of spaces with newlines are each refused
		// with the prompt toast, and none of them is sent.
		for (String blanco : new String[] { "", "   ", " \n \n" }) {
			comentar(horno, blanco);
			assertEquals("Por favor, escribe un comentario", toast());
		}
		// A comment with letters in it is sent once, and the surrounding spaces arrive unchanged.
		comentar(horno, " a ");
		esperar(() -> backend.peticiones("comentarios_usuario.php") == 1);
		assertEquals(" a ", backend.ultimaPeticion("comentarios_usuario.php").get("comentario"));
	}
}
