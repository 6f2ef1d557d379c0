/*
 * Delivers push messages end to end. A broadcast with the receive action must start
 * GcmIntentService; the test then runs that service's onHandleIntent itself, checks the posted
 * notification's text and fires its content intent to see which activity opens. The tipo extra
 * picks the destination: a promotion detail, a business detail, a category's business list, or
 * MainActivity for any other value. The objeto extra carries the JSON that screen is built from.
 */
package com.dradanor.cityserviceandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dradanor.PruebaApp;
import com.dradanor.cityserviceandroid.promocions.PromocionesNegociosActivityDetail;
import com.dradanor.cityserviceandroid.service.ServiciosNegociosActivityDetail;
import com.dradanor.cityserviceandroid.service.ServiciosNegociosListRowTypesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends PruebaApp {

	/** Delivers a push as the push service does, and returns the intent its notification opens. */
	private Intent push(String tipo, String objeto, String mensaje) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The intent carries the receive action with the app's package as its category, in the
		// form a push service delivers it.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		push.putExtra("tipo", tipo).putExtra("objeto", objeto).putExtra("message", mensaje);
		app.sendOrderedBroadcast(push, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast must lead to a started GcmIntentService; anything else fails here, before
		// the service runs.
		Intent alServicio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), alServicio.getComponent().getClassName());
		// The service is built and onHandleIntent is called directly with the very intent the
		// broadcast started it with.
		Robolectric.buildIntentService(GcmIntentService.class, alServicio).create().get().onHandleIntent(alServicio);

		NotificationManager avisos = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the first notification is read. cancelAll clears them afterwards, so the next
		// push's notification is again at index 0.
		Notification aviso = shadowOf(avisos).getAllNotifications().get(0);
		assertEquals(mensaje, shadowOf(aviso).getContentText());
		avisos.cancelAll();
		// Sending the content intent stands for the user tapping the notification; idling lets the
		// started activity be recorded.
		aviso.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void cadaPushAbreSuDestino() throws Exception {
		Intent promocion = push("promocion", "{\"email\":\"horno@sanvicente.example\",\"descripcion_promocion\":\"Dos por uno\","
				+ "\"web\":\"\",\"facebook\":\"\",\"twitter\":\"\",\"telefono\":\"961000001\",\"latitud\":\"39.47\","
				+ "\"longitud\":\"-0.37\",\"nombre\":\"Horno San Vicente\",\"foto2\":\"promo1_grande.png\",\"promocion\":\"1\"}",
				"2x1 en pan");
		PromocionesNegociosActivityDetail detallePromocion = abrir(PromocionesNegociosActivityDetail.class, promocion);
		// Opening a promotion from a push must request promociones_negocio.php exactly once.
		esperar(() -> backend.peticiones("promociones_negocio.php") == 1);
		assertEquals("Horno San Vicente", detallePromocion.getActionBar().getTitle());

		Intent negocio = push("negocio", "{\"id\":\"1\",\"email\":\"horno@sanvicente.example\",\"descripcion\":\"Pan\","
				+ "\"web\":\"\",\"facebook\":\"\",\"twitter\":\"\",\"telefono\":\"961000001\",\"latitud\":\"39.47\","
				+ "\"longitud\":\"-0.37\",\"nombre\":\"Horno San Vicente\",\"foto\":\"negocio1_grande.png\"}", "Nuevas ofertas");
		ServiciosNegociosActivityDetail detalleNegocio = abrir(ServiciosNegociosActivityDetail.class, negocio);
		// The business detail counts as loaded once its ofertas button becomes visible.
		esperar(() -> detalleNegocio.findViewById(R.id.ofertas).getVisibility() == View.VISIBLE);

		Intent categoria = push("categoria", "{\"id\":\"101\",\"categoria\":\"Panaderías\"}", "Novedades en panaderías");
		ServiciosNegociosListRowTypesActivity lista = abrir(ServiciosNegociosListRowTypesActivity.class, categoria);
		// The category push opens a list that must end up with three businesses.
		esperar(() -> ((ListView) lista.findViewById(android.R.id.list)).getAdapter() != null
				&& ((ListView) lista.findViewById(android.R.id.list)).getAdapter().getCount() == 3);

		// An unknown tipo with an empty object falls back to opening MainActivity.
		Intent otro = push("aviso", "{}", "Hola");
		assertEquals(MainActivity.class.getName(), otro.getComponent().getClassName());
	}
}
