package com.google.android.gms.gcm;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for Google's push registration. register() hands back a new registration token for
 * this install; the app keeps it and sends it to its own backend, which is who pushes.
 */
public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String... senderIds) {
		return "instalacion-" + UUID.randomUUID();
	}
}
