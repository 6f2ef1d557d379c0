/*
 * Binds promotion category maps to grid cells that show an image and, unless the count is "0", an
 * appearance count with a star. Views are cached per cell in a holder stored in the view's tag.
 * The image is loaded with Picasso from the image base URL plus the map's "imagen" value and
 * ".png". The inflater and the image manager are set in the constructor only when the fragment
 * already has an activity.
 */
package com.dradanor.adapters;

import android.annotation.SuppressLint;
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
import com.dradanor.cityserviceandroid.promocions.PromocionesCategoriasFragmentGrid;
import com.dradanor.imageloaders.ImageManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class DradaNorPromocionesGridAdapter extends BaseAdapter {

	private PromocionesCategoriasFragmentGrid PromocionesCategoriasFragmentGrid_fragment;

	/**
	 * Cell maps, read by the keys "apariciones" and "imagen".
	 */
	private ArrayList<HashMap<String, String>> PromocionesCategoriasFragmentGrid_fragment_data;

	public static class ViewContainer {
		public ImageView bonos_oferta_image;
		public ProgressBar progress;
		public TextView apariciones;
		public ImageView estrella;
	}

	public ImageManager imageManager_categoriasgrid;

	/**
	 * Static, so every instance shares one inflater and each constructor that finds an activity
	 * replaces it.
	 */
	private static LayoutInflater PromocionesCategoriasFragmentGrid_fragment_data_inflater = null;

	public DradaNorPromocionesGridAdapter(
			PromocionesCategoriasFragmentGrid promocionesCategoriasFragmentGrid,
			ArrayList<HashMap<String, String>> result) {

		PromocionesCategoriasFragmentGrid_fragment = promocionesCategoriasFragmentGrid;

		PromocionesCategoriasFragmentGrid_fragment_data = result;

		// With no activity yet, neither field is set. The static inflater keeps whatever an
		// earlier instance left in it, and the image manager stays null.
		if (PromocionesCategoriasFragmentGrid_fragment.getActivity() != null) {

			PromocionesCategoriasFragmentGrid_fragment_data_inflater = (LayoutInflater) PromocionesCategoriasFragmentGrid_fragment
					.getActivity().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			imageManager_categoriasgrid = new ImageManager(
					PromocionesCategoriasFragmentGrid_fragment.getActivity()
							.getApplicationContext());

		}

	}

	public int getCount() {
		return PromocionesCategoriasFragmentGrid_fragment_data.size();
	}

	public Object getItem(int position) {
		return PromocionesCategoriasFragmentGrid_fragment_data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;

		ViewContainer viewContainer;

		// A new cell is inflated only when there is no view to recycle; otherwise the holder is
		// read back from the tag.
		if (vi == null) {

			vi = PromocionesCategoriasFragmentGrid_fragment_data_inflater
					.inflate(
							R.layout.fragment_layout_promociones_grid_item,
							null);

			viewContainer = new ViewContainer();

			viewContainer.bonos_oferta_image = (ImageView) vi
					.findViewById(R.id.images); // thumb image
			viewContainer.progress = (ProgressBar) vi
					.findViewById(R.id.bonosprogressbar);
            viewContainer.apariciones = (TextView) vi
                    .findViewById(R.id.apariciones);
            viewContainer.estrella = (ImageView) vi.findViewById(R.id.estrella);

			vi.setTag(viewContainer);

		} else {

			viewContainer = (ViewContainer) vi.getTag();

		}

		HashMap<String, String> categoria = PromocionesCategoriasFragmentGrid_fragment_data.get(position);
        String apariciones = categoria.get("apariciones");

        Log.d("PromocionesGridAdapter", "apariciones: " + apariciones);

        // Both branches set visibility, because a recycled cell may still show the count of its
        // previous item. A missing key counts as not "0", so the views are shown.
        if(!"0".equals(apariciones)){

            viewContainer.apariciones.setText(apariciones);
            viewContainer.apariciones.setVisibility(View.VISIBLE);
            viewContainer.estrella.setVisibility(View.VISIBLE);

        }else{

            viewContainer.apariciones.setVisibility(View.GONE);
            viewContainer.estrella.setVisibility(View.GONE);

        }


        /** compose image url */
		Context context = PromocionesCategoriasFragmentGrid_fragment.getActivity();

        // The context is the fragment's activity at bind time. For an "imagen" value of "bono1",
        // the URL is base + "bono1.png". The transparent placeholder fills the cell until the
        // image arrives, and calling into on a recycled ImageView replaces its earlier Picasso
        // request.
        Picasso
                .with(context)
                .load(ClicoAPI.getImgUrl()
                        + categoria.get("imagen")+".png")
                .placeholder(android.R.color.transparent)
                .into(viewContainer.bonos_oferta_image);


		return vi;
	}

}
