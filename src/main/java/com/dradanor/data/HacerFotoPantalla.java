package com.dradanor.data;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Guarda en un fichero una captura de la pantalla de la actividad para poder compartirla. El
 * fichero va a la caché externa de la app, fuera de Constants.PATH_EXTERNAL_DATA, donde
 * ListaDatosGenerales toma cada nombre por un fichero de datos fechado.
 */
public class HacerFotoPantalla {

	private Activity activity;
	private Context context;
	private String picture;

	public HacerFotoPantalla(Activity activity, Context context) {
		this.activity = activity;
		this.context = context;
	}

	public void takeScreenShot() {
		View vista = activity.getWindow().getDecorView().getRootView();
		Bitmap captura = Bitmap.createBitmap(vista.getWidth(), vista.getHeight(), Bitmap.Config.ARGB_8888);
		vista.draw(new Canvas(captura));
		File fichero = new File(context.getExternalCacheDir(), "captura_compartir.jpg");
		try {
			FileOutputStream out = new FileOutputStream(fichero);
			captura.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			picture = fichero.getAbsolutePath();
		} catch (IOException e) {
			Log.d("HacerFotoPantalla", "Error: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Ruta absoluta de la última captura, o null si no se pudo guardar.
	 */
	public String getPicture() {
		return picture;
	}
}
