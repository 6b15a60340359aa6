package com.valdetro.plugin.communication;

/**
 * A received message whose text is not XML.
 */
public class MalformedXmlException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MalformedXmlException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
