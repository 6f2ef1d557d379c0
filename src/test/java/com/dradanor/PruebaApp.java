package com.dradanor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dradanor.cityserviceandroid.MainActivity;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.constants.Constants;
import com.dradanor.data.ListaDatosGenerales;
import com.dradanor.stub.StubBackend;

import java.io.File;
import java.util.HashMap;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests: the stub backend with its seed, and the app as at its first start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToastDeTexto.class)
public abstract class PruebaApp {

	protected StubBackend backend;

	@Before
	public void arrancarBackend() throws Exception {
		if (Boolean.getBoolean("log")) ShadowLog.stream = System.out;
		backend = StubBackend.start();
		ListaDatosGenerales.listaDatosGenerales = null;
		ListaDatosGenerales.actualizado = false;
		ListaDatosGenerales.actualizando = false;
		ListaDatosGenerales.fechaFichero = null;
		ListaDatosGenerales.lastFileName = "";
		File[] ficheros = new File(Constants.PATH_EXTERNAL_DATA).listFiles();
		if (ficheros != null) for (File f : ficheros) f.delete();
		conexion();
	}

	/** The device's networks, connected and named as the platform names them. */
	private static void conexion() {
		ConnectivityManager red = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : red.getAllNetworkInfo()) {
			ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			shadowOf(info).setConnectionStatus(true);
		}
	}

	/** Starts the app from its launcher activity and waits for the home screen's choice of place and the general data. */
	protected MainActivity arrancar() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		esperar(() -> prefs().contains("id_city") && prefs().contains("id_locality") && ListaDatosGenerales.actualizado);
		estable("pueblos.php");
		return main;
	}

	/** Opens an activity with the intent another screen started it with. */
	protected static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
		return Robolectric.buildActivity(clase, intent).setup().get();
	}

	/** The next activity the app started, which must be of the given class. */
	protected static Intent siguiente(Class<? extends Activity> clase) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || !clase.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("Expected " + clase.getSimpleName() + " but got " + intent);
		return intent;
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
	}

	/** Logs in as the seed's user, as a session that ended before would have left it. */
	protected static void sesion(String email) {
		prefs().edit().putString("email", email).putString("username", "Ana").commit();
	}

	/** The text of the last toast, whether plain or with the app's own layout. */
	protected static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) return null;
		View vista = toast.getView();
		TextView texto = vista == null ? null : (TextView) vista.findViewById(R.id.toast_text_1);
		return texto != null ? texto.getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** Taps an item of a list or grid. */
	protected static void tocar(AdapterView<?> lista, int posicion) {
		shadowOf(Looper.getMainLooper()).idle();
		lista.performItemClick(lista.getAdapter().getView(posicion, null, lista), posicion, posicion);
	}

	/** Waits until the app has stopped sending requests to an endpoint, and returns how many it sent. */
	protected int estable(String endpoint) throws Exception {
		int[] visto = { -1, 0 };
		esperar(() -> {
			int ahora = backend.peticiones(endpoint);
			visto[1] = ahora == visto[0] ? visto[1] + 1 : 0;
			visto[0] = ahora;
			return visto[1] >= 6;
		});
		return visto[0];
	}

	/** Waits for a list or grid of the screen to get its rows. */
	@SuppressWarnings("unchecked")
	protected static <T extends AdapterView<?>> T esperarLista(Activity pantalla, int id) throws Exception {
		esperar(() -> pantalla.findViewById(id) != null && ((AdapterView<?>) pantalla.findViewById(id)).getAdapter() != null);
		return (T) pantalla.findViewById(id);
	}

	/** A value of a row of a list or grid. */
	@SuppressWarnings("unchecked")
	protected static String valor(AdapterView<?> lista, int fila, String clave) {
		return ((HashMap<String, String>) lista.getAdapter().getItem(fila)).get(clave);
	}

	/** Picks an entry of a spinner, once it has it. */
	@SuppressWarnings("unchecked")
	protected static void elegir(Spinner spinner, String nombre) throws Exception {
		esperar(() -> spinner.getAdapter() != null && ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(nombre) >= 0);
		spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(nombre));
	}

	/** Picks a province on a screen's spinners, then one of its localities once the list has it. */
	protected static void elegirLugar(Activity pantalla, String provincia, String localidad) throws Exception {
		elegir((Spinner) pantalla.findViewById(R.id.sp_provincia), provincia);
		elegir((Spinner) pantalla.findViewById(R.id.sp_localidad), localidad);
	}

	/**
	 * On a categories grid, each place counts its own entries: Alboraya in row 1, the locality
	 * Zaragoza in row 10, and the capital, repeated under "Toda la provincia" in a long list,
	 * filters by its own id. Clears the preferences for the next path.
	 */
	protected void lugaresDeLaRejilla(Activity pantalla, int rejilla, String clave, String endpoint, String camino) throws Exception {
		estable(endpoint);
		elegir((Spinner) pantalla.findViewById(R.id.sp_localidad), "Alboraya");
		esperar(() -> "1".equals(valor((AdapterView<?>) pantalla.findViewById(rejilla), 1, clave))
				&& "0".equals(valor((AdapterView<?>) pantalla.findViewById(rejilla), 0, clave)));
		assertEquals(camino, 308, prefs().getInt("id_locality", 0));

		elegir((Spinner) pantalla.findViewById(R.id.sp_provincia), "Zaragoza");
		estable(endpoint);
		elegir((Spinner) pantalla.findViewById(R.id.sp_localidad), "Zaragoza");
		esperar(() -> "1".equals(valor((AdapterView<?>) pantalla.findViewById(rejilla), 10, clave))
				&& "0".equals(valor((AdapterView<?>) pantalla.findViewById(rejilla), 0, clave)));
		assertEquals(camino, 2, prefs().getInt("id_city", 0));

		elegirLugar(pantalla, "Valencia", "Valencia");
		esperar(() -> "Valencia".equals(prefs().getString("locality", "")));
		assertEquals(camino, 307, prefs().getInt("id_locality", 0));
		prefs().edit().clear().commit();
	}

	/** The next activity started, from the UI thread or from another one. */
	protected static Intent lanzada() throws Exception {
		esperar(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Runs the main looper, with its clock, until the condition holds. */
	protected static void esperar(Callable<Boolean> condicion) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condicion.call()) return;
			Thread.sleep(10);
		}
		throw new AssertionError("Timed out waiting");
	}
}
