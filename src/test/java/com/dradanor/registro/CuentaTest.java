/*
 * Covers the account flows through PreRegistroLogin and RegistrarseActivity: email log-in and its
 * rejections, password recovery, Facebook log-in, sign-up with its validation and a recreation,
 * and log-out. login() keeps main and the Intent it started. vuelveAInicioConSesion then passes
 * the finished screen's result code 777 and result Intent back to main, and expects the home
 * fragment and the stored email. The Facebook log-in reads its account from the simplefb.account
 * system property, which the @After method clears so one test's account cannot reach the next.
 * Server effects are checked through the requests recorded by backend.
 */
package com.dradanor.registro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dradanor.PruebaApp;
import com.dradanor.cityserviceandroid.InicioFragmentView;
import com.dradanor.cityserviceandroid.MainActivity;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.constants.Constants;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Logging in, recovering the password, Facebook, signing up and logging out. */
public class CuentaTest extends PruebaApp {

	/**
	 * Set by login() or by the log-out test; results are delivered to it.
	 */
	private MainActivity main;
	/**
	 * The Intent main started for the log-in screen, given back as the request when its result is
	 * delivered.
	 */
	private Intent alLogin;

	@After
	public void sinCuentaDeFacebook() {
		System.clearProperty("simplefb.account");
	}

	/** From the drawer's Registrarse, the log-in screen. */
	private PreRegistroLogin login() throws Exception {
		main = arrancar();
		// A device token must be in preferences before the drawer is used.
		esperar(() -> !prefs().getString("token", "").isEmpty());
		// Drawer position 5 is Registrarse.
		tocar((ListView) main.findViewById(R.id.left_drawer), 5);
		esperar(() -> true);
		alLogin = siguiente(PreRegistroLogin.class);
		return abrir(PreRegistroLogin.class, alLogin);
	}

	private static void escribir(Activity pantalla, int id, String texto) {
		((EditText) pantalla.findViewById(id)).setText(texto);
	}

	/** The screen has closed with a session: it hands the result back and the app goes home. */
	private void vuelveAInicioConSesion(Activity pantalla, String email) throws Exception {
		esperar(pantalla::isFinishing);
		assertEquals(777, shadowOf(pantalla).getResultCode());
		// Robolectric does not deliver the result itself, so it is handed to main by hand before
		// the home fragment is expected.
		shadowOf(main).receiveResult(alLogin, 777, shadowOf(pantalla).getResultIntent());
		esperar(() -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof InicioFragmentView);
		assertEquals(email, prefs().getString("email", ""));
	}

	@Test
	public void conEmailYContrasenaSeIniciaSesionYSeRegistraElDispositivo() throws Exception {
		PreRegistroLogin login = login();
		escribir(login, R.id.inputuser, "ana@correo.example");
		escribir(login, R.id.inputpassword, "secreta");
		login.findViewById(R.id.Blogin).performClick();
		vuelveAInicioConSesion(login, "ana@correo.example");
		// A successful log-in also stores the name and sexo "2", and the device token must reach
		// the backend under this email.
		assertEquals("Ana", prefs().getString("username", ""));
		assertEquals("2", prefs().getString("sexo", ""));
		esperar(() -> backend.tokens("ana@correo.example").contains(prefs().getString("token", "")));

		tocar((ListView) main.findViewById(R.id.left_drawer), 5);
		esperar(() -> true);
		PreRegistroLogin otraVez = abrir(PreRegistroLogin.class, siguiente(PreRegistroLogin.class));
		// With a session already open, the log-in screen shows session_initialized and finishes at
		// once.
		assertEquals(Constants.session_initialized, toast());
		assertTrue(otraVez.isFinishing());
	}

	@Test
	public void elLoginRechazaContrasenaMalaCamposVaciosYEmailMalFormado() throws Exception {
		PreRegistroLogin login = login();
		// Each row holds the email, the password and the toast expected. After all four rows, the
		// screen must still be open and no email stored.
		String[][] casos = {
				{ "ana@correo.example", "otra", Constants.email_or_password_not_valid },
				{ "ana@correo.example", "", Constants.type_email_password },
				{ "", "secreta", Constants.type_email_password },
				{ "ana@correo", "secreta", Constants.email_not_valid } };
		for (String[] caso : casos) {
			escribir(login, R.id.inputuser, caso[0]);
			escribir(login, R.id.inputpassword, caso[1]);
			login.findViewById(R.id.Blogin).performClick();
			esperar(() -> caso[2].equals(toast()));
		}
		assertTrue(!login.isFinishing() && prefs().getString("email", "").isEmpty());
	}

	@Test
	public void laContrasenaSeRecuperaConElEmail() throws Exception {
		PreRegistroLogin login = login();
		login.findViewById(R.id.botonOlvidado).performClick();
		// Without an email, recovery only asks for one. With it, recuperar_password.php must
		// receive that email.
		assertEquals(Constants.please_type_email, toast());
		escribir(login, R.id.inputuser, "ana@correo.example");
		login.findViewById(R.id.botonOlvidado).performClick();
		esperar(() -> Constants.email_sent_with_new_password.equals(toast()));
		assertEquals("ana@correo.example", backend.ultimaPeticion("recuperar_password.php").get("email"));
	}

	@Test
	public void conFacebookSeIniciaSesionConLaCuentaDelDispositivo() throws Exception {
		PreRegistroLogin sinCuenta = login();
		// With no property set there is no device account, so the click only shows a toast.
		sinCuenta.findViewById(R.id.facebookLogin).performClick();
		assertEquals("No hay ninguna cuenta de Facebook en este dispositivo", toast());

		// The semicolon-separated account must arrive with 1001 as id_facebook, and its male
		// gender must be stored as sexo "1".
		System.setProperty("simplefb.account", "1001;Luis;Pérez;luis@correo.example;05/14/1990;male");
		PreRegistroLogin login = login();
		login.findViewById(R.id.facebookLogin).performClick();
		vuelveAInicioConSesion(login, "luis@correo.example");
		assertEquals("1", prefs().getString("sexo", ""));
		assertEquals("1001", backend.ultimaPeticion("login_facebook.php").get("id_facebook"));
	}

	/** Picks a date in the date picker of the sign-up form. */
	private static void fecha(RegistrarseActivity alta, int anio) {
		alta.findViewById(R.id.dateBtn).performClick();
		DatePickerDialog selector = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 4 is May. That is why "14-5-1992" is shown
		// and "1992-5-14" is sent later.
		selector.updateDate(anio, 4, 14);
		selector.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the date listener has run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void unaCuentaNuevaSeCreaYLaQueYaExisteSeRechaza() throws Exception {
		PreRegistroLogin login = login();
		login.findViewById(R.id.button_registrarse).performClick();
		Intent alAlta = siguiente(RegistrarseActivity.class);
		ActivityController<RegistrarseActivity> formulario = Robolectric.buildActivity(RegistrarseActivity.class, alAlta).setup();
		RegistrarseActivity alta = formulario.get();
		escribir(alta, R.id.inputEmail, "ana@correo.example");
		escribir(alta, R.id.inputPassword, "clave1");
		escribir(alta, R.id.verificarInputPassword, "clave1");
		escribir(alta, R.id.registro_nombre, "Marta");
		escribir(alta, R.id.addingMyCP, "46001");
		// A date in next year is refused with birthdate_not_correct.
		fecha(alta, Calendar.getInstance().get(Calendar.YEAR) + 1);
		assertEquals(Constants.birthdate_not_correct, toast());
		fecha(alta, 1992);
		assertEquals("14-5-1992", ((TextView) alta.findViewById(R.id.inputfecha)).getText().toString());
		alta.findViewById(R.id.togglebuttonsexochica).performClick();
		assertTrue(alta.findViewById(R.id.togglebuttonsexochica).isSelected());

		// The first attempt uses the email of the existing account, so the backend must refuse it.
		alta.signupButtonClick(null);
		esperar(() -> "Ya existe una cuenta con ese email".equals(toast()));

		// Turned, the form keeps what was typed and the date picked.
		alta = formulario.recreate().get();
		// After the recreation only the email is retyped, so the password, name, postcode, date
		// and gender must have survived it for the sign-up to succeed.
		escribir(alta, R.id.inputEmail, "marta@correo.example");
		alta.signupButtonClick(null);
		esperar(alta::isFinishing);
		assertEquals(777, shadowOf(alta).getResultCode());
		// The form's result goes to the log-in screen first, which must then finish with 777 and
		// pass the session on to main.
		shadowOf(login).receiveResult(alAlta, 777, shadowOf(alta).getResultIntent());
		vuelveAInicioConSesion(login, "marta@correo.example");
		assertEquals("2", prefs().getString("sexo", ""));
		assertEquals("1992-5-14", backend.ultimaPeticion("alta_usuario.php").get("nacimiento"));
	}

	@Test
	public void elFormularioDeAltaPideTodosLosCamposYLaMismaContrasena() throws Exception {
		RegistrarseActivity alta = abrir(RegistrarseActivity.class, new Intent());
		alta.signupButtonClick(null);
		assertEquals("Asegúrate de que todos los campos tienen valores válidos", toast());
		assertTrue(((EditText) alta.findViewById(R.id.inputEmail)).getError() != null);
		escribir(alta, R.id.inputEmail, "marta@correo.example");
		escribir(alta, R.id.inputPassword, "clave1");
		escribir(alta, R.id.verificarInputPassword, "clave2");
		alta.signupButtonClick(null);
		// Mismatched passwords are reported as an error on the confirmation field, not as a toast.
		assertEquals("Las contraseñas no coinciden!", ((EditText) alta.findViewById(R.id.verificarInputPassword)).getError().toString());
		escribir(alta, R.id.verificarInputPassword, "clave1");
		escribir(alta, R.id.inputEmail, "marta@correo");
		alta.signupButtonClick(null);
		assertEquals(Constants.email_not_valid, toast());
		// None of the three invalid submissions may reach alta_usuario.php.
		assertEquals(0, backend.peticiones("alta_usuario.php"));
	}

	@Test
	public void alCerrarSesionSeBorraElTokenYLosDatosDelUsuario() throws Exception {
		sesion("ana@correo.example");
		main = arrancar();
		esperar(() -> !prefs().getString("token", "").isEmpty());
		String token = prefs().getString("token", "");
		// Drawer position 6 logs out. It must send one remove_device_token.php request with the
		// stored token and email, then empty the user's preferences and show home.
		tocar((ListView) main.findViewById(R.id.left_drawer), 6);
		esperar(() -> backend.peticiones("remove_device_token.php") == 1);
		assertEquals(token, backend.ultimaPeticion("remove_device_token.php").get("token"));
		assertEquals("ana@correo.example", backend.ultimaPeticion("remove_device_token.php").get("email"));
		assertEquals(Constants.session_closed, toast());
		assertEquals("", prefs().getString("email", ""));
		assertEquals("", prefs().getString("username", ""));
		assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof InicioFragmentView);
	}
}
