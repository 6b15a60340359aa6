/*
 * Launches the Salesforce plugin jar with the settings file and agent data folder as arguments,
 * from the Salesforce folder under the agent data folder.
 */
package com.valdetro.plugin;

import com.valdetro.Update.SessionFilesManager;
import com.valdetro.util.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class SalesForceStarter extends PluginStarter {

	/**
	 * Java executable and major version used to build the command; null and -1 when the starter is
	 * built only for lookups.
	 */
	private String javaPath = null;
	private int javaVersion = -1;
	
	public SalesForceStarter(String javaPath, int javaVersion)
	{
		this.javaPath = javaPath;
		this.javaVersion = javaVersion;
	}
	
	public UUID getPluginId() {
		return PluginInvocation.PLUGIN_ID_SALESFORCE;
	}

	public String getPluginName() {
		return "Salesforce";
	}

	public String[] getProcessStartArgs() throws IOException {
		// The child name with a leading separator resolves inside the install folder: <agent
		// data>/Salesforce/Salesforceplugin-0.1.jar.
		File salesForce = new File(this.getPluginInstallationDirectory(), File.separator + "Salesforceplugin-0.1.jar");
		// On Java 9, --add-modules java.se.ee makes the Java EE modules available; other versions
		// get just -jar. start must have set settingsXml before this runs.
		if(javaVersion == 9) {
		return new String[] { javaPath,
				"--add-modules", "java.se.ee", "-jar",salesForce.getAbsolutePath(), 
				settingsXml.getAbsolutePath(),
				Configuration.getAgentDataDir().getAbsolutePath()};
		} else {
			return new String[] { this.javaPath,
						"-jar", salesForce.getAbsolutePath(), 
						settingsXml.getAbsolutePath(),
						Configuration.getAgentDataDir().getAbsolutePath()};
					
		}
	}

	public File getPluginInstallationDirectory() throws IOException {
		// The folder name is written out here rather than taken from getPluginName; both read
		// Salesforce, and getRequiredPluginNames builds Salesforce.zip from the name, so change
		// them together.
		return new File(Configuration.getAgentDataDir(),"Salesforce");
	}

	public File getPluginSessionDirectory(UUID sessionID) throws IOException {
		// The session folder comes from SessionFilesManager, keyed by the session id and this
		// plugin's id.
		return new SessionFilesManager(sessionID, javaPath).getPluginSessionDirectory(this.getPluginId());
	}

}
