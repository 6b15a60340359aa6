/*
 * Frames text messages over a pair of byte streams, where each message is a 4-byte little-endian
 * length followed by that many UTF-8 bytes. The run loop sleeps briefly, reads a length header,
 * and when the length is positive reads the body and passes the decoded string to messageReceived.
 * SendMessage serializes an object with the given Marshaller, then writes the header and the body,
 * retrying after a socket error. Subclasses must set _inStream and _outStream before run starts,
 * and cleanup closes and clears both.
 */
package com.valdetro.plugin.communication;

import com.valdetro.Logging.LogConfiguration;
import com.valdetro.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.Marshaller;

public abstract class AbstractStreamChannel extends TransportLayer
{
	protected InputStream _inStream = null;
	protected OutputStream _outStream = null;
	
	private Logger logger = LogConfiguration.getLogger();
	
	/**
	 * Set by HasMessage and read by GetMessage, so the two must be called in that order.
	 */
	private int _nextMessageLength = 0;
	
	public void run()
	{
		while (true)
		{
			try
			{
				takeRest();
				
				if (HasMessage())
				{
					String msg = GetMessage();
					messageReceived(msg);
				}
			}
			catch (Exception e)
			{
				System.err.println("@@"+Utils.getStackTrace(e));
				logger.log(Level.SEVERE, e.getMessage(), e);
				
				// Checks go in order: a closed state, an interrupted sleep or a
				// ChannelClosedException ends the thread, and socket errors trigger
				// tryToReconnect. Any other exception falls through, and the loop reads again.
				if (getState() == State.CLOSED) { return; } // intended shut down of the channel.
				
				if ( e instanceof InterruptedException) { return; } // intended shut down as well
				
				if(e instanceof SocketException && "Connection reset".equalsIgnoreCase(e.getMessage()))
				{
					System.out.println("###"+ e.getMessage());
					tryToReconnect();
					continue;
				}
				
				if(e instanceof SocketException)
				{
					System.out.println("###"+ e.getMessage());
					tryToReconnect();
					continue;
				}
				
					
				if ( e instanceof ChannelClosedException) {
					
					return; 
				
				} // intended shut down as well
			}
		}
	}

	private boolean HasMessage() throws Exception {
		// pepare Buffer for Parsing
		byte[] msgLenBytes = read_N_Bytes(_inStream, 4);
		
		ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
		lengthBuffer.order(ByteOrder.LITTLE_ENDIAN);
		lengthBuffer.put(msgLenBytes).position(0);
		
		// parse Buffer
		_nextMessageLength = lengthBuffer.getInt();
		
		// A zero or negative header is consumed without reading a body, so the next pass reads a
		// fresh header. For example, bytes 05 00 00 00 give a length of 5.
		return _nextMessageLength > 0; // a message always contains some characters
	}

	private byte[] read_N_Bytes(InputStream _inStream, int n) throws IOException {
	
		byte[] msgBytes = new byte[n];
		int noOfBytesRead = 0;
		int i;
		while(noOfBytesRead < msgBytes.length)
		{
			// One read may return fewer bytes than asked, so the loop keeps requesting the
			// remainder until all n bytes are filled.
			i = _inStream.read(msgBytes, noOfBytesRead, msgBytes.length - noOfBytesRead);
			
			// read returns -1 at end of stream, and run treats the resulting exception as a
			// shutdown.
			if (i < 0) { throw new ChannelClosedException(); }
			
			noOfBytesRead += i;
		}
		return msgBytes;
	}
	private String GetMessage() throws IOException {
		byte[] msgBytes = read_N_Bytes(_inStream, _nextMessageLength);
		
		return new String(msgBytes, "UTF-8");
	}
	private void takeRest() throws InterruptedException {
		Thread.sleep(10);
	}
	@Override
	public void SendMessage(Object msg, Marshaller messageSerializer) throws Exception
	{
		
	
		String xmlRepresentation = serialize(msg, messageSerializer);
		
		
		byte[] msgBytes = xmlRepresentation.getBytes("utf-8");
		byte[] lengthBytes;
		
		ByteBuffer bf = ByteBuffer.allocate(4);
		bf.order(ByteOrder.LITTLE_ENDIAN);
		 // The header holds the UTF-8 byte count, not the character count. For example, 300 bytes
		 // become 2C 01 00 00.
		 lengthBytes = bf.putInt(msgBytes.length).array();
		while(true)
		{
			/*for reconnection*/
			try{
				_outStream.write(lengthBytes);
				_outStream.write(msgBytes);
				
				break;
			}
			catch (SocketException ex)
			{
				// The loop exits only after both the header and the body are written without a
				// SocketException.
				takeRest();
				tryToReconnect();
			}
		}
		
		
	}
	
	@Override
	protected void cleanup()
	{
		if (_inStream != null)
		{
			try
			{
				_inStream.close();
			}
			catch (Exception e) {}
		}
		if (_outStream != null)
		{
			try
			{
				_outStream.close();
			}
			catch (Exception e) {}
		}
		// Close failures are swallowed so that both streams are still cleared.
		_inStream = null;
		_outStream = null;
	}
	public void tryToReconnect()
	{
		
	}
}
