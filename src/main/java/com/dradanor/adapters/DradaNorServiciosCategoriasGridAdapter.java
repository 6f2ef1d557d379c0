/*
 * Fills a grid with one image per service category. Each image is loaded with Picasso from the
 * API's image base URL, the map's "imagen" value and ".png". Cells are recycled through a tag that
 * holds their views. The inflater and image manager are created only when the fragment is attached
 * to an activity.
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

import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.cityserviceandroid.service.ServiciosCategoriasFragmentGrid;
import com.dradanor.imageloaders.ImageManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class DradaNorServiciosCategoriasGridAdapter extends BaseAdapter {

	
	/**
	 * Static and shared across instances; `getView` depends on this or an earlier adapter having
	 * set it while a fragment was attached.
	 */
	private static LayoutInflater servicios_categorias_grid_inflater=null;

	private ServiciosCategoriasFragmentGrid ServiciosCategoriasFragmentGrid_fragment;

	private ArrayList<HashMap<String, String>> ServiciosCategoriasFragmentGrid_data;

	public ImageManager imageManagerservicegrid;

	


	public DradaNorServiciosCategoriasGridAdapter(ServiciosCategoriasFragmentGrid serviciosCategoriasFragmentGrid,ArrayList<HashMap<String, String>> result) {

		ServiciosCategoriasFragmentGrid_fragment = serviciosCategoriasFragmentGrid;
		ServiciosCategoriasFragmentGrid_data = result;
		// A detached fragment has no activity, so the inflater and image manager are left as they
		// were.
		if(ServiciosCategoriasFragmentGrid_fragment.getActivity() != null)
		{
			servicios_categorias_grid_inflater = (LayoutInflater)ServiciosCategoriasFragmentGrid_fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    imageManagerservicegrid = new ImageManager(ServiciosCategoriasFragmentGrid_fragment.getActivity().getApplicationContext());
		}
	    
	}

	public int getCount() {
		return ServiciosCategoriasFragmentGrid_data.size();
	}

	public Object getItem(int position) {
		return ServiciosCategoriasFragmentGrid_data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
		ViewContainer viewContainer;

		if(convertView == null)
		{

			vi = servicios_categorias_grid_inflater.inflate(R.layout.fragment_layout_servicios_grid_item, null);
		    viewContainer = new ViewContainer();

			viewContainer.bonos_oferta_image = (ImageView) vi.findViewById(R.id.images);
			viewContainer.progress = (ProgressBar) vi.findViewById(R.id.bonosprogressbar);
			

		    vi.setTag(viewContainer);
		
		}
		else
		{
			viewContainer = (ViewContainer)vi.getTag();
		}
		
		// Each map must have an "imagen" key. If its value is "taxi", the request is the image
		// base URL followed by "taxi.png".
		HashMap<String, String> categoria = ServiciosCategoriasFragmentGrid_data.get(position);

		// Sets the ImageView's bitmap
		Context con = ServiciosCategoriasFragmentGrid_fragment.getActivity();
    	// The transparent placeholder blanks a recycled cell while its new image loads. Picasso
    	// drops any earlier request for the same ImageView.
    	Picasso.with(con).load(ClicoAPI.getImgUrl()+categoria.get("imagen")+".png").
    	placeholder(android.R.color.transparent).into(viewContainer.bonos_oferta_image);

		return vi;
	}

	
	

	/**
	 * Caches a cell's ImageView and ProgressBar so lookups happen once per inflated cell.
	 */
	public static class ViewContainer
	{
		public ImageView bonos_oferta_image;
		public ProgressBar progress;
	}


}
