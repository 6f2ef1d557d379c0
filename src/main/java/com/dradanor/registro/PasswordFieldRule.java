package com.dradanor.registro;

import android.widget.EditText;

public class PasswordFieldRule implements IValidator {

	private EditText password1;
	private EditText password2;

	public PasswordFieldRule(EditText password1, EditText password2) {
		this.password1 = password1;
		this.password2 = password2;
	}

	// Exact match; on a mismatch the error is shown on the second field only.
	public boolean validate() {
		if (password1.getText().toString().equals(password2.getText().toString())) {
			return true;
		}
		password2.setError("Las contraseñas no coinciden!");
		return false;
	}
}
