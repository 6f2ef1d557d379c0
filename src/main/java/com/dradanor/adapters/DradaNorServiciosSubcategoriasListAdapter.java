/*
 * Shows a list of subcategory names, one text row per map, taken from each map's "subcategoria"
 * entry. getView reuses the ViewContainer stored in a recycled row's tag and only sets that text.
 * updateData swaps the backing list but does not redraw by itself, so callers must call
 * notifyDataSetChanged afterwards for the list to show the new data.
 */
package com.dradanor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.service.ServiciosSubcategoriasActivityList;
import com.dradanor.imageloaders.ImageManager;

import java.util.ArrayList;
import java.util.HashMap;

public class DradaNorServiciosSubcategoriasListAdapter extends BaseAdapter {

	/**
	 * Static, so every instance shares the inflater last set by a constructor.
	 */
	private static LayoutInflater servicios_subcategorias_inflater = null;
    public ImageManager imageManager;
    private ServiciosSubcategoriasActivityList serviciosSubcategoriasActivityList;
    private ArrayList<HashMap<String, String>> serviciosSubcategoriasActivityList_data;

    public DradaNorServiciosSubcategoriasListAdapter(ServiciosSubcategoriasActivityList serviciosSubcategoriasActivityList,ArrayList<HashMap<String, String>> result) {
    	this.serviciosSubcategoriasActivityList = serviciosSubcategoriasActivityList;
    	serviciosSubcategoriasActivityList_data = result;
    	servicios_subcategorias_inflater = (LayoutInflater)serviciosSubcategoriasActivityList.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        imageManager = new ImageManager(serviciosSubcategoriasActivityList.getApplicationContext());		        
    }
   
	public int getCount() {
        return serviciosSubcategoriasActivityList_data.size();
    }

    public Object getItem(int position) {
        return serviciosSubcategoriasActivityList_data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Row holder kept in the view's tag; nombre_negocio here holds the subcategory name view.
     */
    public static class ViewContainer 
    {
    	
        public TextView nombre_negocio;        
    };
    
    public View getView(final int position, View convertView, ViewGroup parent) 
    {        
    	ViewContainer container;

        if(convertView == null)
        {            
    		convertView =  servicios_subcategorias_inflater.inflate(R.layout.servicios_subcategoria_activity_list_item, null);                    
            container = new ViewContainer();                        
            container.nombre_negocio = (TextView) convertView.findViewById(R.id.nombre_subcategoria);
            
            convertView.setTag(container);
        }
        else
        	container = (ViewContainer)convertView.getTag();

        // A map without "subcategoria" gives null, which a TextView shows as empty text.
        HashMap<String, String> subcategoria = serviciosSubcategoriasActivityList_data.get(position);        
        
        container.nombre_negocio.setText(subcategoria.get("subcategoria"));                        
                           
        return convertView;
    }
    
    /**
     * Stores the list reference as given; getCount and getView read it from the next redraw on.
     */
    public void updateData(ArrayList<HashMap<String, String>> listadoSubcategorias) {
    	serviciosSubcategoriasActivityList_data = listadoSubcategorias;	
    }
}
