package com.dradanor.cityserviceandroid;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import com.dradanor.PruebaApp;
import com.dradanor.data.ListaDatosGenerales;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InicioTest extends PruebaApp {

	@Test
	public void arrancaEnInicioConProvinciasYDatosGenerales() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final Spinner provincias = (Spinner) main.findViewById(R.id.sp_provincia);
		esperar(() -> provincias.getAdapter() != null && ListaDatosGenerales.actualizado);
		assertEquals("Valencia", provincias.getSelectedItem());
		assertEquals(2, provincias.getAdapter().getCount());
	}
}
