/*
 * Console entry point that prints the first dot-separated part of the default Chrome version read
 * through ReadRegistry.
 */
package com.valdetro;

import com.valdetro.Registry.ReadRegistry;

public class Test {

	public static void main(String[] args) throws Exception {
		// The split takes the major part, so "12.3.4" prints "12".
		String version = ReadRegistry.getDefaultGoogleChromeVersion().split("\\.")[0];
		System.out.println(version);

	}

}
