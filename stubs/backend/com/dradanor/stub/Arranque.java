/*
 * Starts the stub backend and MainActivity, idles the main looper in 50 ms steps (at most 300)
 * until both spinners have a selection, then prints title, drawer items and place and saves the
 * drawn decor view as a PNG.
 */
package com.dradanor.stub;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.dradanor.cityserviceandroid.MainActivity;
import com.dradanor.cityserviceandroid.R;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see the README): starts the stub backend and launches MainActivity under
 * Robolectric, the app's host here. Once the home screen has its provinces it prints what the
 * screen shows and writes it to target/inicio.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		StubBackend backend = StubBackend.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Spinner provincia = (Spinner) main.findViewById(R.id.sp_provincia);
		Spinner localidad = (Spinner) main.findViewById(R.id.sp_localidad);
		for (int i = 0; i < 300 && (provincia.getSelectedItem() == null || localidad.getSelectedItem() == null); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		if (provincia.getSelectedItem() == null) throw new AssertionError("The home screen got no provinces from " + backend.url());

		System.out.println("Backend: " + backend.url());
		System.out.println("Title: " + main.getTitle());
		ListView secciones = (ListView) main.findViewById(R.id.left_drawer);
		StringBuilder menu = new StringBuilder();
		for (int i = 0; i < secciones.getCount(); i++) menu.append(i == 0 ? "" : ", ").append(secciones.getItemAtPosition(i));
		System.out.println("Drawer: " + menu);
		System.out.println("Province: " + provincia.getSelectedItem() + ", locality: " + localidad.getSelectedItem());

		View pantalla = main.getWindow().getDecorView();
		Bitmap imagen = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
		pantalla.draw(new Canvas(imagen));
		try (FileOutputStream png = new FileOutputStream("target/inicio.png")) {
			imagen.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Screenshot: target/inicio.png");
	}
}
