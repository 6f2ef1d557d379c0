/*
 * Declares the ListaOfertas class, which has no fields or methods.
 */
package com.dradanor.cityserviceandroid;

public class ListaOfertas {
}
