/*
 * A contract for a rule that checks its own inputs and returns true when they pass.
 */
package com.dradanor.registro;

public interface IValidator {
	public boolean validate();
}
