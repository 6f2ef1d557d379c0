package com.dradanor.cityserviceandroid;

/**
 * Muestra la página de Twitter del negocio.
 */
public class TwitterMobile extends Facebook {

	@Override
	protected String pagina() {
		return getIntent().getStringExtra("TAG_TWITTER_URL");
	}
}
