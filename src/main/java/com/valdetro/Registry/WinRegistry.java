package com.valdetro.Registry;

/**
 * Reads a registry value with reg query, in the 64-bit or 32-bit view.
 */
public class WinRegistry {

	public static final int HKEY_CURRENT_USER = -2147483647;
	public static final int HKEY_LOCAL_MACHINE = -2147483646;
	public static final int KEY_WOW64_64KEY = 256;
	public static final int KEY_WOW64_32KEY = 512;

	/**
	 * Returns null when the value is absent or cannot be read.
	 */
	public static String readString(int hive, String key, String valueName, int view) {
		String hiveName = hive == HKEY_CURRENT_USER ? "HKEY_CURRENT_USER" : "HKEY_LOCAL_MACHINE";
		String viewSwitch = view == KEY_WOW64_64KEY ? "/reg:64" : "/reg:32";
		return ReadRegistry.readRegistry(hiveName + "\\" + key, valueName + " " + viewSwitch);
	}
}
