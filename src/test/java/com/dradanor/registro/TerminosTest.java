/*
 * Checks that two help screens show text. The drawer entry at position 7 loads the end-user
 * licence agreement into MainActivity. CimbaPoliticaDePublicidad, started on its own with
 * Robolectric.setupActivity, must show a non-empty title and a first section that mentions the
 * terms and conditions.
 */
package com.dradanor.registro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.dradanor.PruebaApp;
import com.dradanor.cityserviceandroid.MainActivity;
import com.dradanor.cityserviceandroid.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The terms screens. */
public class TerminosTest extends PruebaApp {

	@Test
	public void laInformacionDelMenuMuestraLosTerminos() throws Exception {
		MainActivity main = arrancar();
		tocar((ListView) main.findViewById(R.id.left_drawer), 7);
		// Waits until the title view exists in main's hierarchy before reading it.
		esperar(() -> main.findViewById(R.id.dradaNor_ayuda_titulo_general) != null);
		assertEquals("Acuerdo de licencia de usuario final",
				((TextView) main.findViewById(R.id.dradaNor_ayuda_titulo_general)).getText().toString());
		String seccion = ((TextView) main.findViewById(R.id.dradaNor_seccion_uno)).getText().toString();
		// The section text is the assertion message, so a failure shows what was displayed.
		assertTrue(seccion, seccion.contains("Términos y Condiciones"));
	}

	@Test
	public void laPoliticaMuestraTitulosYSecciones() {
		CimbaPoliticaDePublicidad politica = Robolectric.setupActivity(CimbaPoliticaDePublicidad.class);
		String titulo = ((TextView) politica.findViewById(R.id.cimba_ayuda_titulo_general)).getText().toString();
		String seccion = ((TextView) politica.findViewById(R.id.dradaNor_seccion_uno)).getText().toString();
		// Only a non-empty title is required here, while the section must contain the same phrase
		// as the licence screen.
		assertTrue(titulo, titulo.length() > 0);
		assertTrue(seccion, seccion.contains("Términos y Condiciones"));
	}
}
