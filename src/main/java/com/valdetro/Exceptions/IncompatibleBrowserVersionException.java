/*
 * Checked exception that carries only a caller-supplied message, handed straight to Exception.
 */
package com.valdetro.Exceptions;

public class IncompatibleBrowserVersionException extends Exception {

	private static final long serialVersionUID = 6151360798050498487L;
	
	
	public IncompatibleBrowserVersionException(String msg){
		super(msg);
	}

}
