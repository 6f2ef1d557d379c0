/*
 * Acts as a navigation step: once its host activity is created, it either starts the sign-up flow
 * or sends the user back to the home screen. Without connectivity it shows a toast and calls
 * eligeInicio right away. With connectivity it starts PreRegistroLogin for a result. When that
 * returns, result 777 goes to eligeInicioDesdeRegistro and any other result goes to eligeInicio.
 * The host must be a MainActivity, because mActivity is cast to it.
 */
package com.dradanor.registro;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dradanor.cityserviceandroid.MainActivity;
import com.dradanor.cityserviceandroid.R;
import com.dradanor.constants.Constants;

public class RegistrarseFragment extends Fragment {
	
	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";
    /**
     * Set in onAttach and used by every helper below; it is null until the fragment is attached.
     */
    private Activity mActivity;

    public static RegistrarseFragment newInstance() {
        return new RegistrarseFragment();
    }
     
    public RegistrarseFragment() {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);
           setHasOptionsMenu(true);
    }
    
    // The View is Loaded
    
    @Override
    public View onCreateView(LayoutInflater inflater, 
    		ViewGroup container, Bundle savedInstanceState) {
           
 		// attachToRoot is false because the fragment framework adds the returned view to the
 		// container itself.
 		View view = inflater.inflate(R.layout.fragment_layout_registrarse, container, false);  
      	return view;
     }
    
    @Override
    public void onActivityCreated (Bundle savedInstanceState){
    	super.onActivityCreated(savedInstanceState);
		// Runs in onActivityCreated, which comes after onAttach, so mActivity is already set when
		// it is used here.
		if (!isNetworkAvailable()) {

			showNoConnectionToast();
			((MainActivity) mActivity).eligeInicio();

		} else if (isNetworkAvailable()) {

			Intent myIntent = new Intent(mActivity, PreRegistroLogin.class);
			startActivityForResult(myIntent, 777); // the result comes back in onActivityResult
		}
    			
    }
    
	@Override
 	/**
 	 * handle the incoming message *
 	 */
 	public void onActivityResult(int requestCode, int resultCode, Intent data) {
         // requestCode is not checked. Any result code other than 777, including the canceled
         // result from a back press, goes to eligeInicio.
         if(resultCode==777){
         	
         	((MainActivity) mActivity).eligeInicioDesdeRegistro();
         
         } else {
        	 
         	((MainActivity) mActivity).eligeInicio();
         }
             
     }
	
	public void showNoConnectionToast(){

		makeToast(); // Signaling No Connection
	
	}

	
	/**
	 * Unlike the activity's toast, this one shows the no-internet text. It uses the host activity
	 * for the inflater and context.
	 */
	private void makeToast(){
		
		LayoutInflater inflater = mActivity.getLayoutInflater();      	
    	View layout1 = inflater.inflate(R.layout.custom_toast,(ViewGroup) mActivity.findViewById(R.id.toast_layout));
    	TextView vt = (TextView) layout1.findViewById(R.id.toast_text_1);
    	vt.setText(Constants.no_conexion_internet);
    	Toast toast = new Toast(mActivity.getBaseContext());
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.setDuration(Toast.LENGTH_SHORT);
    	toast.setView(layout1);
    	toast.show();
		
	}
	
	
	/**
	 * Same rule as the activity's check: only a connected "WIFI" or "MOBILE" network counts.
	 */
	private boolean isNetworkAvailable() {
    	boolean haveConnectedWifi = false;
    	boolean haveConnectedMobile = false;
    	ConnectivityManager cm;
		NetworkInfo[] netInfo;
		cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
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
    
    @Override
    public void onAttach(Activity activity) {
           super.onAttach(activity);
           mActivity = activity;
    }
}
