/*
 * Builds a WebView as the whole screen and loads the URL that pagina() returns from an intent
 * extra.
 */
package com.dradanor.cityserviceandroid;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Muestra la página de Facebook del negocio.
 */
public class Facebook extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView pagina = new WebView(this);
		setContentView(pagina);
		pagina.loadUrl(pagina());
	}

	/**
	 * TwitterMobile overrides this to read its own extra instead.
	 */
	protected String pagina() {
		return getIntent().getStringExtra("TAG_FACEBOOK_URL");
	}
}
