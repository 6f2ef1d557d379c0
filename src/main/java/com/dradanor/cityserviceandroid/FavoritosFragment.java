/*
 * Acts as a menu entry that never stays on screen. When its host activity is ready, it checks
 * connectivity and the stored email. It then either starts FavoritosActivity or shows a toast, and
 * in every branch it calls eligeInicio on the host. mActivity, set in onAttach, is used by every
 * later step, and the host must be a MainActivity for the casts to hold.
 */
package com.dradanor.cityserviceandroid;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dradanor.constants.Constants;

public class FavoritosFragment extends Fragment {
	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";
	
	/**
	 * Set in onAttach, which the framework calls before onCreateView and onActivityCreated.
	 */
	private Activity mActivity;
	
	private String registeredUserEmail;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_favoritos, container, false);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every branch ends with eligeInicio, so the host moves away from this entry whatever the
		// outcome.
		if (!isNetworkAvailable()) {
			showNoConnectionToast();
			((MainActivity) mActivity).eligeInicio();
		} else {
			if (isNetworkAvailable()) {
	    		SharedPreferences settings = mActivity.getSharedPreferences("clicoSharedPrefs", Context.MODE_PRIVATE);
	    		registeredUserEmail = settings.getString("email", "");
	    		
				// An empty email means no user is registered, so the list screen is not opened and
				// an info toast explains why.
				if (!registeredUserEmail.isEmpty()) {
					
					Intent myIntent = new Intent(mActivity, FavoritosActivity.class);
					startActivity(myIntent);
					
					((MainActivity) mActivity).eligeInicio();
				
				} else{
				
					makeInfoToast();
					
					((MainActivity) mActivity).eligeInicio();
				}
			}
	    }
	}
	
	
	public void showNoConnectionToast() {
		makeToast();
	}
	
	/**
	 * Same custom toast as in FavoritosActivity, but with the Internet-connection message.
	 */
	private void makeToast() {
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View layout1 = inflater.inflate(R.layout.custom_toast,
		   	                               (ViewGroup) mActivity.findViewById(R.id.toast_layout));
		TextView vt = (TextView) layout1.findViewById(R.id.toast_text_1);
		vt.setText(Constants.no_conexion_internet);
		Toast toast = new Toast(mActivity.getBaseContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout1);

		toast.show(); 
	}
	
	/**
	 * True when a connected WIFI or MOBILE network is found among those the system reports.
	 */
	private boolean isNetworkAvailable() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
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
	 * Uses the custom_info_toast layout with the message for users who are not registered.
	 */
	private void makeInfoToast() {
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View layout1 = inflater.inflate(R.layout.custom_info_toast,
		   	                               (ViewGroup) mActivity.findViewById(R.id.toast_info_layout));
		TextView vt = (TextView) layout1.findViewById(R.id.toast_text_1);
		vt.setText(Constants.no_access_without_registered);
		Toast toast = new Toast(mActivity.getBaseContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout1);

		toast.show(); 
	}
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

}
