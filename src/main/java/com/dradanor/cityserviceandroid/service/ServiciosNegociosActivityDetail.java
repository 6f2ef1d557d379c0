/*
 * Shows the detail screen for one business, taking everything it displays from the Intent extras:
 * header image, web link, description and a row of action buttons. onCreate copies those extras
 * into final locals that the anonymous click listeners capture, then wires each button and finally
 * asks promociones.php whether the offers button should appear. Server calls go through
 * ClicoAPI.post with loopj handlers, so results arrive in callbacks after onCreate has returned.
 * Actions that need an account read registeredUserEmail and show the info toast instead when it is
 * empty or the default constant. Listeners and callbacks also share mostrandoComentarios and
 * promociones.
 */
package com.dradanor.cityserviceandroid.service;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dradanor.adapters.DradaNorListaComentariosAdapter;
import com.dradanor.cityserviceandroid.Facebook;
import com.dradanor.cityserviceandroid.FavoritosActivity;
import com.dradanor.cityserviceandroid.MainActivity;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.TwitterMobile;
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.cityserviceandroid.promocions.PromocionesDeNegocio;
import com.dradanor.cityserviceandroid.promocions.PromocionesNegociosActivityDetail;
import com.dradanor.constants.Constants;
import com.dradanor.data.HacerFotoPantalla;
import com.dradanor.imageloaders.ImageDownloader;
import com.dradanor.notificaciones.NotificacionesActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiciosNegociosActivityDetail extends Activity {

	
	static String map_link="";
	ImageButton irANotificaciones;
	private ImageView imgImagen;
	private TextView textDescripcion ;
	ImageButton opinar;
	ImageButton anadirAFavoritos;
	static Uri TAG_MY_URI = null;
	ImageButton compartirButton;
	ImageButton irAMapas;
	ImageButton llamarTelefono;
	ImageButton mandarPorEmail;
	ImageButton businessTwitter;
	ImageButton businessFaceBook;
	static Uri uri;
	TextView emailFromUser;
	ImageButton ofertas;
	ImageButton cargandoFavoritos;
	static String TAG_google_maps=null;
	private Activity activity;
	private Context context;
	private SharedPreferences clicoSharedPrefs;
	ImageButton irAlInicio;	
	Drawable drawable;
	static final String LINE_ENDING = System.getProperty("line.separator");
	/**
	 * Initializing this field calls System.setProperty when the class loads, so from then on the
	 * process-wide line separator is "\n". The field keeps the value setProperty returns, which is
	 * the previous separator, the same value LINE_ENDING read just above because its initializer
	 * runs first.
	 */
	static final String LINE_ENDING_ = System.setProperty("line.separator", "\n");
	/**
	 * Read from shared preferences in onCreate. An empty string or Constants.DEFAULT_USER_EMAIL
	 * both mean there is no registered user, and every listener that needs an account tests for
	 * both before it calls the server or opens a screen.
	 */
	private String registeredUserEmail;
	private String TAG = "ServiciosNegociosActivityDetail";
	
	SharedPreferences descarga_de_bonos;
	SharedPreferences.Editor descarga_de_bonos_editor;
	
	String descarga_de_bonos_enmemoria = "";
	JSONArray usuario = null;
	JSONArray bonos_products = null;
	JSONArray bonos_products_en_espera = null;
	JSONArray bono_obtenido = null;
	/**
	 * True while the comments panel replaces the description. Only the opinar button flips it, and
	 * that button's icon and the visibility of both views follow it.
	 */
	private Boolean mostrandoComentarios = false;
	/**
	 * Set only by a successful promociones.php response. The offers button stays hidden until this
	 * array is assigned and non-empty, so its click handler always finds it filled.
	 */
	private JSONArray promociones;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.servicios_negocios_activity_detail_others);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		Intent in = getIntent();
		// Every extra is copied into a final local because the anonymous listeners below capture
		// it. Any extra missing from the intent arrives here as null.
		final String customer_email = in.getStringExtra("email");
		// The business id travels in the "comentarios" extra and is sent as the id or negocio
		// parameter in every request this screen makes.
		final String id_negocio = in.getStringExtra("comentarios");
		final String negocio_descripcion = in.getStringExtra("descripcion");
		final String negocio_web = in.getStringExtra("web");
		final String negocio_twitter = in.getStringExtra("twitter");
		final String negocio_facebook = in.getStringExtra("facebook");
		final String negocio_telefono = in.getStringExtra("telefono");
		final String negocio_longitude = in.getStringExtra("longitud");
		final String negocio_latitude = in.getStringExtra("latitud");
	    final String negocio_nombre_tienda = in.getStringExtra("nombre");
	    final String detail_image = in.getStringExtra("foto");
	    
		clicoSharedPrefs = getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
	    // Falls back to DEFAULT_USER_EMAIL when nothing is stored, so the sentinel checks below
	    // also catch a user who never signed in.
	    registeredUserEmail= clicoSharedPrefs.getString("email", Constants.DEFAULT_USER_EMAIL);
	    
	    ActionBar ab = getActionBar();
	    ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#0C0C2B"));
	    ab.setBackgroundDrawable(colorDrawable);
	    
	    ab.setTitle(negocio_nombre_tienda);
	    
	    imgImagen = (ImageView) findViewById(R.id.imagen);
		ImageDownloader mDownload = new ImageDownloader();
		// The URL joins the base image URL from ClicoAPI, a fixed subscriber folder and the file
		// name from the "foto" extra.
		mDownload.download(ClicoAPI.getImgUrl() +"suscriptores/suscriptores2/"+ detail_image, imgImagen);
		
		TextView noteView;
 	    noteView = (TextView) findViewById(R.id.textview_servicos_negocios);
 	    // The server can send the literal text "null", so that text is treated like a missing or
 	    // empty address and the field is left blank.
 	    if (negocio_web == null || negocio_web.isEmpty() || negocio_web.equals("null")) {
 	    	noteView.setText("");
	    } else {
	    	noteView.setText(negocio_web);
	 	    // Linkify.ALL turns any web address, email, phone number or map address found in the
	 	    // text into a tappable link.
	 	    Linkify.addLinks(noteView, Linkify.ALL);
	 	    noteView.setLinkTextColor(Color.WHITE);
	    }

 	    textDescripcion = (TextView) findViewById(R.id.texto_descripcion);
        textDescripcion.setText(negocio_descripcion);
		activity = this;
		context = this;
		
		opinar = (ImageButton) findViewById(R.id.opinar);
		opinar.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				final TextView textoDescripcion = (TextView) findViewById(R.id.texto_descripcion);
				final LinearLayout comentarios = (LinearLayout) findViewById(R.id.comentarios);
				
				// A first tap by a registered user opens the panel and loads comments. A tap while
				// it is open closes it with no request. An unregistered user only sees the info
				// toast, and the flag stays false.
				if (mostrandoComentarios == false) {
					if (registeredUserEmail.isEmpty() || registeredUserEmail.equals(Constants.DEFAULT_USER_EMAIL)) {
						makeInfoToast();
					} else {
					
						mostrandoComentarios = true;
						opinar.setImageResource(R.drawable.icon_opinar_on);
						textoDescripcion.setVisibility(View.GONE);
						comentarios.setVisibility(View.VISIBLE);
						
						RequestParams params = new RequestParams();
				    	
				    	params.put("id", id_negocio);
				        
				        // Comments are fetched again each time the panel opens, so the list shows
				        // the server's state at that moment.
				        ClicoAPI.post("comentarios.php", params, new JsonHttpResponseHandler() {
	                          
				        	public void onSuccess(int statusCode, Header[] headers,
	                        JSONObject comentarios) {
				        		Log.d(TAG, "comentarios: " + comentarios);
	                                   try {
	                                           // The response must hold a "comentarios" array whose
	                                           // entries each carry comentario, usuario and
	                                           // fechayhora strings. A missing key throws
	                                           // JSONException, and the catch leaves the list as it
	                                           // was before.
	                                           JSONArray array = comentarios.getJSONArray("comentarios");
	                                           ArrayList<HashMap<String, String>> listadoComentarios = new ArrayList<HashMap<String, String>>();
	                                           
	                                           for (int i=0; i<array.length();i++) {
	                                        	   JSONObject comentario = array.getJSONObject(i);
	                                        	   HashMap<String, String> map = new HashMap<String, String>();
	                                        	   map.put("comentario", comentario.getString("comentario"));
	                                        	   map.put("usuario", comentario.getString("usuario"));
	                                        	   map.put("fechayhora", comentario.getString("fechayhora"));
	                                                  
	                                        	   listadoComentarios.add(map);
	                                           }
	                                           
	                                           Log.d("FichaNegocio", "comentarios: " + listadoComentarios);
	                                           
	                                           DradaNorListaComentariosAdapter adapter = new DradaNorListaComentariosAdapter(ServiciosNegociosActivityDetail.this, listadoComentarios);
	                                           ListView listViewComentarios = (ListView) findViewById(R.id.listViewComentarios);
	                                           listViewComentarios.setAdapter(adapter);
	                                                   
	                                           // This runs after setAdapter because the height is
	                                           // computed from the adapter's row count.
	                                           setListViewHeightBasedOnChildren(listViewComentarios);
	                                   } catch (JSONException e) {
	                                           e.printStackTrace();
	                                   }
	                        }
	                          // The two onFailure overloads cover an error body that parses as
	                          // JSON and one delivered as a plain string. Both show the same
	                          // connection toast.
	                          public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONObject errorResponse) {
	                        	  Log.d(TAG, "Error: " + errorResponse);
	                        	  showNoConnectionToast();
	                          }
	                          public void onFailure(int statusCode, Header[] headers, java.lang.String errorString, java.lang.Throwable throwable) {
	                        	  Log.d(TAG, "Error: " + errorString);
	                        	  showNoConnectionToast();
	                          }
	                  });
				        
				        /* Listener para el botón de enviar comentario */
				        
 	                 	Button enviarComentario = (Button) findViewById(R.id.enviarComentario);
 	                 	// These listeners are set again each time the panel opens.
 	                 	// setOnClickListener replaces the previous listener, so one click still
 	                 	// sends one request.
 	                 	enviarComentario.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final EditText editTextComentario = (EditText) findViewById(R.id.editTextComentario);
								// Text made only of spaces and line breaks counts as empty, and
								// nothing is sent.
								if (isCommentEmpty(editTextComentario.getText().toString())) {
									Toast.makeText(ServiciosNegociosActivityDetail.this, "Por favor, escribe un comentario", Toast.LENGTH_SHORT).show();
								} else {
									RequestParams params = new RequestParams();
			                        params.put("id", id_negocio);
			                        params.put("email", registeredUserEmail);
			                        params.put("comentario", editTextComentario.getText().toString());
			                        
									ClicoAPI.post("comentarios_usuario.php", params, new AsyncHttpResponseHandler() {
		
					                      @Override
					                      public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
					                              showNoConnectionToast();
					                      }
		
					                      @Override
					                      public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
					                    	  Toast.makeText(ServiciosNegociosActivityDetail.this, "Comentario enviado", Toast.LENGTH_SHORT).show();
					                    	  // The input is cleared only after the server accepts
					                    	  // the comment, so after a failure the text stays for
					                    	  // another try.
					                    	  editTextComentario.setText("");
					                      }
			                        });
								}
							}
 	                 	});
						
				        /* Listener para el botón de enviar valoración */
						
						Button enviarValoracion = (Button) findViewById(R.id.enviarValoracion);
						enviarValoracion.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final RatingBar ratingBar = (RatingBar) findViewById(R.id.ratingBar);
								RequestParams params = new RequestParams();
								params.put("id", id_negocio);
								params.put("email", registeredUserEmail);
								// The rating float is sent as its string form, so 3.5 stars goes
								// out as "3.5".
								params.put("puntuacion", String.valueOf(ratingBar.getRating()));
								
								ClicoAPI.post("valoracion_usuario.php", params, new AsyncHttpResponseHandler() {
	
				                      @Override
				                      public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				                              showNoConnectionToast();
				                      }
	
				                      @Override
				                      public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				                    	  Toast.makeText(ServiciosNegociosActivityDetail.this, "Valoración enviada", Toast.LENGTH_SHORT).show();
				                      }
		                        });
							}
						});
						
					}
				} else {
					// Closing restores the idle icon and the description without any request. The
					// loaded list stays in place behind the hidden panel.
					mostrandoComentarios = false;
					opinar.setImageResource(R.drawable.icon_opinar);
					textoDescripcion.setVisibility(View.VISIBLE);
					comentarios.setVisibility(View.GONE);
				}
			}
		});
		
		anadirAFavoritos = (ImageButton) findViewById(R.id.anadir_a_favoritos);
		anadirAFavoritos.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View view) {
			if (registeredUserEmail.isEmpty() || registeredUserEmail.equals(Constants.DEFAULT_USER_EMAIL)) {
				makeInfoToast();
			}
			else {
				
				RequestParams params = new RequestParams();

		        params.put("negocio", id_negocio);
		        params.put("email", registeredUserEmail);
		    
		        ClicoAPI.post("lista_favoritos_modificar.php", params, new JsonHttpResponseHandler() {
                      
		        	public void onSuccess(int statusCode, Header[] headers,
                    JSONObject result) {
		        		try {
		        			Log.d(TAG, "result: " + result);
		        			// Only the first array element is read. Its "estaba" value chooses the
		        			// message: "0" gives the already-included text, and any other value
		        			// gives the added text.
		        			JSONArray favoritosJSON = result.getJSONArray("favoritos");
		        			JSONObject favoritoJSON = favoritosJSON.getJSONObject(0);
		        			String estaba = favoritoJSON.getString("estaba");
		        			if ("0".equals(estaba)) {
		        				Toast.makeText(ServiciosNegociosActivityDetail.this, "El negocio ya estaba incluido en tus favoritos", Toast.LENGTH_SHORT).show();
		        			} else {
		        				Toast.makeText(ServiciosNegociosActivityDetail.this, "Negocio añadido a favoritos", Toast.LENGTH_SHORT).show();
		        			}
		        		} catch (JSONException e) {
		        			e.printStackTrace();
						}
		        	}
                      public void onFailure(int statusCode, Header[] headers, java.lang.Throwable throwable, JSONObject errorResponse) {
                    	  Log.d(TAG, "Error: " + errorResponse);
                    	  showNoConnectionToast();
                      }
                      public void onFailure(int statusCode, Header[] headers, java.lang.String errorString, java.lang.Throwable throwable) {
                    	  Log.d(TAG, "Error: " + errorString);
                    	  showNoConnectionToast();
                      }
		        });
			}
		}
			
			});
		
		cargandoFavoritos = (ImageButton) findViewById(R.id.cargando_favoritos); 
		cargandoFavoritos.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View view) {
			// Connectivity is tested before the account, so an offline user sees the connection
			// toast even when not registered.
			if (!isNetworkAvailable()) {
		  		showNoConnectionToast();
		  	}
		  	else if (isNetworkAvailable()) {
		  		if (registeredUserEmail.isEmpty() || registeredUserEmail.equals(Constants.DEFAULT_USER_EMAIL)) {
					makeInfoToast();
				} else {
					Intent myIntent = new Intent(ServiciosNegociosActivityDetail.this, FavoritosActivity.class);
					startActivity(myIntent);
				}
			}
		}
			
			});
			
		irAMapas= (ImageButton) findViewById(R.id.ir_mapas); 
		irAMapas.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				if (!isNetworkAvailable()) {
			  		showNoConnectionToast();
			  	}
			  	else if (isNetworkAvailable()) {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
				     Uri.parse("https://maps.google.es/maps?q=" + negocio_latitude + "," + negocio_longitude + "&z=10"));
				    startActivity(intent);
				}
			}
		});
		
		
		llamarTelefono= (ImageButton) findViewById(R.id.telefono_llamar); 
		llamarTelefono.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view) {
				// The dialog shows the number and dials only from the positive button. The
				// negative button has a null listener, so it just closes the dialog.
				AlertDialog.Builder completeDialog = new AlertDialog.Builder(ServiciosNegociosActivityDetail.this);
				TextView resultMessage = new TextView(ServiciosNegociosActivityDetail.this);
				resultMessage.setTextSize(22);
				resultMessage.setText("\nAdvertencia\n\n ¿Quieres llamar al teléfono " + negocio_telefono.toString() + " ?\n");
				resultMessage.setGravity(Gravity.CENTER);
				
				completeDialog.setView(resultMessage);
				
				completeDialog.setPositiveButton("Llamar", new DialogInterface.OnClickListener() {  
	                public void onClick(DialogInterface dialog, int whichButton)  
	                        {  
	                			// ACTION_CALL places the call straight away, without stopping in
	                			// the dialer, which needs the CALL_PHONE permission.
	                			Intent myIntent = new Intent(Intent.ACTION_CALL);
	        			        String phNum = "tel:" + negocio_telefono.toString();
	        			        myIntent.setData(Uri.parse(phNum));
	        			        startActivity(myIntent);
	                        }  
	                    }  
				).setNegativeButton(getString(R.string.cancelarllamada),null).show();
			}
		});
		
		mandarPorEmail= (ImageButton) findViewById(R.id.mandar_email); 
		boolean active = false;
		// The email button's state is decided once, here. It gets the inactive icon and no
		// listener when the device is offline or the business email is empty or equals the
		// default. A later change in connectivity does not enable it.
		if (!isNetworkAvailable() || customer_email.isEmpty() || customer_email.equals(Constants.DEFAULT_USER_EMAIL)) {
			mandarPorEmail.setImageResource(R.drawable.icon_mail_inactivo);
		} else {
			mandarPorEmail.setImageResource(R.drawable.icon_mail);
			active = true;
		}
		if (active) {
			mandarPorEmail.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View view) {
					
					if (!isNetworkAvailable()) {
				  		showNoConnectionToast();
				  	}
				  	else if (isNetworkAvailable()) 
				  	{
				  		if (registeredUserEmail.isEmpty() || registeredUserEmail.equals(Constants.DEFAULT_USER_EMAIL)) {
							makeInfoToast();
						}
						else{

				  		
				  		// The chooser is started from a new thread that the click creates.
				  		Thread thread = new Thread(new Runnable(){
             		        public void run() {
             		        	 Intent emailIntent;
             		            emailIntent = new Intent(android.content.Intent.ACTION_SEND);
             		            // Only the recipient is filled in, so the subject and body are
             		            // left to the chosen mail app.
             		            emailIntent.setType("plain/text");
             		            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ customer_email});
             		       
             		            startActivity(Intent.createChooser(emailIntent, "Enviar mail..."));
             				}
             			});
				  		thread.start();
						}
				  	}
				}
			});
		}
		ofertas = (ImageButton) findViewById(R.id.ofertas);
		// Hidden until promociones.php reports at least one promotion.
		ofertas.setVisibility(View.GONE);
 	    
 	    ofertas.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				try {
					// One promotion opens its detail screen directly, copying its fields into the
					// extras that screen reads. Several promotions open a list screen that
					// receives the whole array as JSON text.
					if (promociones.length() == 1) {
						JSONObject promo = promociones.getJSONObject(0);
						
						Intent myIntent = new Intent(ServiciosNegociosActivityDetail.this, PromocionesNegociosActivityDetail.class);
		                myIntent.putExtra("email", promo.getString("email"));
		                myIntent.putExtra("descripcion", promo.getString("descripcion"));
		                myIntent.putExtra("web", promo.getString("web"));
		                myIntent.putExtra("facebook", promo.getString("facebook"));
		                myIntent.putExtra("twitter", promo.getString("twitter"));
		                myIntent.putExtra("telefono", promo.getString("telefono"));
		                myIntent.putExtra("latitud", promo.getString("latitud"));
		                myIntent.putExtra("longitud", promo.getString("longitud"));
		                myIntent.putExtra("nombre", promo.getString("texto_1"));
		                myIntent.putExtra("foto", promo.getString("foto2"));
		                myIntent.putExtra("promocion", promo.getString("id_promocion"));
		                startActivity(myIntent);
		                
					} else if (promociones.length() > 1) {
						Intent myIntent = new Intent(ServiciosNegociosActivityDetail.this, PromocionesDeNegocio.class);
		                myIntent.putExtra("promociones", promociones.toString());
		                startActivity(myIntent);
					} else { /* promociones.length() < 1, por lo que nunca se debería llegar aquí */
						Toast.makeText(ServiciosNegociosActivityDetail.this, "Este negocio no tiene ninguna oferta activa", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Log.d("ServiciosNegociosActivityDetail", "Exception: " + e.getLocalizedMessage());
				}
			}
	  	});


	  	businessFaceBook = (ImageButton) findViewById(R.id.myfacebookbutton); 
		// The button becomes active only for a value that is non-null, non-empty and not the text
		// "null". Otherwise it shows the disabled icon, gets no listener, and taps do nothing.
		if (!(negocio_facebook==null) && !negocio_facebook.isEmpty() && !negocio_facebook.equals("null")){
				if (!negocio_facebook.isEmpty() || !(negocio_facebook==null)) 
				{
					businessFaceBook.setImageResource(R.drawable.facebook_myicon);
				businessFaceBook.setOnClickListener(new View.OnClickListener(){
	
					
		public void onClick(View view) {
			if (!isNetworkAvailable()) {
		  		showNoConnectionToast();
		  	}
		  	else if (isNetworkAvailable())
		  	{
				  	Thread thread = new Thread(new Runnable(){
		             public void run() {
		            	Intent myIntent = new Intent(ServiciosNegociosActivityDetail.this, Facebook.class);
				        // The Facebook screen receives the raw stored value under
				        // TAG_FACEBOOK_URL.
				        myIntent.putExtra("TAG_FACEBOOK_URL", negocio_facebook);
				        startActivity(myIntent);
	       	 		}
				  	});
				  	
				  	thread.start();
      	 		}
	  	  	}
		
		});
				
	}
	} else {
		businessFaceBook.setImageResource(R.drawable.facebook_desact);
	}
		
		businessTwitter = (ImageButton) findViewById(R.id.mytwitterbutton); 
		// Same rule as the Facebook button: an active icon and a listener only for a real value,
		// otherwise the disabled icon and no listener.
		if (!(negocio_twitter==null) && !negocio_twitter.isEmpty() && !negocio_twitter.equals("null")){
				if (!negocio_twitter.isEmpty() || !(negocio_twitter==null)) 
				{
				businessTwitter.setImageResource(R.drawable.twitter_myicon);
				businessTwitter.setOnClickListener(new View.OnClickListener(){
		public void onClick(View view) {
			if (!isNetworkAvailable()) {
		  		showNoConnectionToast();
		  	}
		  	else if (isNetworkAvailable()) 
		  	{
				  	Thread thread = new Thread(new Runnable(){
		             public void run() {
		            	Intent myIntent = new Intent(ServiciosNegociosActivityDetail.this, TwitterMobile.class);
		     	        myIntent.putExtra("TAG_TWITTER_URL", negocio_twitter);
		     	        startActivity(myIntent);
	       	 		}
				  	});
		  		thread.start();
			}
			}
			});
				
	}
	} else {
		businessTwitter.setImageResource(R.drawable.twitter_desact);
	}
		
	 	compartirButton= (ImageButton) findViewById(R.id.compartir_button); 
	 	compartirButton.setOnClickListener(new View.OnClickListener(){
	 	public void onClick(final View v) {
	 		if (!isNetworkAvailable()) {
			  		showNoConnectionToast();
			  	}
			else if (isNetworkAvailable()) 
			{
				Thread thread = new Thread(new Runnable(){
	             public void run() {
				 Intent sharedIntent = new Intent( Intent.ACTION_SEND);
	             // The screenshot is taken on the background thread. getPicture supplies the saved
	             // image path, which becomes the file URI attached as EXTRA_STREAM.
	             HacerFotoPantalla hfp = new HacerFotoPantalla(activity, context);
	             hfp.takeScreenShot();
	             String foto = hfp.getPicture();
	             sharedIntent.setType("image/jpg");
	             sharedIntent.putExtra(Intent.EXTRA_SUBJECT, "CliCo");
	             sharedIntent.putExtra(android.content.Intent.EXTRA_TEXT, Constants.mensaje_compartir_clico);
	             Uri uri = Uri.parse("file:///" + foto);
	             sharedIntent.putExtra(Intent.EXTRA_STREAM, uri);
	             sharedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	             // Putting EXTRA_TEXT again replaces the value set a few lines above. The shared
	             // text becomes the store name, a blank line, the description cut by shortMessage
	             // and then the closing message.
	             sharedIntent.putExtra(Intent.EXTRA_TEXT, negocio_nombre_tienda + "\n\n" + 
	             shortMessage(negocio_descripcion) + Constants.mensaje_compartir_clico);
	             v.getContext().startActivity(Intent.createChooser(sharedIntent, "Compartir"));
	             }
				});
	             thread.start();
			}
	 		}
	 	});
		
	 	irAlInicio = (ImageButton) findViewById(R.id.boton_ir_al_inicio);
	  		irAlInicio.setOnClickListener(new View.OnClickListener(){
	  			public void onClick(final View v) {
	  				Intent intent = new Intent(ServiciosNegociosActivityDetail.this, MainActivity.class);
	  				// NEW_TASK together with CLEAR_TASK removes every activity in the current
	  				// task, so MainActivity becomes the only one and Back from it leaves the app.
	  				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	  				startActivity(intent);
	 			}
	  		});
	  		
	  		irANotificaciones = (ImageButton) findViewById(R.id.ir_a_notificaciones);
	  		irANotificaciones.setOnClickListener(new View.OnClickListener() {

	  	        @Override
	  	        public void onClick(View v) {
	  	            if (!isNetworkAvailable()) {
	  	            	showNoConnectionToast();
	  	            }
	  	            else if (isNetworkAvailable())
	  	            {
	  	            	if (registeredUserEmail.isEmpty() || registeredUserEmail.equals(Constants.DEFAULT_USER_EMAIL)) {
	  					makeInfoToast();
	  	            	} else {
		  	            	Intent myIntent = new Intent(ServiciosNegociosActivityDetail.this, NotificacionesActivity.class);
		  				startActivity(myIntent);
	  	            	}
	  	            }
	  	 	}
	  	  	});
		
	  		// Comprobamos si el negocio tiene alguna oferta activa
		RequestParams params = new RequestParams();
		params.put("id", id_negocio);
		// The user's email is sent with the business id. The returned array alone decides whether
		// the offers button shows.
		params.put("email", registeredUserEmail);
        
        ClicoAPI.post("promociones.php", params, new JsonHttpResponseHandler() {
        	
        	@Override
        	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        		Log.d("Ficha negocio", "Promociones: " + response);
        		try {
        			// getJSONArray throws when the key is absent. The catch then leaves
        			// promociones unchanged, null on a first load, and the button stays hidden.
        			promociones = response.getJSONArray("promociones");
        			if (promociones != null && promociones.length() > 0) {
        				ofertas.setVisibility(View.VISIBLE);	
        			} else {
        				ofertas.setVisibility(View.GONE);
        			}
        		} catch (JSONException e) {
        			Log.d("ServiciosNegociosActivityDetail", "Error: " + e.getLocalizedMessage());
        		}
        	};
        	
        	// Failures here only log. The offers button stays hidden and no toast is shown.
        	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        		Log.d("ServiciosNegociosActivityDetail", "Error: " + errorResponse);
        	}
            
        	public void onFailure(int statusCode, Header[] headers, java.lang.String errorString, java.lang.Throwable throwable) {
        		Log.d("ServiciosNegociosActivityDetail", "Error: " + errorString);
        	}
        	
        });
	
	}
	
	/**
	 * Every connection failure on this screen ends here. It delegates to makeToast.
	 */
	public void showNoConnectionToast() {  
			makeToast();
		}
	
	 /**
	  * Builds a short, centered toast from the custom_toast layout carrying the server-connection
	  * message.
	  */
	 private void makeToast() {
		   	LayoutInflater inflater = getLayoutInflater();
		  		View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout));
		  		TextView text = (TextView) layout.findViewById(R.id.toast_text_1);
		 		text.setText(Constants.no_conexion_servidor);
		 		Toast toast = new Toast(getBaseContext());
		 		toast.setGravity(Gravity.CENTER, 0, 0);
		 		toast.setDuration(Toast.LENGTH_SHORT);
		 		toast.setView(layout);
		 		toast.show(); 
		   }
	 
	 /**
	  * Same toast layout as makeToast but with the no-access text. makeInfoToast shows that same
	  * text using the custom_info_toast layout instead.
	  */
	 private void makeNoAccessToast() {
		   	LayoutInflater inflater = getLayoutInflater();
		  		View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout));
		  		TextView text = (TextView) layout.findViewById(R.id.toast_text_1);
		 		text.setText(Constants.no_access_without_registered);
		 		Toast toast = new Toast(getBaseContext());
		 		toast.setGravity(Gravity.CENTER, 0, 0);
		 		toast.setDuration(Toast.LENGTH_SHORT);
		 		toast.setView(layout);
		 		toast.show(); 
		   }
	 
	 private boolean isNetworkAvailable() {
		    boolean connected = false;
		    boolean haveConnectedWifi = false;
		    boolean haveConnectedMobile = false;

		    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		    // getAllNetworkInfo lists every network type. Only types named WIFI or MOBILE,
		    // compared ignoring case, are counted, and the result is true when either one is
		    // connected. Any other type does not count.
		    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		   
		    for (NetworkInfo ni : netInfo) {
		        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
		            if (ni.isConnected())
		                haveConnectedWifi = true;
		        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
		            if (ni.isConnected())
		                haveConnectedMobile = true;
		    }

		    connected = haveConnectedWifi || haveConnectedMobile;
		    return connected;
		}
	 
	 /**
	  * Shown whenever an action needs a registered user and registeredUserEmail is empty or the
	  * default.
	  */
	 private void makeInfoToast() {
	   	LayoutInflater inflater = getLayoutInflater();
	  		View layout = inflater.inflate(R.layout.custom_info_toast, (ViewGroup) findViewById(R.id.toast_info_layout));
	  		TextView text = (TextView) layout.findViewById(R.id.toast_text_1);
	 		text.setText(Constants.no_access_without_registered);
	 		Toast toast = new Toast(getBaseContext());
	 		toast.setGravity(Gravity.CENTER, 0, 0);
	 		toast.setDuration(Toast.LENGTH_SHORT);
	 		toast.setView(layout);
	 		toast.show(); 
	   }
	 
	 @Override
	 public void onBackPressed() {
	       Intent intent = new Intent();
	       // Hands result code 71021 and an empty intent to the caller, then finishes without
	       // calling the superclass handler.
	       setResult(71021, intent);
	       finish();
	       return;
	 }
	 
	 
/*************** setListViewHeightBasedOnChildren: sirve para que la lista de comentarios tome la altura que necesite y no ocupe más ni menos de lo necesario ******************/
	 
	 public void setListViewHeightBasedOnChildren(ListView listView) {
	     ListAdapter listAdapter = listView.getAdapter(); 
	     if (listAdapter == null) {
	         // pre-condition
	         return;
	     }

	     int totalHeight = 0;
	     for (int i = 0; i < listAdapter.getCount(); i++) {
	    	 // Each row is counted as a fixed 100 dp converted to pixels for the screen density
	    	 // rather than measured. At density 2.0 that is 200 px per row, so three rows give 600
	    	 // px before dividers.
	    	 totalHeight += TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
	     }
	     ViewGroup.LayoutParams params = listView.getLayoutParams();
	     // Dividers sit only between rows, so they are counted one fewer than the rows. For
	     // example, three rows of 200 px with a 2 px divider give 600 + 4 = 604 px; no rows give 0.
	     params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
	     listView.setLayoutParams(params);
	     // requestLayout makes the new height apply on the next layout pass.
	     listView.requestLayout();
	}
	
/***************** IsCommentEmpty: Devuelve un TRUE si el comentario está vacío y un FALSE si no lo está ******************/	 
	 private Boolean isCommentEmpty(String comment) {
		 // Starts as true, and any character other than a space or '\n' flips it to false. So ""
		 // and " \n " give true, " a" gives false, and tabs or '\r' count as content.
		 Boolean isempty = true;

		 if (!comment.isEmpty()) {
			 char[] commentbyte = comment.toCharArray();
			 for (char c : commentbyte) {
				 if (c != ' ' && c != '\n') {
					 isempty = false;
				 }
			 }
			 return isempty;
		 }
		 
		 return isempty;
	 }
	 
	 
	 /******************* shortMessage: retorna un mensaje corto, cortado antes del primer punto, coma, punto y coma, dos puntos, guion o espacio a partir del caracter 80 *************************/
	 
	 private String shortMessage(final String message) {
		 	String mensaje = "";
		 if (message != null && !message.isEmpty()){
			 // Texts shorter than 80 characters are returned whole.
			 if(message.length() >= 80){
				// Each indexOf searches at or after index 80 for one separator and yields -1 when
				// that separator is absent.
				final int[] pos = { 
				message.indexOf('.', 80),
				message.indexOf(',', 80),
				message.indexOf(';', 80),
				message.indexOf(':', 80),
				message.indexOf('-', 80),
				message.indexOf(' ', 80),
				};
		    	
		    	// Absent separators become MAX_VALUE so they can never win the minimum below.
		    	for(int i = 0; i<6;i++){ if(pos[i]==-1){pos[i]=Integer.MAX_VALUE;}}
		    	
				int minvalue = Integer.MAX_VALUE;
				
		    	for(int i = 0; i<6;i++){ if(pos[i]<minvalue){minvalue=pos[i];}}
		    	// With no separator at or after index 80, the text is returned whole. Otherwise it
		    	// is cut just before the earliest one and "..." is appended. For a 150-character
		    	// text whose first space after 80 is at 83 and first comma at 95, the result is
		    	// the first 83 characters plus "...".
		    	if (minvalue == Integer.MAX_VALUE) {
		    		mensaje = message;
		    	} else {
		    		mensaje = message.substring(0, minvalue) + "...";
		    	}
			}else{
				mensaje = message;}
		 }
		// A null or empty message returns "", because mensaje keeps its initial value.
		return mensaje;
	 }
	 
}
