package com.valdetro.plugin.communication;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * A message received on a channel: its text, and as header the name of its root element.
 */
public class RawMessage
{
	private final String message;
	private final String messageHeader;

	public RawMessage(Object message) throws MalformedXmlException
	{
		this.message = message.toString();
		this.messageHeader = findRootName(this.message);
	}

	private static String findRootName(String xml) throws MalformedXmlException
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Only a namespace-aware parser hands RootNodeFinder the element's local name.
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new InputSource(new StringReader(xml)), new RootNodeFinder());
		}
		catch (RootFoundException found)
		{
			return found.getRootName();
		}
		catch (Exception e)
		{
			throw new MalformedXmlException("Received message is not XML: " + xml, e);
		}
		throw new MalformedXmlException("Received message has no root element: " + xml, null);
	}

	public String getMessageHeader()
	{
		return messageHeader;
	}

	public String getMessage()
	{
		return message;
	}
}
