/*
 * A SAX handler that stops parsing at the first element by throwing RootFoundException with its
 * local name, so the root tag is known without reading the rest.
 */
package com.valdetro.plugin.communication;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class RootNodeFinder extends DefaultHandler
{
	@Override
	public void startElement(String namespaceUri, String localName, String qualifiedName, Attributes attributes) throws SAXException
	{
		throw new RootFoundException(localName);
	}
}
