/*
 * Binds promotion maps from any Activity to rows that show three text lines, an image and a
 * distance label. The distance string is parsed with a locale chosen by isSearch. It is shown in
 * kilometres when above 1.0 and in metres otherwise, rounded down in both cases. Views are cached
 * in a holder stored in the view's tag. ImageManager loads the image named by "foto_promocion"
 * from the "ofertas/" folder, with the row's progress bar.
 */
package com.dradanor.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.imageloaders.ImageManager;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class DradaNorPromocionesNegociosAdapter extends BaseAdapter {

	private Activity PromocionesNegocios_activity;

	private ArrayList<HashMap<String, String>> PromocionesNegocio_data;

	public static class ViewContainer {
		public ImageView categoria_list_adapter_image;
		public ProgressBar categoria_list_adapter_image_progress;
		public TextView texto_1, texto_2, texto_3, metros;
	}

	public ImageManager imageManager;

	/**
	 * Static, so every instance shares one inflater and each constructor replaces it.
	 */
	private static LayoutInflater PromocionesNegocio_data_inflater = null;
	
	/**
	 * Set by the caller before rows are bound. It only chooses which locale parses the distance.
	 */
	public boolean isSearch = false;
	
	public void setIsSearch(boolean isSearch){
		
		this.isSearch = isSearch;
		
	}
	
	public boolean getIsSearch(){
		return isSearch;		
	}

	public DradaNorPromocionesNegociosAdapter(
			Activity serviciosCategoriasFragmentGrid,
			ArrayList<HashMap<String, String>> result) {

		PromocionesNegocios_activity = serviciosCategoriasFragmentGrid;

		PromocionesNegocio_data = result;

		PromocionesNegocio_data_inflater = (LayoutInflater) PromocionesNegocios_activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		imageManager = new ImageManager(
				PromocionesNegocios_activity.getApplicationContext());

	}

	public int getCount() {
		return PromocionesNegocio_data.size();
	}

	public Object getItem(int position) {
		return PromocionesNegocio_data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewContainer viewContainer;

		if (vi == null) {

			vi = PromocionesNegocio_data_inflater
					.inflate(
							R.layout.promociones_negocios_list_row_types_activity_item,
							null);

			viewContainer = new ViewContainer();

			viewContainer.categoria_list_adapter_image = (ImageView) vi
					.findViewById(R.id.imagenprincipal_promociones_promo);
			viewContainer.categoria_list_adapter_image_progress = (ProgressBar) vi
					.findViewById(R.id.promo_progressbar_promo_image);
			viewContainer.texto_1 = (TextView) vi
					.findViewById(R.id.nombre_del_negocio_promo);
			viewContainer.texto_2 = (TextView) vi
					.findViewById(R.id.oferta_exclusiva_texto);

			viewContainer.texto_3 = (TextView) vi
					.findViewById(R.id.oferta_titular);

			viewContainer.metros = (TextView) vi.findViewById(R.id.metros);

			vi.setTag(viewContainer);

		} else {

			viewContainer = (ViewContainer) vi.getTag();

		}

		HashMap<String, String> promo = PromocionesNegocio_data.get(position);

		// Setting all values to listview TextView
		viewContainer.texto_1.setText(promo.get("texto_1"));
		// Every text is set again on each bind, so a recycled row keeps nothing from its former
		// item.
		viewContainer.texto_2.setText(promo.get("texto_2"));
		viewContainer.texto_3.setText(promo.get("texto_3"));

		Log.d("Promociones", "distancia: " + promo.get("distancia"));

		try {

			NumberFormat formatter = null;
			
			// search results come with a comma as decimal separator
			if(isSearch){
			 // The French format reads "1,5" as 1.5.
			 formatter = NumberFormat.getInstance(Locale.FRANCE);
			}else{
			 // The US format reads "1.5" as 1.5, but it takes a comma as a grouping separator, so
			 // "1,5" would read as 15.
			 formatter = NumberFormat.getInstance(Locale.US);
			}
			
			// parse reads the longest number at the start of the text, and throws ParseException
			// only when no number is found there.
			Number n = formatter.parse(promo.get("distancia").toString());

			double number = n.doubleValue();

			// Exactly 1.0 is not above the limit, so it goes to the metre branch and shows as 1000
			// metres.
			if (number > 1.0) {

				NumberFormat df = DecimalFormat.getInstance();
				df.setMinimumFractionDigits(0);
				df.setMaximumFractionDigits(2);
				// DOWN truncates instead of rounding, so 2.567 becomes 2.56 rather than 2.57.
				df.setRoundingMode(RoundingMode.DOWN);
				String result = df.format(number);

				// Only dots become commas, so in a locale that uses a dot for decimals, 2.56 shows
				// as "2,56 km.".
				viewContainer.metros.setText(result.replace('.', ',') + " km.");

			} else {

				// The cast applies before the multiply, so the product is a float; 0.25 gives 250
				// and shows as "250 m.".
				float metros = (float) number * 1000;

				NumberFormat df = DecimalFormat.getInstance();
				df.setMinimumFractionDigits(0);
				df.setMaximumFractionDigits(3);
				df.setRoundingMode(RoundingMode.DOWN);
				String result = df.format(metros);

				viewContainer.metros.setText(result + " m.");

			}

		} catch (ParseException e) {

			// An unparsable distance clears the label, so a recycled row never keeps an old
			// distance.
			viewContainer.metros.setText("");

		}

		
		/** compose image url */
		imageManager.displayImage(
				ClicoAPI.getImgUrl() + "ofertas/" + promo.get("foto_promocion"),
				viewContainer.categoria_list_adapter_image,
				viewContainer.categoria_list_adapter_image_progress);

		// The image load is started before the row is returned, with the row's progress bar passed
		// to ImageManager.
		return vi;
	}

}
