/*
 * Accepts any string with '@' anywhere, so "@" alone passes; a null value throws
 * NullPointerException.
 */
package com.dradanor.registro;

public class EmailValueValidator implements IValueValidator {

	
	public EmailValueValidator() {
	}
	
	
	public boolean validateValue(final String pValue) {

		return pValue.indexOf('@') >= 0;
	}

	
	public String getErrorMessage() {
		return "La dirección de email debe de contener el símbolo @ ";

	}

}
