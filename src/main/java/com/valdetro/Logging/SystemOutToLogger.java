package com.valdetro.Logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * OutputStream that turns each LF-terminated run of bytes into one INFO log record, decoded with the
 * default charset that System.out's PrintStream encodes with, and without a CR before the LF.
 */
public class SystemOutToLogger extends OutputStream {

	static Logger logger = LogConfiguration.getLogger();
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	private char lineSeparatorEnd = '\n';

	@Override
	public void write(int value) throws IOException {
		// Text without a trailing LF stays in the buffer until an LF arrives.
		char ch = (char) value;
		if (ch == lineSeparatorEnd) {

			String msg = buffer.toString();
			logger.info(msg.endsWith("\r") ? msg.substring(0, msg.length() - 1) : msg);

			buffer.reset();

		} else {
			buffer.write(value);

		}

	}

}
