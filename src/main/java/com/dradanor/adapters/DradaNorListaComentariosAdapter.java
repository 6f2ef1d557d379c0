/*
 * Binds a list of comment maps into ListView rows, putting each map's "comentario", "usuario" and
 * "fechayhora" values into three text views. getView inflates the row layout only when no recycled
 * view is given. It keeps the three text views in a ViewContainer set as the row's tag, so later
 * binds only fetch the tag and set texts.
 */
package com.dradanor.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.service.ServiciosNegociosActivityDetail;
import com.dradanor.imageloaders.ImageManager;

import java.util.ArrayList;
import java.util.HashMap;

public class DradaNorListaComentariosAdapter extends BaseAdapter {
	
	
	private ArrayList<HashMap<String, String>> serviciosNegociosActivityDetail_data;
	private ServiciosNegociosActivityDetail serviciosNegociosActivityDetail;
	
	/**
	 * Static, so all instances share it; each constructor replaces it with an inflater from its
	 * own activity.
	 */
	private static LayoutInflater mundoappcomentarios_inflater = null;
    public ImageManager imageManager;
    
    public static class ViewContainer{
        public TextView nombre_negocio;
        public TextView usuario_negocio;
        public TextView fecha_negocio;
	}
	
	
    /**
     * The list is kept as given, not copied, so getCount and getView see later changes to it once
     * the list is rebound.
     */
    public DradaNorListaComentariosAdapter(ServiciosNegociosActivityDetail serviciosNegociosActivityDetail, ArrayList<HashMap<String, String>> result) {
     this.serviciosNegociosActivityDetail = serviciosNegociosActivityDetail;
     this.serviciosNegociosActivityDetail_data = result;
     this.mundoappcomentarios_inflater = (LayoutInflater)serviciosNegociosActivityDetail.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
     this.imageManager = new ImageManager(serviciosNegociosActivityDetail.getApplicationContext());
    }
    
	@Override
	public int getCount() {
		return serviciosNegociosActivityDetail_data.size();
	}

	@Override
	public Object getItem(int position) {
		return serviciosNegociosActivityDetail_data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so they do not stay with a comment if the list changes.
		return position;
	}
	 @SuppressLint("InflateParams")
	@Override
	    public View getView(int position, View rowView, ViewGroup parent) {
	     
	        ViewContainer viewContainer = null;
	        if(rowView==null){
	      	  rowView = mundoappcomentarios_inflater.inflate(R.layout.lista_de_comentarios_list_item, null);
	          
	      	  viewContainer = new ViewContainer();
	      	  viewContainer.nombre_negocio = (TextView)rowView.findViewById(R.id.nombre_subcategoria);
	      	  viewContainer.usuario_negocio = (TextView)rowView.findViewById(R.id.nombre_usuario);	      	  
	      	  viewContainer.fecha_negocio = (TextView)rowView.findViewById(R.id.nombre_fecha);
	      	  
	      	  rowView.setTag(viewContainer);
	      	  
	        }else{
	      	viewContainer = (ViewContainer) rowView.getTag();
	        }

	        // Every text is set on each bind, so a recycled row never keeps the previous comment;
	        // a missing key shows empty text.
	        HashMap<String, String> comentario = serviciosNegociosActivityDetail_data.get(position);
	        
	        viewContainer.nombre_negocio.setText(comentario.get("comentario"));
	        viewContainer.usuario_negocio.setText(comentario.get("usuario"));
	        viewContainer.fecha_negocio.setText(comentario.get("fechayhora"));
	        
	        return rowView;
			
	    }
	
	

}
