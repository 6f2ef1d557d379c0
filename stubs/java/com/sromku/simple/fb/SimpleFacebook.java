package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

/**
 * Stand-in for the Facebook sign-in library, a sign-in service that is not rebuilt here. It signs
 * in the account named by the system property "simplefb.account", written
 * "id;first name;last name;email;birthday;gender". With none set, login fails through onFail.
 */
public class SimpleFacebook {

	private static final String SETTING = "simplefb.account";
	private Profile profile;

	public static SimpleFacebook getInstance(Activity activity) {
		return new SimpleFacebook();
	}

	public void login(OnLoginListener listener) {
		String account = System.getProperty(SETTING, "");
		String[] fields = account.split(";", -1);
		if (fields.length != 6) {
			listener.onFail("No hay ninguna cuenta de Facebook en este dispositivo");
			return;
		}
		profile = new Profile(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5]);
		listener.onLogin();
	}

	public void getProfile(OnProfileListener listener) {
		if (profile == null) listener.onFail("No has iniciado sesión en Facebook");
		else listener.onComplete(profile);
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}
}
