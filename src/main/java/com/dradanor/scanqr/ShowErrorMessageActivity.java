/*
 * Puts one centered TextView with 22 sp text as the whole screen, with its text taken from
 * mensaje(); ShowOkMessageActivity overrides mensaje() to build a confirmation instead of reading
 * the "message" extra.
 */
package com.dradanor.scanqr;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Explica por qué no se ha podido canjear la promoción.
 */
public class ShowErrorMessageActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView mensaje = new TextView(this);
		mensaje.setGravity(Gravity.CENTER);
		mensaje.setTextSize(22);
		mensaje.setText(mensaje());
		setContentView(mensaje);
	}

	protected String mensaje() {
		return getIntent().getStringExtra("message");
	}
}
