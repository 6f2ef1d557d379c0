package com.dradanor.registro;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dradanor.cityserviceandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TerminosTest {

	@Test
	public void laPoliticaMuestraTitulosYSecciones() {
		CimbaPoliticaDePublicidad politica = Robolectric.setupActivity(CimbaPoliticaDePublicidad.class);
		String titulo = ((TextView) politica.findViewById(R.id.cimba_ayuda_titulo_general)).getText().toString();
		String seccion = ((TextView) politica.findViewById(R.id.dradaNor_seccion_uno)).getText().toString();
		assertTrue(titulo, titulo.length() > 0);
		assertTrue(seccion, seccion.contains("Términos y Condiciones"));
	}
}
