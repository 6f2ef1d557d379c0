package com.dradanor.registro;

import android.widget.EditText;

/**
 * Campo obligatorio del formulario: no pasa si está vacío, y entonces muestra el error en él.
 */
public class Field implements IValidator {

	private EditText field;

	public Field(EditText field) {
		this.field = field;
	}

	public boolean validate() {
		if (field.getText().toString().trim().isEmpty()) {
			field.setError("Este campo es obligatorio");
			return false;
		}
		return true;
	}
}
