/*
 * Obtains the device's last known location once through the Google Play services fused location
 * provider. getLocation stores the callback, builds a GoogleApiClient with this object registered
 * for both connection callbacks, and connects. onConnected reads the last location, disconnects at
 * once and passes a non-null location to gotLocation; a failed connection goes to onError.
 */
package com.dradanor.geolocation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class GoogleLocation implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
	private Location location;	
	LocationResult locationResult;
	private GoogleApiClient googleClient;
	
	public static abstract class LocationResult{
		public abstract void gotLocation(Location location);
		public abstract void onError(String message);
	}
	
	public void getLocation(Context context, LocationResult result){
		//I use LocationResult callback class to pass location value to user code.
		locationResult = result;
				
		googleClient = new GoogleApiClient.Builder(context)
	        .addConnectionCallbacks(this)
	        .addOnConnectionFailedListener(this)
	        .addApi(LocationServices.API)
	        .build();
		
		 googleClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// getLastLocation returns a cached fix and starts no new request. It needs a connected
		// client, so it must run before the disconnect on the next line.
		location = LocationServices.FusedLocationApi.getLastLocation(googleClient);
		googleClient.disconnect();
		if(this.location!=null)
			locationResult.gotLocation(location);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d("GoogleLocation", "Google API connection failed: " + result);
		locationResult.onError("Google API connection failed: " + result);
	}

	@Override
	public void onConnectionSuspended(int suspended) {
		Log.d("GoogleLocation", "Google API connection suspended");			
	}
}
