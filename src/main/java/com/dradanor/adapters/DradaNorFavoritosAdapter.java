/*
 * Turns a list of string maps, one per favourite business, into ListView rows. getView inflates
 * the row layout only when no recycled view is given, caches its child views in a ViewContainer
 * stored as the view's tag, and then binds the map at that position. Each bind first resets texts
 * and visibility to the plain layout (phone shown; rating, image and offer count hidden). It
 * switches to the richer layout only when the map's "suscriptor" value is "1". getCount, getItem
 * and getView all read the list passed to the constructor directly, on every call.
 */
package com.dradanor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dradanor.cityserviceandroid.FavoritosActivity;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.imageloaders.ImageManager;

import java.util.ArrayList;
import java.util.HashMap;

public class DradaNorFavoritosAdapter extends BaseAdapter {
	
    /**
     * Overwritten on each getView call with the bound row's "suscriptor" value, so outside getView
     * it holds only the last row bound.
     */
    private String TAG_SUSCRIPTOR_VALUE = "";
	private ArrayList<HashMap<String, String>> favoritos_activity_data;
	private  FavoritosActivity  favoritos_activity;
	
	/**
	 * Static, so all instances share one inflater, and each constructor replaces it with the one
	 * from its own activity.
	 */
	private static LayoutInflater mundoappfavorites_inflater = null;
    public ImageManager imageManager;
    
    /**
     * Holds the child views of one inflated row, found once and kept as the row's tag so a
     * recycled row skips the findViewById lookups.
     */
    public static class ViewContainer{
        public TextView nombre_negocio;
        public TextView metros_distancia;
        public TextView direccion_negocio;
        public TextView pueblo_negocio;
        public TextView telefono_texto;
        public TextView telefono_negocio;
        
        public TextView apariciones;
        public ImageView apariciones_image;
        
        public ImageView categoria_list_adapter_image;
        public ProgressBar categoria_list_adapter_progress;
        
	      //the rating bar
	    public RatingBar mRatingBar;
    }
	
	
    public DradaNorFavoritosAdapter(FavoritosActivity favoritosActivity, ArrayList<HashMap<String, String>> result) {
     this.favoritos_activity = favoritosActivity;
     this.favoritos_activity_data = result;
     this.mundoappfavorites_inflater = (LayoutInflater)favoritos_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
     this.imageManager = new ImageManager(favoritos_activity.getApplicationContext());
    }
    
	@Override
	public int getCount() {
		return favoritos_activity_data.size();
	}

	@Override
	public Object getItem(int position) {
		return favoritos_activity_data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it follows the row's place, not the business, if the
		// list changes.
		return position;
	}
	 @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View rowView = convertView;
	        ViewContainer viewContainer = null;
	        if(rowView==null){
	      	  // Inflated with a null parent, so the layout_ attributes on the XML root are not
	      	  // applied.
	      	  rowView = mundoappfavorites_inflater.inflate(R.layout.favoritos_activity_list_item, null);
	          
	      	  viewContainer = new ViewContainer();
	      	  viewContainer.categoria_list_adapter_image = (ImageView)rowView.findViewById(R.id.mismarcaslistsimagesitemmismarcas);
	      	  viewContainer.categoria_list_adapter_progress = (ProgressBar)rowView.findViewById(R.id.mismarcaslistprogressbar);	      	  
	  		  viewContainer.mRatingBar = (RatingBar)rowView.findViewById(R.id.coloredRatingBar1);
	  		  // The star tint is applied once per inflated row, because the drawable stays with
	  		  // the view when it is recycled. Layer 2 of the progress LayerDrawable is tinted
	  		  // opaque RGB (15,115,185) with SRC_ATOP, which keeps the star shapes and replaces
	  		  // only their colour.
	  		  LayerDrawable stars = (LayerDrawable)viewContainer.mRatingBar.getProgressDrawable();
	  		  Drawable filledStars = stars.getDrawable(2);
	  		  filledStars.setColorFilter(Color.argb(255, 15,115,185), PorterDuff.Mode.SRC_ATOP);
	  		
	      	  viewContainer.nombre_negocio = (TextView)rowView.findViewById(R.id.mismarcaslistitemmismarcas1);
	      	  viewContainer.metros_distancia = (TextView)rowView.findViewById(R.id.mismarcaslistitemmismarcas3);
	      	  viewContainer.direccion_negocio = (TextView)rowView.findViewById(R.id.mismarcaslistitemmismarcas4);
	      	  viewContainer.pueblo_negocio = (TextView)rowView.findViewById(R.id.mismarcaslistitemmismarcas5);
	      	  viewContainer.telefono_texto = (TextView) rowView.findViewById(R.id.telefono_texto);
	      	  viewContainer.telefono_negocio = (TextView) rowView.findViewById(R.id.telefono_from_json);
	      	  
	      	  viewContainer.apariciones_image = (ImageView)rowView.findViewById(R.id.apariciones_image);
	      	  viewContainer.apariciones = (TextView)rowView.findViewById(R.id.apariciones);	      	
	      	  
	      	  
	      	  rowView.setTag(viewContainer);
	      	  
	        }else{
	      	viewContainer = (ViewContainer) rowView.getTag();
	        }

	        HashMap<String, String> negocio = favoritos_activity_data.get(position);
	        
	        // A map without "suscriptor" leaves null here, and the equals call below then throws
	        // NullPointerException.
	        TAG_SUSCRIPTOR_VALUE = negocio.get("suscriptor");
	        
	        // Every bind sets all texts and visibilities, because a recycled view may still show a
	        // subscriber's rating, image or offers from the row it held before.
	        viewContainer.nombre_negocio.setText(negocio.get("nombre"));
	        viewContainer.metros_distancia.setText(negocio.get("distancia"));
	        viewContainer.direccion_negocio.setText(negocio.get("direccion"));
	        viewContainer.pueblo_negocio.setText(negocio.get("pueblo"));
	        viewContainer.telefono_texto.setText("Tel.  ");
	        viewContainer.telefono_negocio.setText(negocio.get("telefono"));
	        viewContainer.telefono_texto.setVisibility(View.VISIBLE);
	        viewContainer.telefono_negocio.setVisibility(View.VISIBLE);
	        viewContainer.mRatingBar.setVisibility(View.GONE);
	        viewContainer.categoria_list_adapter_image.setVisibility(View.GONE);
	        
	        viewContainer.apariciones_image.setVisibility(View.GONE);
	        viewContainer.apariciones.setVisibility(View.GONE);
	        
	        // Subscriber rows swap the phone line for a rating, a 224-pixel square image and, when
	        // present, an offer count.
	        if(TAG_SUSCRIPTOR_VALUE.equals("1")){
	      	 
	      	  	viewContainer.mRatingBar.setVisibility(View.VISIBLE);
	      	  	viewContainer.categoria_list_adapter_progress.setVisibility(View.VISIBLE);
				viewContainer.categoria_list_adapter_image.setVisibility(View.VISIBLE);
				// LayoutParams sizes are raw pixels, not dp, so the image's size on screen varies
				// with screen density.
				viewContainer.categoria_list_adapter_image.getLayoutParams().height = 224;
				viewContainer.categoria_list_adapter_image.getLayoutParams().width = 224;
	        
				viewContainer.telefono_negocio.setVisibility(View.GONE);
				viewContainer.telefono_texto.setVisibility(View.GONE);
				
				
				String apariciones_string = negocio.get("apariciones");
				
				// A missing or "0" count hides the offer line; "1" shows "1 oferta", and any other
				// value, say "4", shows "4 ofertas".
				if(apariciones_string != null && !"0".equals(apariciones_string)) {
					viewContainer.apariciones.setVisibility(View.VISIBLE);
					viewContainer.apariciones_image.setVisibility(View.VISIBLE);
					
					if("1".equals(apariciones_string)){
						viewContainer.apariciones.setText(negocio.get("apariciones") + " oferta");
					} else {
					    viewContainer.apariciones.setText(negocio.get("apariciones") + " ofertas");	
					}					
				} else {
					viewContainer.apariciones.setVisibility(View.GONE);
					viewContainer.apariciones_image.setVisibility(View.GONE);
				}				
							
				viewContainer.nombre_negocio.setText(negocio.get("nombre"));
				viewContainer.metros_distancia.setText(negocio.get("distancia"));
				viewContainer.direccion_negocio.setText(negocio.get("direccion"));
				viewContainer.pueblo_negocio.setText(negocio.get("pueblo"));
	      			  
				  // The rating must parse as a double: "3.5" fills three and a half stars, while a
				  // missing key or non-numeric text makes parseDouble throw.
				  String MyValoracion = negocio.get("valoracion");
				  double valoracionFloat = Double.parseDouble(MyValoracion);
				 viewContainer.mRatingBar.setRating((float)valoracionFloat);
				  
				 // Only subscriber rows request an image; the URL comes from the "foto_" key, and
				 // the progress bar is handed to ImageManager along with the target view.
				 imageManager.displayImage(negocio.get("foto_"),viewContainer.categoria_list_adapter_image, viewContainer.categoria_list_adapter_progress);	
				  
	        }
				
			
	        return rowView;
	    }

}
