package com.valdetro.Registry;

/**
 * Reads a registry value with reg query, in the 64-bit (256) or 32-bit (512) view.
 */
public class WinRegistry {

	public static final int HKEY_CURRENT_USER = -2147483647;
	public static final int KEY_WOW64_64KEY = 256;

	/**
	 * Returns null when the value is absent or cannot be read.
	 */
	public static String readString(int hive, String key, String valueName, int view) {
		String hiveName = hive == HKEY_CURRENT_USER ? "HKEY_CURRENT_USER" : "HKEY_LOCAL_MACHINE";
		String viewSwitch = view == KEY_WOW64_64KEY ? "/reg:64" : "/reg:32";
		return ReadRegistry.readRegistry(hiveName + "\\" + key, valueName + " " + viewSwitch);
	}
}
