/*
 * An IOException signalling that a stream ended or broke, which the read loop treats as a shutdown
 * rather than a reason to reconnect.
 */
package com.valdetro.plugin.communication;

import java.io.IOException;

public class ChannelClosedException extends IOException
{
	private static final long serialVersionUID = -4790378968487851976L;

	public ChannelClosedException()
	{
		super("The underlying communication channel has closed or broken.");
	}

	public ChannelClosedException(Throwable e)
	{
		super("The underlying communication channel has closed or broken.", e);
	}
}
