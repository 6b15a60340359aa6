/*
 * Checks TCPv1Channel's wire format against a plain ServerSocket acting as the agent: each frame
 * is a four-byte little-endian length, then that many bytes of UTF-8 XML, in both directions.
 */
package com.valdetro.plugin.communication;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ChannelFramingTest {

	@Test
	public void framesAreLittleEndianLengthThenUtf8Xml() throws Exception {
		try (ServerSocket agent = new ServerSocket(0)) {
			TCPv1Channel channel = new TCPv1Channel("localhost:" + agent.getLocalPort());
			BlockingQueue<Object> received = new ArrayBlockingQueue<>(4);
			channel.addObserver((o, msg) -> received.add(msg));
			channel.open();
			// Observers are told TransportLayer.Open before any message arrives.
			assertEquals("TransportLayer.Open", received.poll(10, TimeUnit.SECONDS));
			try (Socket s = agent.accept()) {
				byte[] body = "<Settings>é</Settings>".getBytes(StandardCharsets.UTF_8);
				OutputStream out = s.getOutputStream();
				// The body is 23 bytes because é takes two, so the little-endian length bytes are
				// 23, 0, 0, 0.
				out.write(new byte[] { (byte) body.length, 0, 0, 0 });
				out.write(body);
				out.flush();
				RawMessage msg = (RawMessage) received.poll(10, TimeUnit.SECONDS);
				assertEquals("Settings", msg.getMessageHeader());
				assertEquals("<Settings>é</Settings>", msg.getMessage());

				channel.SendMessage("<xml>ü</xml>", null);
				DataInputStream in = new DataInputStream(s.getInputStream());
				byte[] length = new byte[4];
				in.readFully(length);
				// <xml>ü</xml> is 12 characters but 13 bytes; summing the two low length bytes is
				// enough for this size.
				assertEquals(13, length[0] + (length[1] << 8));
				byte[] reply = new byte[13];
				in.readFully(reply);
				assertEquals("<xml>ü</xml>", new String(reply, StandardCharsets.UTF_8));
			} finally {
				channel.close();
				// Closed twice to show a second close doesn't throw.
				channel.close();
			}
		}
	}
}
