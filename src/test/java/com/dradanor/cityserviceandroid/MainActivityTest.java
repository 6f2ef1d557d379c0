/*
 * Checks that each drawer entry of MainActivity puts the matching fragment in the content frame.
 * Entries 3, 4 and 6, which need a session, must leave the home fragment in place and toast
 * no_access_without_registered when nobody is logged in.
 */
package com.dradanor.cityserviceandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.widget.ListView;

import com.dradanor.PruebaApp;
import com.dradanor.cityserviceandroid.promocions.PromocionesCategoriasFragmentGrid;
import com.dradanor.cityserviceandroid.service.ServiciosCategoriasFragmentGrid;
import com.dradanor.constants.Constants;
import com.dradanor.registro.PreRegistroLogin;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends PruebaApp {

	/**
	 * Taps drawer row seccion and passes esperar an always-true condition before reading whatever
	 * fragment now fills the content frame.
	 */
	private Fragment abrirSeccion(MainActivity main, int seccion) throws Exception {
		tocar((ListView) main.findViewById(R.id.left_drawer), seccion);
		esperar(() -> true);
		return main.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void cadaSeccionDelMenuSeAbre() throws Exception {
		MainActivity main = arrancar();

		assertTrue(abrirSeccion(main, 1) instanceof PromocionesCategoriasFragmentGrid);
		assertEquals("Promociones", main.getTitle());
		assertTrue(abrirSeccion(main, 2) instanceof ServiciosCategoriasFragmentGrid);
		assertTrue(abrirSeccion(main, 7) instanceof InformacionFragment);
		assertTrue(abrirSeccion(main, 0) instanceof InicioFragmentView);
		// Without a session these sections say so and go back home.
		assertTrue(abrirSeccion(main, 3) instanceof InicioFragmentView);
		assertEquals(Constants.no_access_without_registered, toast());
		// The toast record is reset between sections, so each assertion reads the toast raised by
		// its own tap.
		ShadowToast.reset();
		assertTrue(abrirSeccion(main, 4) instanceof InicioFragmentView);
		assertEquals(Constants.no_access_without_registered, toast());
		ShadowToast.reset();
		assertTrue(abrirSeccion(main, 6) instanceof InicioFragmentView);
		assertEquals(Constants.no_access_without_registered, toast());
		// Entry 5 replaces no fragment; instead it must start PreRegistroLogin, which siguiente
		// checks.
		abrirSeccion(main, 5);
		siguiente(PreRegistroLogin.class);
	}
}
