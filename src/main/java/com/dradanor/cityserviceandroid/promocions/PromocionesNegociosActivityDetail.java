/*
 * Shows one promotion's detail screen and lets the user act on it: contact the business, open its
 * card, share the screen, or redeem the promotion by scanning a QR code. onCreate reads the
 * business fields from the launching intent, fills the views and attaches the button listeners. It
 * then posts to promociones_negocio.php, and the reply fills the negocios field, which the
 * business-card and scan buttons read. A scan is started with request code 0, and onActivityResult
 * splits the scanned text and hands it to insertPromotionUsedIntoDDBB. That method's server reply
 * picks the OK or the error screen. Registration is judged only by the email stored in shared
 * preferences: the default email counts as an unregistered user.
 */
package com.dradanor.cityserviceandroid.promocions;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dradanor.cityserviceandroid.Facebook;
import com.dradanor.cityserviceandroid.MainActivity;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.TwitterMobile;
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.cityserviceandroid.service.ServiciosNegociosActivityDetail;
import com.dradanor.constants.Constants;
import com.dradanor.data.HacerFotoPantalla;
import com.dradanor.imageloaders.ImageDownloader;
import com.dradanor.notificaciones.NotificacionesActivity;
import com.dradanor.scanqr.ShowErrorMessageActivity;
import com.dradanor.scanqr.ShowOkMessageActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromocionesNegociosActivityDetail extends Activity{

	static Uri uri;
	static String map_link = "";
	static String TAG_google_maps = null;
	static Uri TAG_MY_URI;
	/**
	 * Captures the line.separator property during class initialization; being declared first, it
	 * is initialized before the next field changes that property.
	 */
	static final String LINE_ENDING = System.getProperty("line.separator");
	/**
	 * System.setProperty returns the previous value, so this field holds the separator in force
	 * just before the call, while the property for the whole process becomes "\n" from class
	 * initialization onward.
	 */
	static final String LINE_ENDING_ = System.setProperty("line.separator", "\n");
	TextView emailFromUser;
	Drawable drawable;
	ImageButton irAMapas, scanQR, businessFaceBook, businessTwitter, opinar, mandarPorEmail, mandarPorEmailAux, 
	llamarTelefono, fichaNegocio, anadirAFavoritos, cargandoFavoritos, compartirButton, irAlInicio, irANotificaciones;
	private ImageView imgImagen;
	private TextView textDescripcion;
	/**
	 * Both this field and context are set to this in onCreate before the share listener is
	 * attached, and the share runnable builds HacerFotoPantalla from them.
	 */
	private Activity activity;
	private Context context;
	SharedPreferences descarga_de_bonos;
	SharedPreferences.Editor descarga_de_bonos_editor;
	String descarga_de_bonos_enmemoria = "";    
	private SharedPreferences clicoSharedPrefs;
	/**
	 * Loaded in onCreate from clicoSharedPrefs with Constants.DEFAULT_USER_EMAIL as fallback;
	 * equality with that default is the test for an unregistered user across this class.
	 */
	private String registeredUserEmail;
	/**
	 * Stays null until the promociones_negocio.php reply arrives with a "negocios" array; only its
	 * first element is ever read.
	 */
	private JSONArray negocios;
	/**
	 * Promotion id taken from the "promocion" extra and sent as "id" in both server requests.
	 */
	private String promocion;

	JSONArray usuario = null;
	JSONArray bonos_products = null;
	JSONArray bonos_products_en_espera = null;
	JSONArray bono_obtenido = null;
	
	/**
	 * Builds the screen in order: intent extras, action bar, image and texts, then one listener
	 * per button, and finally the asynchronous request that loads the business record.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promociones_negocios_activity_detail);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		final Intent in = this.getIntent();
		// getStringExtra returns null for any key the launching intent did not set.
		final String customer_email 				= in.getStringExtra("email");
		final String negocio_descripcion 			= in.getStringExtra("descripcion");
		final String negocio_web 					= in.getStringExtra("web");
		final String negocio_twitter 				= in.getStringExtra("twitter");
		final String negocio_facebook 				= in.getStringExtra("facebook");
		final String negocio_telefono 				= in.getStringExtra("telefono");
		final String negocio_longitude 				= in.getStringExtra("longitud");
		final String negocio_latitude 				= in.getStringExtra("latitud");
		final String negocio_nombre_tienda 			= in.getStringExtra("nombre");
		final String detail_image					= in.getStringExtra("foto"); 
		promocion									= in.getStringExtra("promocion");
		
		Log.d("Promo", "detail_image:" + detail_image);
		//Cargar preferencia del usuario registrado                
        clicoSharedPrefs = getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
        // A user who never stored an email gets the default value here, so the later registration
        // checks treat them as unregistered.
        registeredUserEmail = clicoSharedPrefs.getString("email", Constants.DEFAULT_USER_EMAIL);
        
		ActionBar ab = getActionBar();     
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#0C0C2B"));
        ab.setBackgroundDrawable(colorDrawable);    
        ab.setTitle(negocio_nombre_tienda);
		
		//Logo
		imgImagen = (ImageView) findViewById(R.id.imagen);
		ImageDownloader mDownload = new ImageDownloader();
		// The image URL is the API image base, then the fixed folder "ofertas/ofertas2/", then the
		// file name from the "foto" extra.
		mDownload.download(ClicoAPI.getImgUrl()+"ofertas/ofertas2/"+detail_image, imgImagen);
		
		//Linkeamos las direcciones...
		TextView noteView = (TextView) findViewById(R.id.textview_promociones_detail);	
		// The literal text "null" is treated like an empty value, so the link line is left blank
		// in that case.
		if (negocio_web.isEmpty() || negocio_web == null || negocio_web.equals("null")) {
			noteView.setText("");	
		}
		else {
			noteView.setText(negocio_web);	
			// Linkify.ALL turns web, email, phone and map addresses in the text into tappable
			// links, shown in white.
			Linkify.addLinks(noteView, Linkify.ALL);
			noteView.setLinkTextColor(Color.WHITE);
		}
		//Descripcion de la promacion
		textDescripcion = (TextView) findViewById(R.id.texto_descripcion);
		textDescripcion.setText(negocio_descripcion);
		irAMapas = (ImageButton)findViewById(R.id.ir_mapas);
		irAMapas.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
		        // Without WIFI or MOBILE connectivity only a toast is shown; otherwise the check
		        // is repeated just before the intent is built.
		        if (!isNetworkAvailable()){				
					showNoConnectionToast();
				}
				else{
					if (isNetworkAvailable()){
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
						Uri.parse("https://maps.google.es/maps?q=" + negocio_latitude + "," + negocio_longitude + "&" + "z=10"));
						startActivity(intent);					
					}							
				}
		}
		});
		
		
		llamarTelefono = (ImageButton)findViewById(R.id.telefono_llamar);
		llamarTelefono.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// ACTION_CALL places the call straight away, so a confirmation dialog naming the
				// number is shown first and the call starts only from the positive button.
				AlertDialog.Builder completeDialog = new AlertDialog.Builder(PromocionesNegociosActivityDetail.this);
				TextView resultMessage = new TextView(PromocionesNegociosActivityDetail.this);
				resultMessage.setTextSize(22);
				resultMessage.setText("\nAdvertencia" + "\n\n" + " ¿Quieres llamar al teléfono " + negocio_telefono.toString() + " ?" + "\n");
				resultMessage.setGravity(Gravity.CENTER);
				completeDialog.setView(resultMessage);			
				completeDialog.setPositiveButton("Llamar",
						new DialogInterface.OnClickListener() {			
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent myIntent = new Intent(Intent.ACTION_CALL);
						String phNum = "tel:" + negocio_telefono.toString();
						myIntent.setData(Uri.parse(phNum));
						startActivity(myIntent);
					}
				}).setNegativeButton(getString(R.string.cancelarllamada), null).show();									
			}
		});
		

		mandarPorEmail = (ImageButton)findViewById(R.id.mandar_email);
		// The email button state is decided once, here: the network must be up at creation time
		// and the business email must be non-empty and not the default.
		boolean active = false;
		
		if (isNetworkAvailable() && !customer_email.isEmpty() && !customer_email.equals(Constants.DEFAULT_USER_EMAIL)){
			mandarPorEmail.setImageResource(R.drawable.icon_mail);
			active = true;
		}
		else{
			mandarPorEmail.setImageResource(R.drawable.icon_mail_inactivo);
		}
		
		// When inactive, no listener is attached, so taps do nothing even if the network comes
		// back later.
		if (active){
			mandarPorEmail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (!isNetworkAvailable()){				
						showNoConnectionToast();
					}
					else{
						if (isNetworkAvailable()){					
							// Besides a business email, sending also needs a registered user;
							// otherwise the info toast asking for registration is shown.
							if (!registeredUserEmail.isEmpty() && !registeredUserEmail.equals(Constants.DEFAULT_USER_EMAIL)){
								Thread thread = new Thread(new Runnable() {
									public void run() {
										Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
										emailIntent.setType("plain/text");
										emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{customer_email});
										startActivity(Intent.createChooser(emailIntent, "Enviar mail..."));										
									}
								});
								thread.start();
							}
							else 
								makeInfoToast();
						}
					}
				}
			});
		}
		
		// Opens ServiciosNegociosActivityDetail with extras copied from negocios[0], using the
		// same keys this activity reads; "comentarios" carries the business id and "foto" the
		// foto_suscriptor2 field.
		fichaNegocio = (ImageButton)findViewById(R.id.ficha_negocio);

		fichaNegocio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				try {

					// Before the reply has arrived, or if the list is empty, a tap does nothing; a
					// missing key makes getString throw, and the exception is only logged, with no
					// navigation.
					if (negocios != null && negocios.length() > 0) {
						JSONObject negocio = negocios.getJSONObject(0);
						Intent myIntent = new Intent(PromocionesNegociosActivityDetail.this, 
								com.dradanor.cityserviceandroid.service.ServiciosNegociosActivityDetail.class);
						myIntent.putExtra("email", negocio.getString("email"));
						myIntent.putExtra("comentarios", negocio.getString("id"));
						myIntent.putExtra("descripcion", negocio.getString("descripcion_suscriptor"));
						myIntent.putExtra("web", negocio.getString("web"));
						myIntent.putExtra("facebook", negocio.getString("facebook"));
						myIntent.putExtra("twitter", negocio.getString("twitter"));
						myIntent.putExtra("telefono", negocio.getString("telefono"));
						myIntent.putExtra("latitud", negocio.getString("latitud"));
						myIntent.putExtra("longitud", negocio.getString("longitud"));
						myIntent.putExtra("nombre", negocio.getString("nombre"));
						myIntent.putExtra("foto", negocio.getString("foto_suscriptor2"));                                  
						startActivity(myIntent);
					}
				} catch (JSONException e) {
					Log.d("PromocionesNegociosActivityDetail", "Error: " + e.getLocalizedMessage());
				}

			}
		});

		
		
		scanQR = (ImageButton)findViewById(R.id.scan_qr);
		scanQR.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				try {
					
					// Unregistered users get an error toast instead of the scanner; this
					// comparison ignores case.
					if (registeredUserEmail.equalsIgnoreCase(Constants.DEFAULT_USER_EMAIL)) {
						makeToast(Constants.ERROR_NOT_REGISTERED_USER);
					} else {

						// The scanner starts only after the business record has loaded, and
						// request code 0 must match the check in onActivityResult.
						if (negocios != null && negocios.length() > 0) {
							JSONObject negocio = negocios.getJSONObject(0);

							// Uses the Barcode Scanner app's SCAN action, restricted to QR codes.
							Intent intent = new Intent("com.google.zxing.client.android.SCAN");
							intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
							startActivityForResult(intent, 0);
						}
					}
				} catch (JSONException e) {
					Log.d("PromocionesNegociosActivityDetail", "Error: " + e.getLocalizedMessage());
				}

			}

		});

		
		
		businessFaceBook = (ImageButton)findViewById(R.id.myfacebookbutton);
		// As with the web link, an empty Facebook value or the text "null" shows the disabled icon
		// and attaches no listener.
		if (negocio_facebook.isEmpty() || negocio_facebook == null || negocio_facebook.equals("null")) {
			businessFaceBook.setImageResource(R.drawable.facebook_desact);
		}
		
		else if(!negocio_facebook.isEmpty() || negocio_facebook != null){
			businessFaceBook.setImageResource(R.drawable.facebook_myicon);
			// The listener exists only when a Facebook address is present, and it passes that
			// address as TAG_FACEBOOK_URL.
			businessFaceBook.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (!isNetworkAvailable()){				
						showNoConnectionToast();
					}
					else{
						if (isNetworkAvailable()){					
							Thread thread = new Thread(new Runnable() {
								public void run() {
									Intent myIntent = new Intent(PromocionesNegociosActivityDetail.this, Facebook.class);
									myIntent.putExtra("TAG_FACEBOOK_URL", negocio_facebook);
									startActivity(myIntent);
								}
							});

							thread.start();
						}						
					}
				}				
			});
		}
		
		businessTwitter = (ImageButton)findViewById(R.id.mytwitterbutton);
		// Same rule as Facebook: the disabled icon and no listener when the Twitter value is empty
		// or "null".
		if (negocio_twitter.isEmpty() || negocio_twitter == null || negocio_twitter.equals("null")) {
			businessTwitter.setImageResource(R.drawable.twitter_desact);
		}
		
		else if(!negocio_twitter.isEmpty() || negocio_twitter != null){
			businessTwitter.setImageResource(R.drawable.twitter_myicon);
			businessTwitter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					if (!isNetworkAvailable()){				
						showNoConnectionToast();
					}
					else{
						if (isNetworkAvailable()){					
							Thread thread = new Thread(new Runnable() {
								public void run() {					
									Intent myIntent = new Intent(PromocionesNegociosActivityDetail.this, TwitterMobile.class);
									// The Twitter address travels to TwitterMobile under the extra
									// key TAG_TWITTER_URL.
									myIntent.putExtra("TAG_TWITTER_URL", negocio_twitter);
									startActivity(myIntent);
								}
							});
							thread.start();					
						}						
					}										
				}
			});						
		}
		
		activity = this;
		context = this;
		compartirButton = (ImageButton)findViewById(R.id.compartir_button);
		compartirButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				if (!isNetworkAvailable()) {
					showNoConnectionToast();
				} else {
					if (isNetworkAvailable()) {					
						Thread thread = new Thread(new Runnable() {
							public void run() {
								Intent sharedIntent = new Intent(android.content.Intent.ACTION_SEND);
								HacerFotoPantalla hfp = new HacerFotoPantalla(activity, context);									
								hfp.takeScreenShot();
								String foto = hfp.getPicture();
								sharedIntent.setType("image/jpg");
								sharedIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "CliCo");
								sharedIntent.putExtra(android.content.Intent.EXTRA_TEXT, Constants.mensaje_compartir_clico);
								Uri uri = Uri.parse("file:///" + foto);
								sharedIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
								sharedIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								// This second EXTRA_TEXT replaces the one set above, so the shared
								// text is the shop name, a blank line, the shortened description
								// and then the share message.
								sharedIntent.putExtra(Intent.EXTRA_TEXT, negocio_nombre_tienda + "\n\n" 
										             + shortMessage(negocio_descripcion) + Constants.mensaje_compartir_clico);
								v.getContext().startActivity(Intent.createChooser(sharedIntent, "Compartir"));
								
							}
						});

						thread.start();

					}
				}
			}
		});			
		
		irAlInicio = (ImageButton)findViewById(R.id.boton_ir_al_inicio);
		irAlInicio.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(PromocionesNegociosActivityDetail.this, MainActivity.class);
				// NEW_TASK together with CLEAR_TASK empties the back stack, so MainActivity
				// becomes the only screen in a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);							
			}
		});
		
		irANotificaciones = (ImageButton)findViewById(R.id.ir_a_notificaciones);
		irANotificaciones.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isNetworkAvailable()) {
					showNoConnectionToast();
				} else {
					if (isNetworkAvailable()) {
						// Notifications need a network connection and a registered user; otherwise
						// a toast is shown.
						if (!registeredUserEmail.isEmpty() && !registeredUserEmail.equals(Constants.DEFAULT_USER_EMAIL)){
							Intent myIntent = new Intent(PromocionesNegociosActivityDetail.this, NotificacionesActivity.class);
							startActivity(myIntent);        	  
						}
						else 
							makeInfoToast();					
					}
				}
			}
		});
		
		//Cargamos la ficha del negocio a la que pertenece la promoción
		RequestParams params = new RequestParams();
		// The request sends the promotion id together with the registered user's email.
		params.put("id", promocion);
		params.put("email", registeredUserEmail);

		// The post is asynchronous, so negocios is filled some time after onCreate returns, and
		// both buttons that read it do nothing until then.
		ClicoAPI.post("promociones_negocio.php", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
				Log.d("Promociones", "Ficha negocio: " + response);

				try {
					// If the reply lacks "negocios", the exception is only logged and negocios
					// stays null.
					negocios = response.getJSONArray("negocios");
				} catch (JSONException e) {
					Log.d("PromocionesNegociosActivityDetail", "Error: " + e.getLocalizedMessage());
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Failed requests are only logged; the screen still works apart from the
				// business-card and scan buttons.
				Log.d("PromocionesNegociosActivityDetail", "Error: " + errorResponse);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable) {
				Log.d("PromocionesNegociosActivityDetail", "Error: " + errorString);
			}

		});

	}

	/**
	 * Records a scanned redemption by sending the promotion id, the user email and the scanned
	 * subscriber code. A "respuesta" of 0 opens the OK screen with the code and name, 1 reports an
	 * already used promotion, and any other number reports a subscriber error.
	 */
	public void insertPromotionUsedIntoDDBB(final String codigo_suscriptor, final String nombre_suscriptor) {

		RequestParams params = new RequestParams();
		params.put("id", promocion);
		params.put("email", registeredUserEmail);
		params.put("codigo", codigo_suscriptor);

		ClicoAPI.post("promociones_usadas.php", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
				Log.d("Promociones usadas", "Respuesta: " + response);

				try {

					// If "respuesta" is missing or not a number, the exception is only logged and
					// no result screen appears.
					int respuesta = response.getInt("respuesta");

					switch (respuesta) {
						case 0:
							//Promoción canjeada correctamente
							launchShowOkActivity(codigo_suscriptor, nombre_suscriptor);
							break;
						case 1:
							//Promoción ya utilizada
							launchShowErrorActivity(Constants.ERROR_PROMO_USED);
							break;
						default:
							//Fallo en el suscriptor escaneado
							launchShowErrorActivity(Constants.ERROR_SUSCRIPTOR);
							break;
					}

				} catch (JSONException e) {
					Log.d("Promociones usadas", "Error al insertar promoción en promos usadas");
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.d("Promociones usadas", "Error: " + errorResponse);
				// A transport or server failure, with or without a JSON body, always ends on the
				// generic promotion error screen.
				launchShowErrorActivity(Constants.ERROR_PROMO);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable) {
				Log.d("Promociones usadas", "Error: " + errorString);
				launchShowErrorActivity(Constants.ERROR_PROMO);
			}

		});

	}

	/**
	 * Handles only request code 0, the QR scan. Each failed check opens its own error: no
	 * contents, no format, a format other than SCAN_VALID_FORMAT, or fewer than two parts after
	 * splitting. A cancelled scan gives SCAN_ERROR, and any other result code is ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

	    if (requestCode == 0) {
	
	        if (resultCode == RESULT_OK) {
	            String contents = intent.getStringExtra(Constants.SCAN_RESULT);
	            String format = intent.getStringExtra(Constants.SCAN_RESULT_FORMAT);
	
	            // Handle successful scan
	            if (contents != null) {
	            	
	            	if (format != null) {
		            	// The format comparison ignores case.
		            	if (format.equalsIgnoreCase(Constants.SCAN_VALID_FORMAT)) {

			            	// String.split treats Constants.SCAN_RESULT_SEPARATOR as a regular
			            	// expression. Part 0 is the subscriber code and part 1 the name; for
			            	// three parts, such as code, name and extra, only the first two are
			            	// used.
			            	String[] data = contents.split(Constants.SCAN_RESULT_SEPARATOR);
			            	// Almaceno promo scaneada en promos usadas
			            	if (data != null && data.length > 1) {
			            		insertPromotionUsedIntoDDBB(
			            				data[0].toString(), // codigo_suscriptor
			            				data[1].toString()); // nombre_suscriptor
			                }  else {

			                	launchShowErrorActivity(Constants.SCAN_ERROR);
			                	
			                }
		                    
		            	} else {
		            		
		            		launchShowErrorActivity(Constants.SCAN_ERROR_NOT_VALID_FORMAT);
		            		
		            	}
	            	} else {
	            		
	            		launchShowErrorActivity(Constants.SCAN_ERROR_UNKNOWN_FORMAT);
	            		
	            	}
	            } else {
	            	
	            	launchShowErrorActivity(Constants.SCAN_ERROR_UNKNOWN_CONTENTS);
	            	
	            }

	        } else if (resultCode == RESULT_CANCELED) {

	            // Handle cancel
	        	launchShowErrorActivity(Constants.SCAN_ERROR);

	        }

	    }

	}


	/**
	 * Every error path ends here, passing its message to ShowErrorMessageActivity under the
	 * "message" key.
	 */
	public void launchShowErrorActivity(String message) {

		Intent intent = new Intent(this, ShowErrorMessageActivity.class);
		intent.putExtra("message", message);
		startActivity(intent);
		
	}
	
	/**
	 * The success screen receives the subscriber code as "codigo" and the name as "nombre".
	 */
	public void launchShowOkActivity(String codigo_suscriptor, String nombre_suscriptor) {
		
		Intent intent = new Intent(this, ShowOkMessageActivity.class);
		intent.putExtra("codigo", codigo_suscriptor);
		intent.putExtra("nombre", nombre_suscriptor);
		startActivity(intent);
		
	}

	/**
	 * Delegates to the no-argument makeToast, which shows the fixed no-connection message.
	 */
	public void showNoConnectionToast() {
		makeToast();
	}
	
	/**
	 * Inflates the custom toast layout, puts the given text in it and shows it centred for the
	 * short duration.
	 */
	private void makeToast(String message){		
        LayoutInflater inflater = getLayoutInflater();
        View layout1 = inflater.inflate(R.layout.custom_toast,
        	(ViewGroup) findViewById(R.id.toast_layout));
        TextView vt = (TextView) layout1.findViewById(R.id.toast_text_1);
        vt.setText(message);
        Toast toast = new Toast(getBaseContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout1);
        toast.show();
	}
	
	/**
	 * Same toast as makeToast(String), but the text is fixed to Constants.no_conexion_servidor.
	 */
	private void makeToast(){		
        LayoutInflater inflater = getLayoutInflater();
        View layout1 = inflater.inflate(R.layout.custom_toast,
        	(ViewGroup) findViewById(R.id.toast_layout));
        TextView vt = (TextView) layout1.findViewById(R.id.toast_text_1);
        vt.setText(Constants.no_conexion_servidor);
        Toast toast = new Toast(getBaseContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout1);
        toast.show();
	}
	
	/**
	 * Same custom toast, with the text fixed to Constants.no_access_without_registered.
	 */
	private void makeNoAccessToast(){		
        LayoutInflater inflater = getLayoutInflater();
        View layout1 = inflater.inflate(R.layout.custom_toast,
        	(ViewGroup) findViewById(R.id.toast_layout));
        TextView vt = (TextView) layout1.findViewById(R.id.toast_text_1);
        vt.setText(Constants.no_access_without_registered);
        Toast toast = new Toast(getBaseContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout1);
        toast.show();
	}	
	
	/**
	 * Returns true when any network whose type name is WIFI or MOBILE (compared ignoring case)
	 * reports connected; networks of other types never count.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager) this
	    		      .getSystemService(Context.CONNECTIVITY_SERVICE);
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;
	    
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	            	haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	            	haveConnectedMobile = true;
	    }

	    return haveConnectedWifi || haveConnectedMobile;
	}
	
	/**
	 * Shows the registration-required message, but with the custom_info_toast layout instead of
	 * custom_toast.
	 */
	private void makeInfoToast(){		
        LayoutInflater inflater = getLayoutInflater();
        View layout1 = inflater.inflate(R.layout.custom_info_toast,
        	(ViewGroup) findViewById(R.id.toast_info_layout));
        TextView vt = (TextView) layout1.findViewById(R.id.toast_text_1);
        vt.setText(Constants.no_access_without_registered);
        Toast toast = new Toast(getBaseContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout1);
        toast.show();
	}	

    /**
     * Back always finishes with result code 71021 and an empty intent, so the caller's
     * onActivityResult can recognise a return from this screen.
     */
    @Override
    public void onBackPressed() {
    	
        Intent resultado = new Intent();
        setResult(71021, resultado);
        finish(); 	
    }

    /**
     * Shortens a description for sharing. A null or empty input gives "", and text shorter than 80
     * characters is kept whole. Otherwise the text is cut at the first '.', ',', ';', ':', '-' or
     * space found at index 80 or later, and "..." is added.
     */
    private String shortMessage(String message){
    	
    	String mensaje = "";
    	
    	if (message != null && !message.isEmpty()) {
	     		
    		int TAMANIO = 80;
    		if (message.length() >= TAMANIO) {
    			// indexOf starting at 80 includes index 80 itself, so a space at exactly 80 gives
    			// an 80-character prefix.
    			int posicions[] = {message.indexOf('.',TAMANIO),message.indexOf(',',TAMANIO),
    				message.indexOf(';',TAMANIO),message.indexOf(':',TAMANIO),
    				message.indexOf('-',TAMANIO),message.indexOf(' ',TAMANIO)};
	        	// Positions that were not found are set to MAX_VALUE so they can never be the
	        	// minimum; for example, a space at 85 and a comma at 92 give a cut at 85 and an
	        	// 88-character result.
	        	for (int i = 0; i < 6; i ++) {
	        		if (posicions[i] == -1)
	        			posicions[i] = Integer.MAX_VALUE;
	        	}
	        	
	        	int minvalue = Integer.MAX_VALUE;
	        	for (int i = 0; i < 6; i ++) {
	        		if (posicions[i] < minvalue) {
	        			minvalue = posicions[i];
	        		}
	        	}
	        	// With no separator after index 80 the whole message is kept.
	        	mensaje = minvalue == Integer.MAX_VALUE ? message : message.substring(0, minvalue) + "...";
	        	
    		} else {	//Longitud menor a TAMANIO
    			mensaje = message;
    		}
    		
    	}
    	
    	return mensaje;
    }
}
