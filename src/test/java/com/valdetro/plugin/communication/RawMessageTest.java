/*
 * Checks that RawMessage keeps the text as given, takes the root element's local name as header,
 * and refuses text that isn't XML.
 */
package com.valdetro.plugin.communication;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RawMessageTest {

	@Test
	public void headerIsTheRootElementName() throws Exception {
		// With a default namespace the header is still the plain local name Settings.
		RawMessage msg = new RawMessage("<Settings xmlns=\"urn:x\"><a>1</a></Settings>");
		assertEquals("Settings", msg.getMessageHeader());
		assertEquals("<Settings xmlns=\"urn:x\"><a>1</a></Settings>", msg.getMessage());
		assertEquals("xml", new RawMessage("<xml><currentTimeInAgent>5</currentTimeInAgent></xml>").getMessageHeader());
	}

	@Test(expected = MalformedXmlException.class)
	public void textThatIsNotXmlIsRefused() throws Exception {
		new RawMessage("plain text");
	}
}
