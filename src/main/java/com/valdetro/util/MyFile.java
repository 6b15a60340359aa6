package com.valdetro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MyFile {

	/**
	 * Creates the folder and its parents when missing, and returns it.
	 */
	public static File CreateDirectory(String path) {
		File dir = new File(path);
		dir.mkdirs();
		return dir;
	}

	/**
	 * Copies the stream into the file, replacing it, and closes the stream.
	 */
	public static void copyFileUsingFileStreams(InputStream input, File destination) throws IOException {
		try (InputStream in = input; OutputStream out = new FileOutputStream(destination)) {
			in.transferTo(out);
		}
	}

	public static void copyFile(File source, File destination) throws IOException {
		copyFileUsingFileStreams(new FileInputStream(source), destination);
	}
}
