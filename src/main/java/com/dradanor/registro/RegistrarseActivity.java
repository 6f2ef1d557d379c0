/*
 * Runs the sign-up screen: it collects email, password, name, postal code, birth date and gender,
 * checks them, and posts them to "alta_usuario.php" through ClicoAPI. A tap goes
 * signupButtonClick, then validateForm with the validators from initializeFormFields, then
 * Is_Valid_Email, then checkAllOtherFields, and only then the network request. Gender and birth
 * date are not read from widgets at submit time; the toggle listeners and the date picker write
 * them into the static fields, and checkAllOtherFields reads them there. Network connectivity is
 * checked again at each stage. On server success the entered values are saved to SharedPreferences
 * and the screen finishes with result 777.
 */
package com.dradanor.registro;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.cityserviceandroid.api.ClicoAPI;
import com.dradanor.constants.Constants;

import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrarseActivity extends FormActivity {

	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";

	/**
	 * Passed to the FormActivity constructor in the no-argument constructor below.
	 */
	private static String tag = "Creando Cuenta";
	
	/**
	 * These four values are static, so every instance shares them and they last as long as the
	 * process. TAG_CHICO_CHICA stays empty until a gender button is selected. It then holds "1" or
	 * "2", and deselecting empties it again.
	 */
	static String  TAG_CHICO_CHICA = "";
	/**
	 * INPUT_CP and INPUT_NOMBRE are copied from their text fields in checkAllOtherFields each time
	 * it runs. INPUT_BIRTH_DATE is written only by actualizarFecha, so it stays empty until a date
	 * is accepted in the picker.
	 */
	static String  INPUT_CP ="";
	static String INPUT_NOMBRE = "";
	static String  INPUT_BIRTH_DATE = "";
	
	public static final String TAG_PREFERENCIAS_PASSWORD = "registro_Password";

	public static final String TAG_FRECUENCIA_DE_NOTIFICACIONES_REGISTRO = "notifiacionpreferenciasfrecuencia";
	
	public static final String TAG_PREFERENCIAS_FECHA = "registro_fecha";
	
	
	public static  String KEEP_OR_SET_NEW_FECHA = null;
		
	TextView inputFecha, inputNombre;
	EditText inputEmail, inputPassword, inputVerificationPassword, inputVerifyNombre;
	String MYEMAIL;

	private Object Valid_Email;
	
	private Button birthDateButton;
	
    //Variables of components 
    private EditText enterYourNewCP; //Will have the postal code
    
    TextView inputEmailText, inputPasswordText, inputVerificationPasswordText;

	/**
	 * year, month and day first hold today's date and are reset to it by chooseDate. After a date
	 * is accepted they hold that date instead. month is Calendar's 0-based month.
	 */
	private int year;
	
	private int month;
	
	private int day;


	ImageButton togglebutton_chico;
	TextView  togglebutton_select_chico;
	
	ImageButton togglebutton_chica;
	TextView  togglebutton_select_chica;
    
	public RegistrarseActivity() {
		super(tag);
	}

	/**
	 * Captured when the instance is built, so chooseDate always opens the picker at that moment's
	 * date rather than at a previously picked one.
	 */
	Calendar dateAndTime=Calendar.getInstance();
	
	/*
	 * Date Picker Setup
	 */

    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                   
        // year here is the current year, because chooseDate assigns it just before showing the
        // dialog. Only the year is compared: with current year Y, picking Y+1 shows the birth-date
        // toast and leaves the fields and INPUT_BIRTH_DATE unchanged.
        @Override
        public void onDateSet(DatePicker view, int selectedyear,int monthOfYear, int dayOfMonth) {
        	// A birth year after the current one is rejected
        	if(selectedyear>(year)){
        		makeToastFechaDeNacimiento();
			} else {
        	year = selectedyear;
            month = monthOfYear;
            day = dayOfMonth;
        	
            /*
             * Set Date select in textview
             */
            inputFecha.setText(day + "-" + (month + 1) + "-" + year + "");
            
            // Rewrites the same display text and also builds INPUT_BIRTH_DATE. For example, day 5,
            // monthOfYear 2 and year 1990 show "5-3-1990" and send "1990-3-5".
            actualizarFecha();
            	}
        }
    };

	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registrarse);
		getActionBar().setDisplayHomeAsUpEnabled(true);	        		

		ActionBar ab = getActionBar();

		ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#0C0C2B"));
		ab.setBackgroundDrawable(colorDrawable);
		ab.setTitle("Darse de alta");
		
		inputEmailText = (TextView) findViewById(R.id.registro_email);
		
		inputNombre = (TextView) findViewById(R.id.textview_registro_nombre);

		inputVerifyNombre = (EditText) findViewById(R.id.registro_nombre);
	    
	    enterYourNewCP = (EditText) findViewById(R.id.addingMyCP);
	    
	    inputPasswordText = (TextView) findViewById(R.id.registro_contrasena);
	    
	    inputVerificationPasswordText = (TextView) findViewById(R.id.registro_contrasena_verificada);
	    
	    inputFecha = (TextView) findViewById(R.id.inputfecha);
	    
	    // Escritura de Fecha    
	
	    year = dateAndTime.get(Calendar.YEAR);

	    // These seed year, month and day so the fields hold a valid date before the picker is ever
	    // opened.
	    month = dateAndTime.get(Calendar.MONTH);

	    day = dateAndTime.get(Calendar.DAY_OF_MONTH);
	    
	    	// The Form Button Options
	    togglebutton_chico = (ImageButton) findViewById(R.id.togglebuttonsexochico);
	    
	    togglebutton_select_chico = (TextView) findViewById(R.id.textochico);

			   
	    
	    // Selecting one gender button clears the other, so at most one is selected. Tapping a
	    // selected button deselects it and empties the value.
	    togglebutton_chico.setOnClickListener(new View.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View button) {
	    		if (button.isSelected()) {
	    			button.setSelected(false);    		
	    			// Emptying the value makes checkAllOtherFields reject the submission as
	    			// incomplete.
	    			TAG_CHICO_CHICA = "";
	    		} else {
	    			button.setSelected(true);
	                 // to make sure the two toggle buttons in each pair are not both on
	                 // at the same time
	                 togglebutton_chica.setSelected(false);
	                // Selecting a button writes the value; deselecting empties it.
	                TAG_CHICO_CHICA = "1";
	    		}
	    	}
	    });
	    
	    
	    // The chico listener above refers to togglebutton_chica, which is only assigned here. That
	    // works because the listener runs on a click, after onCreate has finished.
	    togglebutton_chica = (ImageButton) findViewById(R.id.togglebuttonsexochica);
	    
	    togglebutton_select_chica = (TextView) findViewById(R.id.textochica);
			   	   	    
	    togglebutton_chica.setOnClickListener(new View.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View button) {
	    		if (button.isSelected()) {
	    			button.setSelected(false);    		
	    			TAG_CHICO_CHICA = "";
	    		} else {
	    			button.setSelected(true);
	                 // to make sure the two toggle buttons in each pair are not both on
	                 // at the same time
	                 togglebutton_chico.setSelected(false);
	                // "2" and "1" are the values sent as "sexo" and stored under "sexo" in
	                // SharedPreferences.
	                TAG_CHICO_CHICA = "2";
	    		}
	    	}
	    
	    });
	    
        	       
        //Getting access to the birth date button
	     birthDateButton = (Button) findViewById(R.id.dateBtn);
	
	  // Wire up the button click handler to the date picker
	      
	      birthDateButton.setOnClickListener(new View.OnClickListener() {
	
	          @Override
	          public void onClick(View arg0) {
	
	              chooseDate(arg0);
	          }
	      });
			  
	}	
	    
	boolean isEmailValid(CharSequence email) {
		   return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
		}
	
	/**
	 * Second validation stage, reached from signupButtonClick after validateForm passes. It reads
	 * inputEmail, which is only assigned in initializeFormFields. A bad format shows a toast and
	 * stops; a good one moves on to the remaining field checks and the request.
	 */
	public void Is_Valid_Email(){

		if (!isNetworkAvailable()){

			showNoConnectionToast();
    	}else if (isNetworkAvailable() && inputEmail.getText().toString() != null){
	    	
	    	if (!isEmailValid(inputEmail.getText().toString())){
	    		Toast.makeText(getApplicationContext(), Constants.email_not_valid, Toast.LENGTH_SHORT).show();
	    		setValid_Email(null);
	    	} else {
	    		
	    		checkAllOtherFields();
	    		
	    	}
    	}
	}
	
	
	
	

	/**
	 * Requires a gender, name, postal code and birth date before posting. Email and password come
	 * from the widgets as they are now, having already been checked by the earlier stages.
	 */
	private void checkAllOtherFields() {

    	INPUT_CP = enterYourNewCP.getText().toString();	
		
    	INPUT_NOMBRE = inputVerifyNombre.getText().toString();
         
		// Any one empty value is enough: with no gender button selected, only the "fill out all
		// fields" toast appears and nothing is sent.
		if(TAG_CHICO_CHICA.isEmpty() || (INPUT_NOMBRE.isEmpty())|| (INPUT_CP.isEmpty())||(INPUT_BIRTH_DATE.isEmpty())){
			Toast.makeText(getApplicationContext(), 
					Constants.must_fill_out_all_fields,
							Toast.LENGTH_SHORT).show();
		} else if (!TAG_CHICO_CHICA.isEmpty()||(!INPUT_NOMBRE.isEmpty())||(!INPUT_CP.isEmpty())||(!INPUT_BIRTH_DATE.isEmpty())){
			
			if (!isNetworkAvailable()) {

				showNoConnectionToast();

			} else if (isNetworkAvailable()) {

				// The request is built from the widgets' current text. The name and postal code
				// re-read here match what was just copied into the static fields.
				String myInscriptionEmail = inputEmail.getText().toString();
		    	String myInscriptionPassword = inputPassword.getText().toString();
		    	String myInscriptionName = inputVerifyNombre.getText().toString();
		    	String myInscriptionCP = enterYourNewCP.getText().toString();
		    	

				// "nacimiento" uses year-month-day without zero padding, as built in
				// actualizarFecha, and is the date the check above passed.
				RequestParams params = new RequestParams();

				params.put("email", myInscriptionEmail);
				params.put("nombre", myInscriptionName);
				params.put("password", myInscriptionPassword);
				params.put("cp", myInscriptionCP);
				params.put("nacimiento", INPUT_BIRTH_DATE);
				// The phone type is always sent as the fixed value "1".
				params.put("tipo_telefono", "1");
				params.put("sexo", TAG_CHICO_CHICA);
				

				// use api to save to server
				ClicoAPI.post("alta_usuario.php", params,
						new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {

								try {
									// A missing or non-integer "success" throws JSONException,
									// which is caught below, so the user sees no message at all.
									int success = response.getInt("success");

									// Only 1 counts as registered. 2 and 3 just show the server's
									// message and keep the form open; any other value does
									// nothing.
									if (success == 1) {
										
										// USING SHARED PREFERENCES TO SHARE GENDER DECISION WITH APP
										
										Toast.makeText(getBaseContext(),
												response.getString("message"),
												Toast.LENGTH_SHORT).show();
										
										 // Stores gender, name and email in the private
										 // "clicoSharedPrefs" file. commit writes them
										 // synchronously before the screen finishes.
										 SharedPreferences mySharedPreferences = getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
								         SharedPreferences.Editor editor = mySharedPreferences.edit();
								         editor.putString("sexo", TAG_CHICO_CHICA);
										 editor.putString("username", INPUT_NOMBRE);
										 editor.putString("email", inputEmail.getText().toString());
								         editor.commit();
										
										makeRegistradoToast();
										
										Intent resultado = new Intent();
										
								        // The caller receives 777 as the result code, with an
								        // empty Intent.
								        setResult(777, resultado);
	
										finish();
										
									} else if (success == 2) {
										Toast.makeText(getBaseContext(),
												response.getString("message"),
												Toast.LENGTH_SHORT).show();
	
									} else if (success == 3) {
										Toast.makeText(getBaseContext(),
												response.getString("message"),
												Toast.LENGTH_SHORT).show();
	
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
	
							}
	
							// Used when the failure carries a JSON body; it logs the body and
							// shows the generic new-user error.
							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								Log.d("Registro", "Error: " + errorResponse);
								Toast.makeText(getBaseContext(),
										Constants.error_new_user,
										Toast.LENGTH_SHORT).show();
							}
	
							// Used when the failure body is plain text; it shows the same error
							// toast as the JSON variant.
							@Override
							
							public void onFailure(int statusCode,
									Header[] headers, String errorString,
									Throwable throwable) {
								Log.d("Registro", "Error: " + errorString);
								Toast.makeText(getBaseContext(),
										Constants.error_new_user,
										Toast.LENGTH_SHORT).show();
							}
							
							
						});
			}
		}
	}
	
 
	public Object getValid_Email() {
		return Valid_Email;
	}

	public void setValid_Email(Object valid_Email) {
		Valid_Email = valid_Email;
	}


	/**
	 * Reacts to results from activities started by this one. 602 just finishes this screen. 8889
	 * finishes it and passes 6673 up to its own caller.
	 */
	@Override
	/**
	 * handle the incoming message *
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 602) {
			finish();
		}
		if (resultCode == 8889) {
			Intent resultado = new Intent();
			setResult(6673, resultado);
			finish();
		}
		if (resultCode == 8887 && isNetworkAvailable()) {
		}

	}

	@Override
	protected void initializeFormFields() {
		reportBack("form initialized");
		inputEmail = (EditText) findViewById(R.id.inputEmail);
		inputPassword = (EditText) findViewById(R.id.inputPassword);
		inputVerificationPassword = (EditText) findViewById(R.id.verificarInputPassword);
		
		
		addValidator(new Field(inputEmail));
		addValidator(new Field(inputPassword));
		addValidator(new Field(inputVerificationPassword));
		addValidator(new PasswordFieldRule(inputPassword, inputVerificationPassword));
	}

	/**
	 * Entry point of the submit chain. Without connectivity it shows the no-connection toast.
	 * Otherwise a failed validateForm only shows a transient message, and a passed one continues
	 * to Is_Valid_Email.
	 */
	public void signupButtonClick(View v) {
		if (!isNetworkAvailable()) {

			showNoConnectionToast();
			
		} else if (isNetworkAvailable()) {

			if (validateForm()) {
				// do the signup
				 Is_Valid_Email();
			} else {
				reportTransient("Asegúrate de que todos los campos tienen valores válidos");
			}
		} else {
			Toast toast = Toast.makeText(getBaseContext(),
					Constants.account_already_registered,
					Toast.LENGTH_SHORT);
			TextView vt = (TextView) toast.getView().findViewById(
					android.R.id.message);
			if (vt != null)
				vt.setGravity(Gravity.CENTER);
			toast.show();
		}
	}
	
	
  /**
   * Resets year, month and day to dateAndTime before opening the dialog, so onDateSet compares the
   * picked year against the current one. INPUT_BIRTH_DATE keeps any earlier pick until a new date
   * is accepted.
   */
  public void chooseDate(View v) {
	    	new DatePickerDialog(this, dateSetListener,(year=dateAndTime.get(Calendar.YEAR)),(month =dateAndTime.get(Calendar.MONTH)),(day =dateAndTime.get(Calendar.DAY_OF_MONTH)))             
	    	.show();
	    }
 
 /**
  * updates the date in the TextView and the date sent to the server
  */
 private void actualizarFecha(){
	    
	    // The screen shows day-month-year, while the value sent to the server is year-month-day;
	    // neither is zero-padded.
	    inputFecha.setText(new StringBuilder().append(day).append("-")
	    		.append(month + 1).append("-").append(year).append(""));

	// Month is 0 based, so you have to add 1
	
	StringBuilder fechaNacimiento = new StringBuilder();
	
	 
	fechaNacimiento.append(year).append("-")
					.append(month + 1).append("-")
					.append(day);
	
	INPUT_BIRTH_DATE = fechaNacimiento.toString();
 }
    
		
		
	/**
	 * Shared by every connectivity check in this class, so they all show the same toast.
	 */
	public void showNoConnectionToast(){
		
			makeToast(); // Signaling No Connection
		
		}


		/**
		 * Inflates the custom_toast layout, puts the no-server-connection text in it, and shows it
		 * centered for LENGTH_SHORT.
		 */
		private void makeToast(){
			
			LayoutInflater inflater = getLayoutInflater();      	
	    	View layout1 = inflater.inflate(R.layout.custom_toast,(ViewGroup) findViewById(R.id.toast_layout));
	    	TextView vt = (TextView) layout1.findViewById(R.id.toast_text_1);
	    	vt.setText(Constants.no_conexion_servidor);
	    	Toast toast = new Toast(getBaseContext());
	    	toast.setGravity(Gravity.CENTER, 0, 0);
	    	toast.setDuration(Toast.LENGTH_SHORT);
	    	toast.setView(layout1);
	    	toast.show();
			
		}	
	
		/**
		 * Same toast layout as makeToast, but with the birth-date error text; it is shown when
		 * onDateSet rejects a future year.
		 */
		private void makeToastFechaDeNacimiento(){
			
			LayoutInflater inflater = getLayoutInflater();      	
	    	View layout1 = inflater.inflate(R.layout.custom_toast,(ViewGroup) findViewById(R.id.toast_layout));
	    	TextView vt = (TextView) layout1.findViewById(R.id.toast_text_1);
	    	vt.setText(Constants.birthdate_not_correct);
	    	Toast toast = new Toast(getBaseContext());
	    	toast.setGravity(Gravity.CENTER, 0, 0);
	    	toast.setDuration(Toast.LENGTH_SHORT);
	    	toast.setView(layout1);
	    	toast.show();
			
		}
		
		
		/**
		 * Walks every network reported by ConnectivityManager and returns true if any network of
		 * type "WIFI" or "MOBILE" is connected. A connection of any other type counts as no
		 * network here.
		 */
		private boolean isNetworkAvailable() {
        	boolean haveConnectedWifi = false;
        	boolean haveConnectedMobile = false;
        	ConnectivityManager cm;
    		NetworkInfo[] netInfo;
    		cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    		netInfo = cm.getAllNetworkInfo();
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
	     * Uses the info-toast layout with the welcome text; it is shown only after a registration
	     * with success 1.
	     */
	    private void makeRegistradoToast(){

	    	LayoutInflater inflater = getLayoutInflater();      	
	    	View layout1 = inflater.inflate(R.layout.custom_info_toast,(ViewGroup) findViewById(R.id.toast_info_layout));
	    	TextView vt = (TextView) layout1.findViewById(R.id.toast_text_1);
	    	vt.setText(Constants.bienvenido_a_clico);
	    	Toast toast = new Toast(getBaseContext());
	    	toast.setGravity(Gravity.CENTER, 0, 0);
	    	toast.setDuration(Toast.LENGTH_SHORT);
	    	toast.setView(layout1);
	    	toast.show();

	    }	
		
		/**
		 * Finishes with result 3302 and an empty Intent.
		 */
		public void finishThisAndPreviousActivity(){
			
			Intent resultado = new Intent();
			setResult(3302, resultado);
			finish();	
		}
		
		/**
		 * Finishes without calling setResult, so the caller gets the default canceled result
		 * rather than 777.
		 */
		@Override
	    public void onBackPressed() {
			finish();
			}
	    
	    
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	       
	    }
	
	
}
