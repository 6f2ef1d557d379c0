package com.dradanor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dradanor.constants.Constants;
import com.dradanor.data.ListaDatosGenerales;
import com.dradanor.stub.StubBackend;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests: the stub backend with its seed, and the app's static state as at a first start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaApp {

	protected StubBackend backend;

	@Before
	public void arrancarBackend() throws Exception {
		backend = StubBackend.start();
		ListaDatosGenerales.listaDatosGenerales = null;
		ListaDatosGenerales.actualizado = false;
		ListaDatosGenerales.actualizando = false;
		ListaDatosGenerales.fechaFichero = null;
		ListaDatosGenerales.lastFileName = "";
		File[] ficheros = new File(Constants.PATH_EXTERNAL_DATA).listFiles();
		if (ficheros != null) for (File f : ficheros) f.delete();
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
