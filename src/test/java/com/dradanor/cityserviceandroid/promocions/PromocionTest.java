/*
 * Follows the promotions path from the home screen to the bakeries' promotion list and then one
 * promotion's detail, against the fake backend. The tests check the list content, refresh and
 * distance filter, and every action button of the detail. They also cover redeeming a promotion by
 * scanning a code: the scan result handed back to the detail decides between the success screen
 * and a specific error message. The helpers panaderias, detalle and escanear build on each other,
 * each returning the screen the next step needs.
 */
package com.dradanor.cityserviceandroid.promocions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dradanor.PruebaApp;
import com.dradanor.cityserviceandroid.Facebook;
import com.dradanor.cityserviceandroid.MainActivity;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.service.ServiciosNegociosActivityDetail;
import com.dradanor.constants.Constants;
import com.dradanor.notificaciones.NotificacionesActivity;
import com.dradanor.scanqr.ShowErrorMessageActivity;
import com.dradanor.scanqr.ShowOkMessageActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** A subcategory's promotions, a promotion's detail and redeeming it. */
public class PromocionTest extends PruebaApp {

	/** From the home screen: Promociones, Alimentación, Panaderías. */
	private PromocionesNegociosListRowTypesActivity panaderias() throws Exception {
		MainActivity main = arrancar();
		// Promotions are reached through the round home button here, not the drawer.
		main.findViewById(R.id.button_redondo_promociones).performClick();
		GridView grid = esperarLista(main, R.id.promocionesgridview);
		tocar(grid, 0);
		PromocionesSubcategoriasActivityList alimentacion = abrir(PromocionesSubcategoriasActivityList.class,
				siguiente(PromocionesSubcategoriasActivityList.class));
		// Row 0 of the first category's subcategory list is the bakeries.
		tocar(esperarLista(alimentacion, R.id.myListViewPromocionesPromociones), 0);
		PromocionesNegociosListRowTypesActivity panaderias = abrir(PromocionesNegociosListRowTypesActivity.class,
				siguiente(PromocionesNegociosListRowTypesActivity.class));
		esperarLista(panaderias, android.R.id.list);
		return panaderias;
	}

	/** The detail of the first promotion of the bakeries. */
	private PromocionesNegociosActivityDetail detalle() throws Exception {
		PromocionesNegociosListRowTypesActivity panaderias = panaderias();
		// Row 1 leads to the promotion detailed in these tests; row 0 is the one
		// unaDescripcionLargaSinSeparadorSeComparteEntera opens.
		tocar((ListView) panaderias.findViewById(android.R.id.list), 1);
		PromocionesNegociosActivityDetail detalle = abrir(PromocionesNegociosActivityDetail.class,
				siguiente(PromocionesNegociosActivityDetail.class));
		// The detail loads its promotion from promociones_negocio.php. The helper waits for at
		// least one such request and lets it settle, so callers see the loaded fields.
		esperar(() -> backend.peticiones("promociones_negocio.php") > 0);
		estable("promociones_negocio.php");
		return detalle;
	}

	@Test
	public void lasPromocionesDeUnaSubcategoriaSeListanYSeRefrescan() throws Exception {
		PromocionesNegociosListRowTypesActivity panaderias = panaderias();
		ListView lista = (ListView) panaderias.findViewById(android.R.id.list);
		assertEquals(3, lista.getAdapter().getCount());
		// texto_2 carries a promotion's text and nombre its business name.
		assertEquals("Café gratis", valor(lista, 0, "texto_2"));
		assertEquals("2x1 en pan de masa madre", valor(lista, 1, "texto_2"));
		assertEquals("Horno Benimaclet", valor(lista, 2, "nombre"));
		View fila = lista.getAdapter().getView(2, null, lista);
		// A row's distance label is built at getView time, so a fresh view of row 2 is checked for
		// the "km." ending.
		assertTrue(((TextView) fila.findViewById(R.id.metros)).getText().toString().endsWith("km."));

		// estable returns the request count at this point; it is the baseline that proves the
		// refresh made a new request rather than counting the one made on opening.
		int antes = estable("mostrar_promociones_subcategoria.php");
		shadowOf(panaderias).clickMenuItem(R.id.action_refresh);
		esperar(() -> backend.peticiones("mostrar_promociones_subcategoria.php") > antes);

		SeekBar distancia = (SeekBar) panaderias.findViewById(R.id.volume_bar);
		// On this screen, progress 6 is sent as distancia "1.0" and leaves two promotions; the
		// category grid in PromocionesTest maps its steps differently.
		distancia.setProgress(6);
		// Filtering is triggered from onStopTrackingTouch, which the test calls itself after
		// setProgress.
		shadowOf(distancia).getOnSeekBarChangeListener().onStopTrackingTouch(distancia);
		esperar(() -> ((ListView) panaderias.findViewById(android.R.id.list)).getAdapter().getCount() == 2);
		assertEquals("1.0", backend.ultimaPeticion("mostrar_promociones_subcategoria.php").get("distancia"));
	}

	@Test
	public void elDetalleDeUnaPromocionLlevaASusDestinos() throws Exception {
		// A session is set so the actions that need a logged-in user go through.
		sesion("ana@correo.example");
		PromocionesNegociosActivityDetail detalle = detalle();
		assertEquals("Horno San Vicente", detalle.getActionBar().getTitle());
		assertEquals("Lleva dos barras de pan de masa madre y paga solo una.",
				((TextView) detalle.findViewById(R.id.texto_descripcion)).getText().toString());

		detalle.findViewById(R.id.ir_mapas).performClick();
		// The map button launches a maps URL with the business's latitude, longitude and zoom 10.
		assertEquals("https://maps.google.es/maps?q=39.4702,-0.3768&z=10", lanzada().getDataString());

		detalle.findViewById(R.id.telefono_llamar).performClick();
		// Calling asks for confirmation first; only the dialog's positive button launches
		// ACTION_CALL with the business phone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent llamada = lanzada();
		assertEquals(Intent.ACTION_CALL, llamada.getAction());
		assertEquals("tel:961000001", llamada.getDataString());

		detalle.findViewById(R.id.mandar_email).performClick();
		// Email goes through a chooser, so the real intent is read from its EXTRA_INTENT extra.
		Intent correo = lanzada().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("horno@sanvicente.example", correo.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		detalle.findViewById(R.id.ficha_negocio).performClick();
		Intent ficha = lanzada();
		assertEquals(ServiciosNegociosActivityDetail.class.getName(), ficha.getComponent().getClassName());
		// The business card opens ServiciosNegociosActivityDetail with the comments extra "1".
		assertEquals("1", ficha.getStringExtra("comentarios"));

		detalle.findViewById(R.id.myfacebookbutton).performClick();
		Facebook facebook = abrir(Facebook.class, lanzada());
		// The social screen puts a WebView as the first child of its content view; the page it
		// loaded is the business's page.
		WebView pagina = (WebView) ((android.view.ViewGroup) facebook.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://facebook.example/hornosanvicente", shadowOf(pagina).getLastLoadedUrl());

		detalle.findViewById(R.id.compartir_button).performClick();
		Intent compartir = lanzada().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, compartir.getAction());
		File captura = new File(compartir.getParcelableExtra(Intent.EXTRA_STREAM).toString().substring("file://".length()));
		assertTrue(captura.length() > 0);
		// The share text begins with the business name followed by a blank line.
		assertTrue(compartir.getStringExtra(Intent.EXTRA_TEXT).startsWith("Horno San Vicente\n\n"));

		detalle.findViewById(R.id.ir_a_notificaciones).performClick();
		assertEquals(NotificacionesActivity.class.getName(), lanzada().getComponent().getClassName());
		detalle.findViewById(R.id.boton_ir_al_inicio).performClick();
		assertEquals(MainActivity.class.getName(), lanzada().getComponent().getClassName());
	}

	@Test
	public void unaDescripcionLargaSinSeparadorSeComparteEntera() throws Exception {
		tocar((ListView) panaderias().findViewById(android.R.id.list), 0);
		abrir(PromocionesNegociosActivityDetail.class, siguiente(PromocionesNegociosActivityDetail.class))
				.findViewById(R.id.compartir_button).performClick();
		Intent compartir = lanzada().getParcelableExtra(Intent.EXTRA_INTENT);
		// A long description with no separator is shared whole, followed directly by the share
		// suffix constant.
		assertTrue(compartir.getStringExtra(Intent.EXTRA_TEXT).contains("ofertas de temporada" + Constants.mensaje_compartir_clico));
	}

	/** Scans a code at the promotion's business, as the scanner app answers, and returns the screen it leads to. */
	private Intent escanear(PromocionesNegociosActivityDetail detalle, int resultado, String codigo, String formato) throws Exception {
		// The scan button launches the scanner's SCAN intent, and the scanned answer is fed back
		// with receiveResult. codigo or formato may be null to leave that extra empty.
		detalle.findViewById(R.id.scan_qr).performClick();
		Intent escaner = lanzada();
		assertEquals("com.google.zxing.client.android.SCAN", escaner.getAction());
		Intent leido = new Intent().putExtra(Constants.SCAN_RESULT, codigo).putExtra(Constants.SCAN_RESULT_FORMAT, formato);
		shadowOf(detalle).receiveResult(escaner, resultado, leido);
		return lanzada();
	}

	@Test
	public void unaPromocionSeCanjeaEscaneandoElQrDelNegocio() throws Exception {
		sesion("ana@correo.example");
		// Success needs QR_CODE content of the form code;business name, where the business is this
		// promotion's; the success screen shows both parts.
		Intent ok = escanear(detalle(), Activity.RESULT_OK, "HSV01;Horno San Vicente", "QR_CODE");
		ShowOkMessageActivity pantalla = abrir(ShowOkMessageActivity.class, ok);
		String texto = ((TextView) ((android.view.ViewGroup) pantalla.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
		assertTrue(texto, texto.contains("Horno San Vicente") && texto.contains("HSV01"));
	}

	@Test
	public void elCanjeRechazaUsosRepetidosCodigosAjenosYEscaneosFallidos() throws Exception {
		sesion("ana@correo.example");
		PromocionesNegociosActivityDetail detalle = detalle();
		// The first redemption succeeds, which is why the repeated code in the first case below
		// gets ERROR_PROMO_USED.
		assertEquals(ShowOkMessageActivity.class.getName(),
				escanear(detalle, Activity.RESULT_OK, "HSV01;Horno San Vicente", "QR_CODE").getComponent().getClassName());
		// Each case lists the content, the format and the expected message. The cases are a reuse,
		// another business's code, content with no separator, a non-QR format, a missing format
		// and missing content.
		String[][] casos = {
				{ "HSV01;Horno San Vicente", "QR_CODE", Constants.ERROR_PROMO_USED },
				{ "ALM03;Arrocería La Marina", "QR_CODE", Constants.ERROR_SUSCRIPTOR },
				{ "HSV01", "QR_CODE", Constants.SCAN_ERROR },
				{ "HSV01;Horno San Vicente", "EAN_13", Constants.SCAN_ERROR_NOT_VALID_FORMAT },
				{ "HSV01;Horno San Vicente", null, Constants.SCAN_ERROR_UNKNOWN_FORMAT },
				{ null, "QR_CODE", Constants.SCAN_ERROR_UNKNOWN_CONTENTS } };
		for (String[] caso : casos) {
			Intent error = escanear(detalle, Activity.RESULT_OK, caso[0], caso[1]);
			assertEquals(ShowErrorMessageActivity.class.getName(), error.getComponent().getClassName());
			assertEquals(caso[2], error.getStringExtra("message"));
		}
		// A cancelled scan reports the generic SCAN_ERROR.
		assertEquals(Constants.SCAN_ERROR, escanear(detalle, Activity.RESULT_CANCELED, null, null).getStringExtra("message"));

		// Removing the stored email ends the session; on the freshly opened detail, the scan
		// button then only toasts ERROR_NOT_REGISTERED_USER.
		prefs().edit().remove("email").commit();
		PromocionesNegociosActivityDetail anonimo = detalle();
		anonimo.findViewById(R.id.scan_qr).performClick();
		assertEquals(Constants.ERROR_NOT_REGISTERED_USER, toast());
	}
}
