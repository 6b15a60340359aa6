/*
 * Checked exception whose only content is the message given to its constructor.
 */
package com.valdetro.Exceptions;

public class NotImplementedOSException extends Exception {

	private static final long serialVersionUID = -4679291979105964299L;

	public NotImplementedOSException(String msg){
		super(msg);
	}
	
}
