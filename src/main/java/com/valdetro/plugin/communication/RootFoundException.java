package com.valdetro.plugin.communication;

import org.xml.sax.SAXException;

/**
 * Thrown by RootNodeFinder at the first element, carrying its name, so parsing stops there.
 */
class RootFoundException extends SAXException
{
	private static final long serialVersionUID = 1L;

	private final String rootName;

	RootFoundException(String rootName)
	{
		super(rootName);
		this.rootName = rootName;
	}

	String getRootName()
	{
		return rootName;
	}
}
