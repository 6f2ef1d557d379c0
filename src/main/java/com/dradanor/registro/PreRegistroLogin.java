/*
 * Runs the sign-in screen, which shares the "clicoSharedPrefs" preferences with the rest of the
 * app. If an email is already stored, it shows a notice and finishes at once with result 777.
 * Otherwise it wires up four ways in: an email/password form that checks the address and the
 * network, then runs the comprobarlogin task against access.php; a register button that opens
 * RegistrarseActivity; a forgot-password link; and a Facebook login that fetches the profile and
 * posts it to login_facebook.php. Each successful path stores sexo, username and email, calls
 * addDeviceToken, shows the welcome toast and finishes with 777.
 */
package com.dradanor.registro;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.constants.Constants;
import com.dradanor.json.parser.JSONParser;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreRegistroLogin extends FragmentActivity {

	Button registrarse;
	Button blogin;
	EditText inputpassword;
	EditText inputuseremail;
	private String registeredUserEmail;
	/**
	 * Holds the typed email after Is_Valid_Email accepts it, or null after a failed check.
	 */
	private Object Valid_Email;
	/**
	 * Written in comprobarlogin.doInBackground and read in onPostExecute; after the loop these
	 * three fields hold the values of the last element of the response array.
	 */
	private String NEWTAG_SUCCESS;
	private String NOMBRE;
	private String TAG_CHICO_CHICA;
	private SimpleFacebook mSimpleFacebook;

	/**
	 * The same key "acceso" names both the array in the access.php response and the field inside
	 * each of its elements.
	 */
	public static final String TAG_ARRAY_ACCESO = "acceso";

	// The JSONArray
	private JSONArray login_user = null;

	// JSON key names
	public static final String TAG_OBJECT_ACCESO= "acceso";
	public static final String TAG_OBJECT_NOMBRE= "nombre";
	public static final String TAG_OBJECT_GENDER= "sexo";


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.preregistro_login);

		
		//Para mostrar el boton de atrás en el action bar.
				getActionBar().setDisplayHomeAsUpEnabled(true);
				
				//Para cambiar el color del ActionBar.
				ActionBar ab = getActionBar();
				ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#0C0C2B"));
				ab.setBackgroundDrawable(colorDrawable);
				ab.setTitle("Registrarse");

		inputpassword = (EditText) findViewById(R.id.inputpassword);
		inputuseremail = (EditText) findViewById(R.id.inputuser);
		
		//Coger la variable email de las SharedPreferences
		SharedPreferences prefs = this.getSharedPreferences(
				"clicoSharedPrefs", Context.MODE_PRIVATE);
		// The "" default makes a missing key count the same as no session.
		registeredUserEmail = prefs.getString("email", "");
		
		
		// Finishing here skips all the listener setup below, so a logged-in user never sees a
		// working form; result 777 lets the caller treat this like a fresh login.
		if (!registeredUserEmail.isEmpty())
		{
			makeToastHasIniciadoSesion(); //Aparecerá cuando ya haya una sesión iniciada
			Intent resultado = new Intent();
			setResult(777, resultado);
			finish();		
		}else if(registeredUserEmail.isEmpty())
		{
			blogin = (Button) findViewById(R.id.Blogin);
			blogin.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi") @Override
				public void onClick(View view) {

					// The network is checked before the fields, so offline users get the
					// connection toast even with empty inputs.
					if (!isNetworkAvailable()) 
						showNoConnectionToast();
					 else if (isNetworkAvailable())
					{
						// Both fields must be non-empty; only then is the email format checked,
						// and Is_Valid_Email checks the network a second time before starting the
						// request.
						if(inputuseremail.getText().toString().isEmpty()
								||inputpassword.getText().toString().isEmpty())
							{
							Toast toast = Toast.makeText(getBaseContext(), Constants.type_email_password , Toast.LENGTH_SHORT);
							//To change the centered layout, put the code below
						     TextView  vt = (TextView) toast.getView().findViewById(android.R.id.message);
						     // Centers the text of the standard toast; the null check skips
						     // centering if the message view is not found.
						     if( vt != null) vt.setGravity(Gravity.CENTER);
							toast.show();
							
							
							}
						else
						{
							Is_Valid_Email();
						}
					}

				
				}
			});

			registrarse = (Button) findViewById(R.id.button_registrarse);
			registrarse.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi") @Override
				public void onClick(View view) {
					
					if (!isNetworkAvailable()) 
						showNoConnectionToast();
					 else if (isNetworkAvailable())
					{
						Intent myIntent = new Intent(view.getContext(),
								RegistrarseActivity.class);
						// 777 is the request code here; onActivityResult reacts to result code 777
						// and ignores the request code.
						startActivityForResult(myIntent, 777);								
					}

					
				}
			});
			
			LinearLayout botonOlvidado = (LinearLayout) findViewById(R.id.botonOlvidado);
			botonOlvidado.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					// Only the email is needed here: no format or network check runs before the
					// request is sent.
					if(inputuseremail.getText().toString().isEmpty())
					{
						 Toast toast = Toast.makeText(getBaseContext(), Constants.please_type_email,Toast.LENGTH_SHORT);
					     //To change the centered layout, put the code below
					     TextView  v2 = (TextView) toast.getView().findViewById(android.R.id.message);
					     if( v2 != null) v2.setGravity(Gravity.CENTER);
					     toast.show();
					}
					else
					{
						RequestParams params = new RequestParams();
						params.put("email", inputuseremail.getText().toString());
						
						ClicoAPI.post("recuperar_password.php", params, new JsonHttpResponseHandler() {
						    @Override
						    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					    		// The same confirmation is shown for any successful JSON response;
					    		// the body is not inspected.
					    		Toast toast = Toast.makeText(getBaseContext(), Constants.email_sent_with_new_password,Toast.LENGTH_SHORT);
							     //To change the centered layout, put the code below
							     TextView  v1 = (TextView) toast.getView().findViewById(android.R.id.message);
							     if( v1 != null) v1.setGravity(Gravity.CENTER);
							    toast.show();
						    }

						    @Override
						    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
						    {
						    	Log.d("PreRegistroLogin","Error: "+errorResponse);
								Toast.makeText(PreRegistroLogin.this, "Se ha producido un error",Toast.LENGTH_SHORT).show();
						    }

						    @Override
						    public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable)
						    {
						    	Log.d("PreRegistroLogin","Error: "+errorString);
								Toast.makeText(PreRegistroLogin.this, "Se ha producido un error",Toast.LENGTH_SHORT).show();
						    }

						});
					}
					
				}
				
			});
			
			ImageView facebookLogin = (ImageView) findViewById(R.id.facebookLogin);
			facebookLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					
					// mSimpleFacebook is assigned in onResume, which the activity lifecycle runs
					// before any click can arrive.
					mSimpleFacebook.login(new OnLoginListener() {
						
						@Override
				        public void onLogin() 
						{
							Log.i("PreRegistroLogin", "Logged in");
							
							// After login succeeds, the profile is fetched; only when it arrives
							// is it posted to the server, and only a successful server reply
							// completes the local login.
							OnProfileListener profileListener = new OnProfileListener() {
				
								@Override
								public void onComplete(Profile profile) {
									
									Log.i("PreRegistroLogin", "My profile id = " + profile.getId());
									Log.i("PreRegistroLogin", "Email = " + profile.getEmail());
									Log.i("PreRegistroLogin", "Nombre = " + profile.getFirstName());
									Log.i("PreRegistroLogin", "Apellidos = " + profile.getLastName());
									Log.i("PreRegistroLogin", "Fecha de nacimiento = " + profile.getBirthday());
									Log.i("PreRegistroLogin", "Género = " + profile.getGender());
									
									RequestParams params = new RequestParams();
									// Each profile field is sent as a string under the parameter
									// names login_facebook.php reads.
									params.put("id_facebook", profile.getId().toString());
									params.put("nombre", profile.getFirstName().toString());
									params.put("apellidos", profile.getLastName().toString());
									params.put("email", profile.getEmail().toString());
									params.put("fecha_nacimiento", profile.getBirthday().toString());
									params.put("genero", profile.getGender().toString());
									
									
									ClicoAPI.post("login_facebook.php", params, new JsonHttpResponseHandler() {
									    @Override
									    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
								    		Log.d("LoginFacebook","response: "+response);
											// Local state is written only after the server accepts
											// the profile; on either failure callback nothing is
											// stored and the screen stays open.
											facebook_login_ok(profile);
									    }
		
									    @Override
									    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
									    {
									    	Log.d("PreRegistroLogin","Error: "+errorResponse);
											Toast.makeText(PreRegistroLogin.this, "No se ha podido iniciar sesión con tu cuenta de Facebook",Toast.LENGTH_SHORT).show();
									    }
		
									    @Override
									    public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable)
									    {
									    	Log.d("PreRegistroLogin","Error: "+errorString);
											Toast.makeText(PreRegistroLogin.this, "No se ha podido iniciar sesión con tu cuenta de Facebook",Toast.LENGTH_SHORT).show();
									    }
		
									});
								}
								
								@Override
					            public void onFail(String reason) {
					               Toast.makeText(PreRegistroLogin.this, reason, Toast.LENGTH_SHORT).show();
					            }
		
					            @Override
					            public void onException(Throwable throwable) {
					                Toast.makeText(PreRegistroLogin.this, throwable.toString(), Toast.LENGTH_SHORT).show();
					            }
		
							};
							
							mSimpleFacebook.getProfile(profileListener);
						
						}

				         @Override
				         public void onFail(String reason) {
				            Toast.makeText(PreRegistroLogin.this, reason, Toast.LENGTH_SHORT).show();
				         }

				         @Override
				         public void onThinking() {
				         }

				         @Override
				         public void onException(Throwable throwable) {
				            Toast.makeText(PreRegistroLogin.this, throwable.toString(), Toast.LENGTH_SHORT).show();
				         }

				         @Override
				         public void onNotAcceptingPermissions(Permission.Type type) {
				             // Names the permission type the user declined, both in the log and in
				             // the toast.
				             Log.w("PreRegistroLogin", String.format("You didn't accept %s permissions", type.name()));
						     Toast.makeText(PreRegistroLogin.this, "No has aceptado los permisos: " + type.name(), Toast.LENGTH_SHORT).show();
				         }
				     });
					
				}
				
			});
			
		}

	}


	private void facebook_login_ok(Profile profile)
	{
		SharedPreferences prefs = this.getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		// Gender maps to the stored code: "female" becomes "2", and anything else, including null
		// or "male", becomes "1".
		if("female".equals(profile.getGender()))
		{
			editor.putString("sexo", "2");
		}
		else
		{
			editor.putString("sexo", "1");
		}
		
		editor.putString("username", profile.getFirstName());
		editor.putString("email", profile.getEmail().toString());
		// commit() writes synchronously, so addDeviceToken, which reads the email back from these
		// preferences, sees the new value.
		editor.commit();
		
		addDeviceToken();
		
		
		makeRegistradoToast();
		Intent resultado = new Intent();
		setResult(777, resultado);
		finish();
	}
	

	private void addDeviceToken()
	{
		// Reads email and token from the preferences rather than taking parameters, so callers
		// must commit the email first; a missing token is sent as "".
		SharedPreferences prefs = this.getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
		String emailUsuario = prefs.getString("email", "");
		String token = prefs.getString("token", "");
		
		RequestParams params = new RequestParams();
		params.put("email", emailUsuario);
		params.put("token", token);
		
		Log.d("AddDeviceToken","params: "+params);
		
		// The outcome is only logged; callers finish the activity without waiting for this
		// request.
		ClicoAPI.post("add_device_token.php", params, new JsonHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	    		Log.d("AddDeviceToken","response: "+response);
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
		    {
		    	Log.d("AddDeviceToken","Error: "+errorResponse);
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable)
		    {
		    	Log.d("AddDeviceToken","Error: "+errorString);
		    }

		});
	}
	
	
	public void Is_Valid_Email()
	{
		if ( inputuseremail.getText().toString() != null)
		{

			if (isEmailValid(inputuseremail.getText().toString())==false)
			{
				Toast toast = Toast.makeText(getBaseContext(), Constants.email_not_valid,Toast.LENGTH_SHORT);
			     //To change the centered layout, put the code below
				 TextView  v3 = (TextView) toast.getView().findViewById(android.R.id.message);
				 if( v3 != null) v3.setGravity(Gravity.CENTER);
				    toast.show();
				setValid_Email(null);	
			}
			else
			{
				setValid_Email(inputuseremail.getText().toString());
				checkIfThereIsInternetConnection();
			}
		}
		else
		{
			setValid_Email(null);
		}
	}

	boolean isEmailValid(CharSequence email) { 
		return
				Patterns.EMAIL_ADDRESS.matcher(email).matches(); //EMAIL_ADDRESS devuelve valor true cuando email es valido

	}

	public void checkIfThereIsInternetConnection() {
		if (!isNetworkAvailable()) 
			showNoConnectionToast();
		 else if (isNetworkAvailable())
		{
			// A new task is created each time because an AsyncTask instance can be executed only
			// once.
			new comprobarlogin().execute();
		}
	}

	/**
	 * Posts the typed email and password as form fields to the base URL plus access.php on a
	 * background thread, then decides in onPostExecute whether to log the user in.
	 */
	private class comprobarlogin extends
	AsyncTask<String, Void, ArrayList<HashMap<String, String>>> {
		/**
		 * Built with the activity as its context, shown before the request and dismissed when the
		 * result arrives.
		 */
		private final ProgressDialog pDialog = new ProgressDialog(
				PreRegistroLogin.this);// Progressdialog

		@Override
		protected void onPreExecute() {
			pDialog.setMessage(" Autenticando...");
			pDialog.show();
		}

		protected ArrayList<HashMap<String, String>> doInBackground(
				String... urls) {
			// CREAMOS LOS PARAMETROS Y LOS GUARDAMOS COMO UN STRING.
			List<NameValuePair> promociones_params = new ArrayList<NameValuePair>();
			// The field values are read when the task runs, not when the button was pressed.
			promociones_params.add(new BasicNameValuePair("email", inputuseremail.getText()
					.toString()));
			promociones_params.add(new BasicNameValuePair("password", inputpassword
					.getText().toString()));

			// Lista de HashMaps con los datos del login
			ArrayList<HashMap<String, String>> listadoLogin = new ArrayList<HashMap<String, String>>();

			// RESPONSE DEL LOGIN..

			try {

				JSONParser jParser = new JSONParser();

				// make request and save the json string to the variable
				JSONObject json = jParser.makeHttpRequest(ClicoAPI.getBaseUrl()
															+"access.php", "POST", promociones_params);
				Log.d("Login","json: " +json);
				
				// Getting the JSONArray 
				 login_user = json.getJSONArray(TAG_ARRAY_ACCESO);

				// Iterating to get access to all the JSONObjects inside the JSONArray
				for (int i = 0; i < login_user.length(); i++) {
					JSONObject c = login_user.getJSONObject(i);

					// Storing each JSON item in a Variable.

					String acceso_login = c.getString(TAG_OBJECT_ACCESO);
					String nombre_login  = c.getString(TAG_OBJECT_NOMBRE);
					String gender_login  = c.getString(TAG_OBJECT_GENDER);
				

					// Initiate NEWTAG_SUCCESS...
					NEWTAG_SUCCESS = acceso_login;
					NOMBRE = nombre_login;
					TAG_CHICO_CHICA  = gender_login;

					// Creating an HashMap to store the data
					HashMap<String, String> map = new HashMap<String, String>();

					// Adding each child node to HashMap key => value
					map.put("acceso", NEWTAG_SUCCESS);
					map.put("nombre", NOMBRE);
					map.put("sexo", TAG_CHICO_CHICA);

					// Adding HashList to ArrayList
					listadoLogin.add(map);
					
					//Sacar todos los values de todas las keys

					Collection<?> values = map.values();
					System.out.println("LOGIN_Values: " + values);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return listadoLogin;
		}
		protected void onPostExecute(
				ArrayList<HashMap<String, String>> result) {
			// Dismissed first so the dialog closes on both the success and the error branch.
			pDialog.dismiss();

			// El success en el caso del Login es 0.

			if ("0".equals(NEWTAG_SUCCESS))
			{
				
				SharedPreferences prefs = PreRegistroLogin.this.getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("sexo", TAG_CHICO_CHICA);
				editor.putString("username", NOMBRE);
				// Stores the email as typed, not a value from the server response.
				editor.putString("email", inputuseremail.getText().toString());

				editor.commit();
				
				// Runs after commit because it reads the email just written.
				addDeviceToken();
				
				
				makeRegistradoToast();
				
				Intent resultado = new Intent();
				setResult(777, resultado);
				finish();
				
			}
			else
			{
				Toast.makeText(getBaseContext(),Constants.email_or_password_not_valid,Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {

		// Forwarded first so SimpleFacebook can finish its login flow from the returned activity
		// result.
		mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
		
		// capturar el resultado del registro desde el activity RegistrarseActivity
		if (resultCode == 777)
		{
			makeRegistradoToast();
			Intent resultado = new Intent();
			setResult(777,resultado);
			finish();
			
		}
	}
	
	

	//COMPROBAR LA CONEXION (WIFI o MOVIL) CON isNetworkAvailable()
	private boolean isNetworkAvailable() {
	    // Returns true when any network reported by the system is of type WIFI or MOBILE and is
	    // connected; other network types are ignored.
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) {
	        // Type names are compared without regard to case.
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                haveConnectedMobile = true;
	        }
	 return haveConnectedWifi || haveConnectedMobile;
	 }
	
	
	public void showNoConnectionToast(){
		// Shows the custom no-connection toast built in makeToast.
		makeToast();
	  }
	 
	
	
	
	//Al no haber conexion a internet, saltará este mensaje.

	private void makeToast()
	{
		LayoutInflater inflater = getLayoutInflater();
		// Uses the custom_toast layout, centered, with the no-connection text.
		View layout = inflater.inflate(R.layout.custom_toast,
		                               (ViewGroup) findViewById(R.id.toast_layout));
 
		TextView vt = (TextView) layout.findViewById(R.id.toast_text_1);
		vt.setText(Constants.no_conexion_internet);
		 
		Toast toast = new Toast(getBaseContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show(); 
	}
	
	
	//Al registrarse, saltará este mensaje.
	
	private void makeRegistradoToast()
	{
		LayoutInflater inflater = getLayoutInflater();
		// Uses the custom_info_toast layout for the welcome message shown after every successful
		// login or registration.
		View layout = inflater.inflate(R.layout.custom_info_toast,
		                               (ViewGroup) findViewById(R.id.toast_info_layout));
 
		TextView vt = (TextView) layout.findViewById(R.id.toast_text_1);
		vt.setText(Constants.bienvenido_a_clico);

		Toast toast = new Toast(getBaseContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
		
	}
	
	
	public Object getValid_Email() {
		// Returns the accepted email string or null, as last set by Is_Valid_Email.
		return Valid_Email;
	}

	public void setValid_Email(Object valid_Email) {
		Valid_Email = valid_Email;
	}
	
	

	
	//Si ya hay una sesión iniciada, saltará este mensaje.
	
	private void makeToastHasIniciadoSesion()
	{
		LayoutInflater inflater = getLayoutInflater();
		// Same custom_toast layout as makeToast, with the already-logged-in text.
		View layout = inflater.inflate(R.layout.custom_toast,
		                               (ViewGroup) findViewById(R.id.toast_layout));
 
		TextView vt = (TextView) layout.findViewById(R.id.toast_text_1);
		vt.setText(Constants.session_initialized);
		 
		Toast toast = new Toast(getBaseContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
		
	}
	
	
	
	@Override
	public void onResume() 
	{        
	   super.onResume();
	   // Fetches the SimpleFacebook instance on every resume; onCreate never sets this field, so
	   // the Facebook button and onActivityResult rely on it being set here.
	   mSimpleFacebook = SimpleFacebook.getInstance(PreRegistroLogin.this);
	}

}
