package com.valdetro.Logging;

import com.valdetro.IUserInterface;
import com.valdetro.util.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

/**
 * Joins the logging pieces: System.out lines become records (SystemOutToLogger), and every record
 * reaches the user interface's log view, the real console and a log file in the local folder.
 */
public class LogConfiguration {

	private static final Logger logger = Logger.getLogger("OpkeyTeleportingTunnel");

	static {
		logger.setUseParentHandlers(false);
	}

	public static Logger getLogger() {
		return logger;
	}

	public static void configure(IUserInterface userInterface) throws IOException {
		// The console handler keeps the real stdout, so no record loops back into System.out.
		StreamHandler console = new StreamHandler(System.out, new SimpleLogFormatter()) {
			@Override
			public synchronized void publish(LogRecord record) {
				super.publish(record);
				flush();
			}
		};
		Handler view = new Handler() {
			@Override
			public void publish(LogRecord record) {
				userInterface.writeLog(getFormatter().format(record));
			}

			@Override
			public void flush() { }

			@Override
			public void close() { }
		};
		view.setFormatter(new SimpleLogFormatter());
		FileHandler file = new FileHandler(Configuration.getInstallationLocalDirectory().getAbsolutePath()
				+ File.separator + "OpkeyTeleportingTunnel.log", true);
		file.setFormatter(new LogFormatter());

		logger.addHandler(console);
		logger.addHandler(view);
		logger.addHandler(file);
		System.setOut(new PrintStream(new SystemOutToLogger(), true));
	}
}
