package com.dradanor.imageloaders;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Carga las imágenes de las filas con Picasso, que cancela la carga anterior de una vista
 * reciclada. La barra de progreso se oculta al terminar, con o sin imagen.
 */
public class ImageManager {

	private Context context;

	public ImageManager(Context context) {
		this.context = context;
	}

	public void displayImage(String url, ImageView imageView, final ProgressBar progressBar) {
		progressBar.setVisibility(View.VISIBLE);
		Picasso.with(context).load(url).into(imageView, new Callback() {
			@Override
			public void onSuccess() {
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onError() {
				progressBar.setVisibility(View.GONE);
			}
		});
	}
}
