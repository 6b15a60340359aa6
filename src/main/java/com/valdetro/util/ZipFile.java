/*
 * Streams a zip archive's entries one by one into a destination folder, keeping each entry's
 * relative path.
 */
package com.valdetro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipFile {

	/**
	 * Extracts every entry of the zip under destDir, keeping the entries' folders.
	 */
	public static void ExtractToDirectory(String zipPath, String destDir) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File target = new File(destDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// A file entry can come before its folder's own entry, so parents are made
					// here; Files.copy then reads the stream only to the current entry's end.
					target.getParentFile().mkdirs();
					Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
