/*
 * Base for transports that run a receive loop on their own daemon thread and report events to
 * Observable observers. open sets OPEN, calls the subclass setup, then starts the thread on run;
 * close sets CLOSED, lets the subclass release resources and waits for the thread. Received text
 * is wrapped in RawMessage and broadcast, and outgoing objects become XML through serialize.
 */
package com.valdetro.plugin.communication;

import com.valdetro.Logging.LogConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.UnsupportedEncodingException;
import java.util.Observable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public abstract class TransportLayer extends Observable implements Runnable, Thread.UncaughtExceptionHandler, Closeable
{
	private Thread _tThread;
	private State _state;

	private Logger logger = LogConfiguration.getLogger();
	
	public enum State
	{
		NEW,
		OPEN,
		CLOSED;
	}

	public TransportLayer()
	{
		_state = State.NEW;
	}

	public abstract void run();

	public abstract void SendMessage(Object msg, javax.xml.bind.Marshaller messageSerializer) throws Exception;

	protected abstract void setup() throws Exception;

	protected abstract void cleanup();

	public State getState()
	{
		return _state;
	}

	public void open() throws Exception
	{
		// Set before setup and the thread start, so the receive loop never sees NEW; if setup
		// throws, the state stays OPEN and no thread is started.
		_state = State.OPEN;
		setup();
		_tThread = new Thread(this);
		_tThread.setDaemon(true);
		_tThread.setName(this.getClass().getSimpleName());
		_tThread.setPriority(Thread.MIN_PRIORITY);
		_tThread.setUncaughtExceptionHandler(this);
		_tThread.start();
		setChanged();
		notifyObservers("TransportLayer.Open");
	}

	public void close()
	{
		// CLOSED is set before cleanup so the receive loop, failing on the closed streams, sees a
		// planned shutdown and exits.
		_state = State.CLOSED;

		cleanup();

		// interrupt the transport thread and wait for it to finish
		if (_tThread != null && _tThread != Thread.currentThread())
		{
			_tThread.interrupt();
			logger.finer(this.getClass().getSimpleName() + " is waiting for transport thread to shut down");
			try
			{
				// wait and hope that he honors the interrupt
				_tThread.join();
			}
			catch (InterruptedException e) {}
		}
		_tThread = null;
	}

	protected void messageReceived(Object message)
	{
		// notifyObservers sends nothing unless setChanged was called first; malformed input is
		// logged and dropped.
		setChanged();
		try
		{
			RawMessage rawMsg = new RawMessage(message);

			notifyObservers(rawMsg);
		}
		catch (MalformedXmlException e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	public void uncaughtException(Thread t, Throwable e)
	{
		Class<?> exceptionType = e.getClass();
		if (InterruptedException.class.isAssignableFrom(exceptionType)) { return; } // presumably intended shutting down of the transport

		logger.log(Level.SEVERE, e.getMessage(), e);
	}

	protected String serialize(Object msg, Marshaller messageSerializer) throws JAXBException, UnsupportedEncodingException
	{
		String xmlRepresentation;
		// A String is taken as ready-made XML and sent unchanged; any other object goes through
		// the marshaller.
		if (msg.getClass() != String.class)
		{
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			messageSerializer.marshal(msg, buffer);
			xmlRepresentation = buffer.toString("UTF-8");
		}
		else
		{
			xmlRepresentation = (String) msg;
		}
		return xmlRepresentation;
	}
}
