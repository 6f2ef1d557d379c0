package com.dradanor.scanqr;

/**
 * Confirma que la promoción se ha canjeado en el negocio cuyo código y nombre se leyeron del QR.
 */
public class ShowOkMessageActivity extends ShowErrorMessageActivity {

	@Override
	protected String mensaje() {
		return "¡Promoción canjeada!\n\n" + getIntent().getStringExtra("nombre") + "\nCódigo: "
				+ getIntent().getStringExtra("codigo");
	}
}
