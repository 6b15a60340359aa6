package com.valdetro.Logging;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * OutputStream that turns each LF-terminated run of bytes into one INFO log record.
 */
public class SystemOutToLogger extends OutputStream {

	static Logger logger = LogConfiguration.getLogger();
	private StringBuffer buffer = new StringBuffer();

	private char lineSeparatorEnd = '\n';

	@Override
	public void write(int value) throws IOException {
		// Each byte becomes one char; text without a trailing LF stays in the buffer until an LF
		// arrives.
		char ch = (char) value;
		if (ch == lineSeparatorEnd) {

			String msg = buffer.toString();
			logger.info(msg);

			buffer.setLength(0);

		} else {
			buffer.append(ch);

		}

	}

}
