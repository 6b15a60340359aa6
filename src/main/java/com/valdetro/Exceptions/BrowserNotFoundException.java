/*
 * Checked exception that passes a caller-supplied message to Exception and adds nothing else.
 */
package com.valdetro.Exceptions;

public class BrowserNotFoundException extends Exception{

	private static final long serialVersionUID = 943717076507267275L;
	
	public BrowserNotFoundException(String msg) {
		super(msg);
	}

}
