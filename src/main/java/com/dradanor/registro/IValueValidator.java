/*
 * A contract for checking one string value, with a message to show when the check fails.
 */
package com.dradanor.registro;

public interface IValueValidator {
	public boolean validateValue(final String pValue);
	
	public String getErrorMessage();
}
