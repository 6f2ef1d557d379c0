/*
 * Binds a list of promotion maps to rows that show three text lines and an image. Each row's views
 * are found once and kept in a holder stored in the view's tag. The texts come from the keys
 * "texto_1" to "texto_3", and the image file name comes from "fotopromo". The image URL and the
 * row's progress bar are handed to an ImageManager built from the application context.
 */
package com.dradanor.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.cityserviceandroid.promocions.PromocionesDeNegocio;
import com.dradanor.imageloaders.ImageManager;

import java.util.ArrayList;
import java.util.HashMap;

public class DradaNorPromocionesDeNegocioAdapter extends BaseAdapter {

	private PromocionesDeNegocio PromocionesNegocios_activity;

	private ArrayList<HashMap<String, String>> PromocionesNegocio_data;

	/**
	 * Cached row views, stored with setTag so a recycled row reuses them.
	 */
	public static class ViewContainer {
		public ImageView categoria_list_adapter_image;
		public ProgressBar categoria_list_adapter_image_progress;
		public TextView texto_1, texto_2, texto_3;
	}

	public ImageManager imageManager;

	/**
	 * Static, so every instance shares it and each constructor replaces it.
	 */
	private static LayoutInflater PromocionesNegocio_data_inflater = null;

	public DradaNorPromocionesDeNegocioAdapter(
			PromocionesDeNegocio serviciosCategoriasFragmentGrid,
			ArrayList<HashMap<String, String>> result) {

		PromocionesNegocios_activity = serviciosCategoriasFragmentGrid;

		PromocionesNegocio_data = result;

		PromocionesNegocio_data_inflater = (LayoutInflater) PromocionesNegocios_activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageManager = new ImageManager(PromocionesNegocios_activity.getApplicationContext());

	}

	public int getCount() {
		return PromocionesNegocio_data.size();
	}

	public Object getItem(int position) {
		return PromocionesNegocio_data.get(position);
	}

	public long getItemId(int position) {
		// The position serves as the id, so ids shift whenever the list changes.
		return position;
	}

	 /**
	  * Rows are inflated without a parent, which this lint suppression silences.
	  */
	 @SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewContainer viewContainer;

		if (vi == null) {

			vi = PromocionesNegocio_data_inflater.inflate(R.layout.promociones_negocios_list_row_types_activity_item, null);

			viewContainer = new ViewContainer();

			viewContainer.categoria_list_adapter_image = (ImageView) vi.findViewById(R.id.imagenprincipal_promociones_promo);
			viewContainer.categoria_list_adapter_image_progress = (ProgressBar) vi.findViewById(R.id.promo_progressbar_promo_image);
			viewContainer.texto_1 = (TextView) vi.findViewById(R.id.nombre_del_negocio_promo);
			viewContainer.texto_2 = (TextView) vi.findViewById(R.id.oferta_exclusiva_texto);
			viewContainer.texto_3 = (TextView) vi.findViewById(R.id.oferta_titular);
			vi.setTag(viewContainer);

		} else {

			viewContainer = (ViewContainer) vi.getTag();

		}

		// Every view is set again on each bind, so a recycled row keeps nothing from its former
		// item.
		HashMap<String, String> promo = PromocionesNegocio_data.get(position);

		// Setting all values to listview TextView
		viewContainer.texto_1.setText(promo.get("texto_1"));
		viewContainer.texto_2.setText(promo.get("texto_2"));
		viewContainer.texto_3.setText(promo.get("texto_3"));

		// The URL is the image base, then "ofertas/", then the file name; for example, "a.jpg"
		// gives base + "ofertas/a.jpg".
		imageManager.displayImage(ClicoAPI.getImgUrl()
				+ "ofertas/" + promo.get("fotopromo"),
				viewContainer.categoria_list_adapter_image,
				viewContainer.categoria_list_adapter_image_progress);

		return vi;
	}

}
