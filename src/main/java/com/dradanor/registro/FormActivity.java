package com.dradanor.registro;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Actividad con formulario. La subclase añade sus validadores en initializeFormFields, que se
 * llama en cuanto pone su layout con setContentView.
 */
public abstract class FormActivity extends Activity {

	private final String tag;
	private final List<IValidator> validators = new ArrayList<IValidator>();

	public FormActivity(String tag) {
		this.tag = tag;
	}

	protected abstract void initializeFormFields();

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initializeFormFields();
	}

	public void addValidator(IValidator validator) {
		validators.add(validator);
	}

	/**
	 * Pasa todos los validadores, para que cada campo muestre su error, y da true si ninguno falla.
	 */
	public boolean validateForm() {
		boolean valid = true;
		for (IValidator validator : validators) {
			if (!validator.validate()) valid = false;
		}
		return valid;
	}

	public void reportBack(String message) {
		Log.d(tag, message);
	}

	public void reportTransient(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
