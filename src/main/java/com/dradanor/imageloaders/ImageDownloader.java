package com.dradanor.imageloaders;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Descarga una imagen en segundo plano y la pone en la vista cuando llega.
 */
public class ImageDownloader {

	public void download(String url, ImageView imageView) {
		Picasso.with(imageView.getContext()).load(url).into(imageView);
	}
}
