/*
 * Checks, as an IValidator, that two email fields hold identical text; on a mismatch it sets a
 * Spanish error on the second field and returns false.
 */
package com.dradanor.registro;

import android.widget.TextView;

public class EmailFieldRule implements IValidator {

	private TextView email1;
	private TextView email2;

	public EmailFieldRule(TextView email1, TextView email2) { 
		this.email1 = email1;
		this.email2 = email2;
	}

	 public boolean validate() {
	  boolean valid = false;

      String text1 = email1.getText().toString();
      String text2 = email2.getText().toString();

      // The match is exact and case-sensitive: "A@x" against "a@x" fails, while two empty fields
      // pass.
      if (text1.equals(text2)){
          valid = true;
      }else {
          email2.setError("Los emails no coinciden!");
          valid = false;
      }
	  return valid;

	 }
}
