/*
 * Plain mutable bean with one getter and setter per field and no validation. The ids and names of
 * the province and locality are independent fields, and the numeric fields keep Java defaults (0,
 * 0.0, false) until set.
 */
package com.dradanor.data;

/**
 * Una población de una provincia, con sus coordenadas, el número de promociones que tiene
 * para una categoría y si tiene negocios.
 */
public class DatoPoblacion {
	private String provincia;
	private String poblacion;
	private int idProvincia;
	private int idPoblacion;
	/**
	 * Holds whatever count it is given; the category it refers to is not stored here.
	 */
	private int numeroPromociones;
	/**
	 * Both coordinates read 0.0 until set, which cannot be told apart from a real zero value.
	 */
	private double latitud;
	private double longitud;
	private boolean tieneNegocios;

	public String getProvincia() {
		return provincia;
	}

	public void setProvincia(String provincia) {
		this.provincia = provincia;
	}

	public String getPoblacion() {
		return poblacion;
	}

	public void setPoblacion(String poblacion) {
		this.poblacion = poblacion;
	}

	public int getIdProvincia() {
		return idProvincia;
	}

	public void setIdProvincia(int idProvincia) {
		this.idProvincia = idProvincia;
	}

	public int getIdPoblacion() {
		return idPoblacion;
	}

	public void setIdPoblacion(int idPoblacion) {
		this.idPoblacion = idPoblacion;
	}

	public int getNumeroPromociones() {
		return numeroPromociones;
	}

	public void setNumeroPromociones(int numeroPromociones) {
		this.numeroPromociones = numeroPromociones;
	}

	public double getLatitud() {
		return latitud;
	}

	public void setLatitud(double latitud) {
		this.latitud = latitud;
	}

	public double getLongitud() {
		return longitud;
	}

	public void setLongitud(double longitud) {
		this.longitud = longitud;
	}

	public boolean getTieneNegocios() {
		return tieneNegocios;
	}

	public void setTieneNegocios(boolean tieneNegocios) {
		this.tieneNegocios = tieneNegocios;
	}
}
