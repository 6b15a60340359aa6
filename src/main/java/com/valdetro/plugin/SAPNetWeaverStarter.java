/*
 * Launches the SAPNetWeaver plugin jar, passing the generated settings file and the agent data
 * folder, from the SAPNetWeaver folder under the agent data folder.
 */
package com.valdetro.plugin;

import com.valdetro.Update.SessionFilesManager;
import com.valdetro.util.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class SAPNetWeaverStarter extends PluginStarter {

	/**
	 * Java executable and major version for the command line; null and -1 when the starter is
	 * built only for name or folder lookups.
	 */
	private String javaPath = null;
	private int javaVersion = -1;

	public SAPNetWeaverStarter(String javaPath, int javaVersion) {
		this.javaPath = javaPath;
		this.javaVersion = javaVersion;
	}

	public UUID getPluginId() {
		return PluginInvocation.PLUGIN_ID_SAPNetWeaver;
	}

	public String getPluginName() {
		return "SAPNetWeaver";
	}

	public String[] getProcessStartArgs() throws IOException {
		// The leading separator in the child name still resolves under the install folder, giving
		// <agent data>/SAPNetWeaver/SAPNetWeaver.jar.
		File netWeaver = new File(this.getPluginInstallationDirectory(), File.separator + "SAPNetWeaver.jar");
		// Only version 9 adds --add-modules java.se.ee for the Java EE modules; all other values
		// use the shorter command, and both read the settings path that start stored.
		if (javaVersion == 9) {
			return new String[] { javaPath, "--add-modules", "java.se.ee", "-jar", netWeaver.getAbsolutePath(),
					settingsXml.getAbsolutePath(), Configuration.getAgentDataDir().getAbsolutePath() };
		} else {
			return new String[] { javaPath, "-jar", netWeaver.getAbsolutePath(), settingsXml.getAbsolutePath(),
					Configuration.getAgentDataDir().getAbsolutePath() };
		}
	}

	public File getPluginInstallationDirectory() throws IOException {
		return new File(Configuration.getAgentDataDir(), this.getPluginName());
	}

	public File getPluginSessionDirectory(UUID sessionID) throws IOException {
		// The per-session working folder is resolved through SessionFilesManager from the session
		// id and this plugin's id.
		return new SessionFilesManager(sessionID, javaPath).getPluginSessionDirectory(this.getPluginId());
	}

}
