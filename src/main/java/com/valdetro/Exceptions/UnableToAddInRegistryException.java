/*
 * Checked exception that forwards its single string argument to Exception as the message.
 */
package com.valdetro.Exceptions;

public class UnableToAddInRegistryException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public UnableToAddInRegistryException(String ex) {
		super(ex);
	}

}
