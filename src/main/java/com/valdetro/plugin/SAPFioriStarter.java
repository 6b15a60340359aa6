/*
 * Starts the SAP Fiori plugin as a java -jar process using a Java executable and major version
 * given at construction. It installs under the agent data directory in a folder named after the
 * plugin. The jar receives the written settings file and the agent data directory as arguments.
 */
package com.valdetro.plugin;

import com.valdetro.Update.SessionFilesManager;
import com.valdetro.util.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class SAPFioriStarter extends PluginStarter {
	private String javaPath = null;
	private int javaVersion = -1;
	
	public SAPFioriStarter(String javaPath, int javaVersion)
	{
		this.javaPath = javaPath;
		this.javaVersion = javaVersion;
	}

	public UUID getPluginId() {
		return PluginInvocation.PLUGIN_ID_SAP_Fiori_Plugin;
	}

	public String getPluginName() {
		return "SAP Fiori";
	}

	public String[] getProcessStartArgs() throws IOException {
		File sapFiori = new File(this.getPluginInstallationDirectory(), File.separator + "SAPFiori-0.1.jar");
		// Version 9 alone gets the extra --add-modules java.se.ee flag; every other value,
		// including -1, uses the plain command.
		if (javaVersion == 9) {
			return new String[] { javaPath, "--add-modules", "java.se.ee", "-jar", sapFiori.getAbsolutePath(),
					settingsXml.getAbsolutePath(), Configuration.getAgentDataDir().getAbsolutePath() };
		} else {
			return new String[] { javaPath, "-jar", sapFiori.getAbsolutePath(), settingsXml.getAbsolutePath(),
					Configuration.getAgentDataDir().getAbsolutePath() };
		}
	}

	public File getPluginInstallationDirectory() throws IOException {
		return new File(Configuration.getAgentDataDir(), this.getPluginName());
	}

	public File getPluginSessionDirectory(UUID sessionID) throws IOException {
		// Uses SessionFilesManager, given the session id and Java path, to resolve the directory
		// keyed by this plugin's id.
		return new SessionFilesManager(sessionID, javaPath).getPluginSessionDirectory(this.getPluginId());
	}

}
