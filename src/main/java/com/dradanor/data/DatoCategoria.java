/*
 * Plain mutable bean with one getter and setter per field and no validation, filled by whoever
 * parses categories. Names and ids of each level are stored separately and set independently, so
 * nothing keeps them consistent.
 */
package com.dradanor.data;

/**
 * Una categoría padre con una de sus subcategorías y, si la hay, la subsubcategoría. Sin
 * subsubcategoría su id se queda en -1.
 */
public class DatoCategoria {
	private String categoriaPadre;
	private String subCategoria;
	private String subSubCategoria;
	private String imagen;
	/**
	 * The ids stay at the int default 0 until set, except the sub-subcategory id.
	 */
	private int idCategoriaPadre;
	private int idSubCategoria;
	/**
	 * Callers should test for -1, not 0, to detect that there is no third level.
	 */
	private int idSubSubCategoria = -1;
	/**
	 * An int rather than a boolean; its values are not checked here.
	 */
	private int activado;
	private boolean recibirNotificaciones;

	public String getCategoriaPadre() {
		return categoriaPadre;
	}

	public void setCategoriaPadre(String categoriaPadre) {
		this.categoriaPadre = categoriaPadre;
	}

	public String getSubCategoria() {
		return subCategoria;
	}

	public void setSubCategoria(String subCategoria) {
		this.subCategoria = subCategoria;
	}

	public String getSubSubCategoria() {
		return subSubCategoria;
	}

	public void setSubSubCategoria(String subSubCategoria) {
		this.subSubCategoria = subSubCategoria;
	}

	public String getImagen() {
		return imagen;
	}

	public void setImagen(String imagen) {
		this.imagen = imagen;
	}

	public int getIdCategoriaPadre() {
		return idCategoriaPadre;
	}

	public void setIdCategoriaPadre(int idCategoriaPadre) {
		this.idCategoriaPadre = idCategoriaPadre;
	}

	public int getIdSubCategoria() {
		return idSubCategoria;
	}

	public void setIdSubCategoria(int idSubCategoria) {
		this.idSubCategoria = idSubCategoria;
	}

	public int getIdSubSubCategoria() {
		return idSubSubCategoria;
	}

	public void setIdSubSubCategoria(int idSubSubCategoria) {
		this.idSubSubCategoria = idSubSubCategoria;
	}

	public int getActivado() {
		return activado;
	}

	public void setActivado(int activado) {
		this.activado = activado;
	}

	/**
	 * The boolean getters use the get prefix, not is, so code that relies on bean naming must
	 * match these names.
	 */
	public boolean getRecibirNotificaciones() {
		return recibirNotificaciones;
	}

	public void setRecibirNotificaciones(boolean recibirNotificaciones) {
		this.recibirNotificaciones = recibirNotificaciones;
	}
}
