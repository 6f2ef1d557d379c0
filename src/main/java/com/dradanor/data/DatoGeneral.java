/*
 * Groups the general app data: a list of DatoPoblacion entries and one DatoCategoria holder. The
 * constructor fills both with empty instances, so the getters return non-null values unless a
 * setter is passed null.
 */
package com.dradanor.data;

import java.util.ArrayList;

public class DatoGeneral{
	/**
	 * The null initializer is replaced at once by the constructor's empty list.
	 */
	private ArrayList<DatoPoblacion> listaPoblaciones = null;
	private DatoCategoria categorias;

	public DatoGeneral() {
		setListaPoblaciones(new ArrayList<DatoPoblacion>());
		setCategorias(new DatoCategoria());
	}

	public DatoCategoria getCategorias() {
		return categorias;
	}

	public void setCategorias(DatoCategoria categorias) {
		this.categorias = categorias;
	}

	public ArrayList<DatoPoblacion> getListaPoblaciones() {
		return listaPoblaciones;
	}

	public void setListaPoblaciones(ArrayList<DatoPoblacion> listaPoblaciones) {
		this.listaPoblaciones = listaPoblaciones;
	}
}
