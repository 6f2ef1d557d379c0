/*
 * Checks the round trip of the general data. A first start downloads the data; the static fields
 * of ListaDatosGenerales are then reset and getListaDatosGenerales reloads it, and each entry's
 * category and first locality must match field for field. A second start builds the promotions
 * grid, and no categorias.php request may be made for it.
 */
package com.dradanor.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.dradanor.PruebaApp;
import com.dradanor.cityserviceandroid.MainActivity;
import com.dradanor.cityserviceandroid.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DatosGeneralesTest extends PruebaApp {

	@Test
	public void laDescargaSeGuardaSeLeeAlVolverAArrancarYLaUsanLasCategorias() throws Exception {
		arrancar();
		List<DatoGeneral> descargados = ListaDatosGenerales.listaDatosGenerales;

		// The next start of the app reads the file back.
		ListaDatosGenerales.listaDatosGenerales = null;
		// Clearing the list, the flag and the file date together makes the reload go the way a
		// fresh process would.
		ListaDatosGenerales.actualizado = false;
		ListaDatosGenerales.fechaFichero = null;
		ListaDatosGenerales.getListaDatosGenerales(RuntimeEnvironment.getApplication());
		// A true flag after the call shows the data counted as up to date after reading the file.
		assertTrue(ListaDatosGenerales.actualizado);
		List<DatoGeneral> leidos = ListaDatosGenerales.listaDatosGenerales;
		assertEquals(descargados.size(), leidos.size());
		for (int i = 0; i < leidos.size(); i++) {
			DatoCategoria a = descargados.get(i).getCategorias(), b = leidos.get(i).getCategorias();
			// Each side's nine category fields are joined into one string, so a single
			// assertEquals compares them all and a mismatch shows both strings.
			assertEquals(a.getCategoriaPadre() + a.getIdCategoriaPadre() + a.getSubCategoria() + a.getIdSubCategoria()
					+ a.getSubSubCategoria() + a.getIdSubSubCategoria() + a.getImagen() + a.getActivado() + a.getRecibirNotificaciones(),
					b.getCategoriaPadre() + b.getIdCategoriaPadre() + b.getSubCategoria() + b.getIdSubCategoria()
					+ b.getSubSubCategoria() + b.getIdSubSubCategoria() + b.getImagen() + b.getActivado() + b.getRecibirNotificaciones());
			assertEquals(descargados.get(i).getListaPoblaciones().size(), leidos.get(i).getListaPoblaciones().size());
			// Only the first locality of each entry is compared field by field; the rest are
			// compared by count alone.
			DatoPoblacion p = descargados.get(i).getListaPoblaciones().get(0), q = leidos.get(i).getListaPoblaciones().get(0);
			assertEquals(p.getProvincia() + p.getIdProvincia() + p.getPoblacion() + p.getIdPoblacion() + p.getLatitud()
					+ p.getLongitud() + p.getNumeroPromociones() + p.getTieneNegocios(),
					q.getProvincia() + q.getIdProvincia() + q.getPoblacion() + q.getIdPoblacion() + q.getLatitud()
					+ q.getLongitud() + q.getNumeroPromociones() + q.getTieneNegocios());
		}

		MainActivity main = arrancar();
		main.eligePromociones();
		GridView grid = esperarLista(main, R.id.promocionesgridview);
		assertEquals(11, grid.getAdapter().getCount());
		assertEquals("Alimentación", valor(grid, 0, "categoria"));
		assertEquals("3", valor(grid, 0, "apariciones"));
		// With zero categorias.php requests, the 11 categories, and the three appearances of the
		// first, must have come from the loaded data.
		assertEquals(0, backend.peticiones("categorias.php"));
	}
}
