/*
 * Turns each incoming push message into a status-bar notification. onHandleIntent passes non-empty
 * extras to sendNotification. That method picks the screen to open from the "tipo" extra, fills
 * the screen's extras from the JSON string in "objeto", wraps the intent in a PendingIntent, and
 * posts the notification with the "message" text. The intent is then handed to
 * GcmBroadcastReceiver.completeWakefulIntent, whether or not a notification was shown.
 */
package com.dradanor.cityserviceandroid;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dradanor.cityserviceandroid.promocions.PromocionesNegociosActivityDetail;
import com.dradanor.cityserviceandroid.service.ServiciosNegociosActivityDetail;
import com.dradanor.cityserviceandroid.service.ServiciosNegociosListRowTypesActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
	
    public static final String TAG = "GCM Intent service";
    
    NotificationCompat.Builder builder;
    /**
     * Fetched again on every sendNotification call.
     */
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        
        // A message without extras produces no notification.
        if (!extras.isEmpty()) {
                sendNotification(extras);

                Log.i(TAG, "Received: " + extras.toString());
        }

        // Reached on both paths, so the wakeful start that delivered this intent is completed even
        // when nothing is shown.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }    

    private void sendNotification(Bundle extras) {
    	
            Log.d(TAG, "Show notification");
            
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            
            // Stays the target when "tipo" is missing or unknown, or when a category has id "0".
            Intent intent = new Intent(this, MainActivity.class);
            
            // "promocion" opens the promotion detail, "negocio" the business detail, and
            // "categoria" a category listing.
            String tipo = extras.getString("tipo");
            JSONObject objeto = null;
            
            if(tipo != null){
	            if(tipo.equals("promocion")){
	            	
					try {
						objeto = new JSONObject(extras.getString("objeto"));
						
						// The intent is replaced before any key is read. If a key is missing, the
						// caught JSONException leaves a detail intent holding only the extras
						// added before it.
						intent = new Intent(this, PromocionesNegociosActivityDetail.class);
						
						intent.putExtra("email", objeto.getString("email")); 
             	 		// The promotion payload names its description "descripcion_promocion" and
             	 		// its picture "foto2"; both are renamed to the extras the detail screen
             	 		// receives.
             	 		intent.putExtra("descripcion", objeto.getString("descripcion_promocion")); 
             	 		intent.putExtra("web", objeto.getString("web"));
             	 		intent.putExtra("facebook", objeto.getString("facebook"));
             	 		intent.putExtra("twitter", objeto.getString("twitter"));
             	 		intent.putExtra("telefono", objeto.getString("telefono"));
             	 		intent.putExtra("latitud", objeto.getString("latitud"));
             	 		intent.putExtra("longitud", objeto.getString("longitud"));
             	 		intent.putExtra("nombre", objeto.getString("nombre"));
             	 		intent.putExtra("foto", objeto.getString("foto2"));
             	 	
             	 		intent.putExtra("promocion", objeto.getString("promocion"));
             	 		
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
	            } else if(tipo.equals("negocio")){
	            	
					try {
						objeto = new JSONObject(extras.getString("objeto"));
						
						Log.d("GcmIntent", "negocio: "+objeto);
						
						intent = new Intent(this, ServiciosNegociosActivityDetail.class);
						
						intent.putExtra("email", objeto.getString("email")); 
             	 		intent.putExtra("descripcion", objeto.getString("descripcion")); 
             	 		intent.putExtra("web", objeto.getString("web"));
             	 		intent.putExtra("facebook", objeto.getString("facebook"));
             	 		intent.putExtra("twitter", objeto.getString("twitter"));
             	 		intent.putExtra("telefono", objeto.getString("telefono"));
             	 		intent.putExtra("latitud", objeto.getString("latitud"));
             	 		intent.putExtra("longitud", objeto.getString("longitud"));
             	 		intent.putExtra("nombre", objeto.getString("nombre"));
             	 		intent.putExtra("foto", objeto.getString("foto"));
             	 		// The business "id" goes out as the "comentarios" extra, the same extra
             	 		// FavoritosActivity fills from a row's "comentarios" value.
             	 		intent.putExtra("comentarios", objeto.getString("id"));
             	 	
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
	            } else if(tipo.equals("categoria")){
	            	
					try { 
						objeto = new JSONObject(extras.getString("objeto"));
						
						// Category "0" opens the main screen instead of a listing
						if(!objeto.getString("id").equals("0")){
							
							intent = new Intent(this, ServiciosNegociosListRowTypesActivity.class);
							
							intent.putExtra("id", objeto.getString("id")); 
	             	 		intent.putExtra("subcategoria", objeto.getString("categoria"));
	             	 		
	             	 	 	// The distance is passed as the fixed string "2000000".
	             	 	 	intent.putExtra("distancia", "2000000");
	             	 
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
            	}
        	}
            
            // The mask keeps the low 28 bits of the clock, so the value is a non-negative int.
            // Used as both request code and notification id, it gives each notification its own
            // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite an earlier one's extras,
            // and its own slot instead of replacing the previous notification.
            int uniqueInt = (int)(System.currentTimeMillis() & 0xfffffffL);
            PendingIntent contentIntent = PendingIntent.getActivity(this, uniqueInt, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	    
    	    String text = "";
    	    
    	    // Without a "message" extra, the notification shows empty text.
    	    if(extras.getString("message") != null){
    	    	text = extras.getString("message").toString();
    	    }
    	    
    	    NotificationCompat.Builder mBuilder =
    	    		new NotificationCompat.Builder(this)
    	    			.setSmallIcon(R.drawable.notification)
    	    			.setContentTitle("CliCo")
    	    			.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
    	    			.setContentText(text)
    	    			.setAutoCancel(true)
    	    			.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
    	    
    	    mBuilder.setContentIntent(contentIntent);
    	    
    	    mNotificationManager.notify(uniqueInt , mBuilder.build());
    }
}
