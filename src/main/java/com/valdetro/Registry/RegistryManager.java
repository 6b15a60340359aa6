/*
 * Registers and checks a URL protocol handler under the current user's classes hive, at a path
 * built from currentUserRegistryHive, key and subKey. createSSHClientRegistrySettings writes two
 * entries through addKey, and isSSHClientRegistryExists reads the command entry back through
 * ReadRegistry.
 */
package com.valdetro.Registry;

import com.valdetro.Exceptions.UnableToAddInRegistryException;
import com.valdetro.util.Configuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

public class RegistryManager {
	private final String currentUserRegistryHive = "HKEY_CURRENT_USER\\SOFTWARE\\Classes\\";
	private final String key = "OpKeyTeleportingTunnel";
	private final String subKey = "\\Shell\\Open\\Command";

	public void createSSHClientRegistrySettings()
			throws IOException, InterruptedException, UnableToAddInRegistryException {
		// Marks the key as a URL protocol with an empty "URL Protocol" string, and /f overwrites
		// without prompting.
		addKey(this.key, "/v \"URL Protocol\" /t REG_SZ /d \"\" /f");
		String value = "\"\"\"\"" + Configuration.getTeleportingTunnelLauncherFile().getAbsolutePath()
				+ "\"\"\" \"\"\"%1\"\"\"\" /f";
		addKey(this.key + this.subKey, " /ve /d " + value);
	}

	/**
	 * Runs reg ADD and waits for it. Failure is decided by any non-blank text on standard error,
	 * not by the exit code.
	 */
	private void addKey(String key, String command) throws IOException, InterruptedException, UnableToAddInRegistryException {
		Process p = Runtime.getRuntime().exec("reg ADD " + this.currentUserRegistryHive + key + " " + command);
		p.waitFor();
		String errorStream =new BufferedReader(new InputStreamReader(p.getErrorStream())).lines().collect(Collectors.joining("\n"));
		if (errorStream != null && errorStream.trim().length()>0) {
			throw new UnableToAddInRegistryException(errorStream);
		}

	}

	public Boolean isSSHClientRegistryExists() {
		String regValue = ReadRegistry
				.readSSHClientRegistry(this.currentUserRegistryHive + this.key + this.subKey);
		return (regValue != null);
	}

	public String getDefaultGoogleChromeVersion() throws Exception {
		return ReadRegistry.getDefaultGoogleChromeVersion();
	}
}
