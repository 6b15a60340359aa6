/*
 * Checked exception holding just the message string passed to its constructor.
 */
package com.valdetro.Exceptions;

public class UnableToFindTokenException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public UnableToFindTokenException(String ex) {
		super(ex);
	}

}
