/*
 * Log formatter that outputs each record's formatted message followed by CRLF. Records whose
 * source class name contains an AWT, Swing or sun.awt package string produce an empty string, so
 * that toolkit noise is left out of the log.
 */
package com.valdetro.Logging;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class SimpleLogFormatter extends Formatter {

	/*
	 * This method is called for every log record.
	 */
	@Override
	public String format(LogRecord rec) {

		// A record with no source class name returns null here, and the contains call then throws
		// NullPointerException.
		if (rec.getSourceClassName().contains("java.awt") || rec.getSourceClassName().contains("java.awt.Component")
				|| rec.getSourceClassName().contains("javax.swing.") || rec.getSourceClassName().contains("sun.awt."))
			return "";

		return formatMessage(rec) + "\r\n";
	}

}
