package com.valdetro.Logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Each record becomes a timestamp, a padded level tag, the message and CRLF, followed by any stack
 * trace.
 */
public class LogFormatter extends Formatter {
	/**
	 * Reused for every record, so concurrent format calls share this Date and the args slot.
	 */
	Date dat = new Date();
	/**
	 * Abbreviated month name, milliseconds and a numeric zone offset such as +0530.
	 */
	private final static String format = "{0, date, yyyy-MMM-dd HH:mm:ss.SSS Z}";
	private MessageFormat formatter = new MessageFormat(format);

	// Line separator appended after every record.
	private String lineSeparator = "\r\n";

	/**
	 * Format the given LogRecord.
	 * 
	 * @param record
	 *            the log record to be formatted.
	 * @return a formatted log record
	 */
	@Override
	public String format(LogRecord record) {
		if (record.getSourceClassName().contains("java.awt") || record.getSourceClassName().contains("java.awt.Component")
				|| record.getSourceClassName().contains("javax.swing.") || record.getSourceClassName().contains("sun.awt."))
			return "";
		StringBuilder sb = new StringBuilder();

		// Minimize memory allocations here.
		dat.setTime(record.getMillis());
		args[0] = dat;
		StringBuffer buff = new StringBuffer();
		formatter.format(args, buff, null);
		sb.append(buff);
		sb.append(" ");

		String message = formatMessage(record);
		String level= record.getLevel().getLocalizedName();
        
        // Fixed English labels regardless of locale: FINE reads VERBOSE; FINER, FINEST and all
        // other levels read TRACE.
        if (record.getLevel()==Level.SEVERE)
            level = "SEVERE";
        else if (record.getLevel()==Level.WARNING)
            level = "WARNING";
        else if (record.getLevel()==Level.INFO)
            level = "INFO";
        else if (record.getLevel()==Level.FINE)
            level = "VERBOSE";
        else if (record.getLevel()==Level.FINER)
            level= "TRACE";
        else if (record.getLevel()==Level.FINEST)
            level= "TRACE";
        else
            level= "TRACE";
			
		// Left-justified to 10 chars, so "(INFO)" gets four trailing spaces and "(VERBOSE)" gets
		// one.
		sb.append(String.format("%-10s", "("+level+")"));
		
		sb.append(message);		

		sb.append(lineSeparator);

		// The stack trace follows the message line; if rendering it fails, the error goes to
		// stderr and the record is still returned.
		if (record.getThrown() != null) {
			try {
				try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw)) {
					record.getThrown().printStackTrace(pw);
					sb.append(sw.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Single slot holding the Date that the MessageFormat reads.
	 */
	private Object args[] = new Object[1];

	/**
	 * Format the given message to local format. This is the equivalent to
	 * {@link Formatter#formatMessage(LogRecord)}.
	 * 
	 * @param record
	 *            the log record containing the raw message
	 * @return the localized and formatted message
	 */
	@Override
	public synchronized String formatMessage(LogRecord record) {
		// Delegates to Formatter for localization and parameter substitution, one caller at a
		// time.
		return super.formatMessage(record);
	}
}
