/*
 * Tells the PluginStarter base how to launch one plugin as a separate Java process. It supplies
 * the plugin's id, name, command line, installation folder and per-session folder. The command
 * runs the plugin jar and passes it the inherited settingsXml path and the agent data directory.
 */
package com.valdetro.plugin;

import com.valdetro.Update.SessionFilesManager;
import com.valdetro.util.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class AppiumStarter extends PluginStarter {

	private String javaPath = null;
	private int javaVersion = -1;
	
	public AppiumStarter(String javaPath, int javaVersion)
	{
		this.javaPath = javaPath;
		this.javaVersion = javaVersion;
	}
	
	@Override
	public UUID getPluginId() 
	{
		return PluginInvocation.PLUGIN_ID_APPIUM;
	}

	@Override
	public String getPluginName() {
		return "Appium" ;
	}

	@Override
	public String[] getProcessStartArgs() throws IOException {
		
		File appium = new File(getPluginInstallationDirectory(), File.separator + "appiumplugin-2.0.0.jar");
		
		// Only a version of exactly 9 adds "--add-modules java.se.ee" and gets seven arguments.
		// Any other value, including the -1 default, gets five.
		if (javaVersion == 9)
			return new String[]{ 
					   javaPath,
					   "--add-modules",
					   "java.se.ee",
					   "-jar",
					   appium.getAbsolutePath(),
					   settingsXml.getAbsolutePath(),
					   Configuration.getAgentDataDir().getAbsolutePath()
		             } ;

		else
			return new String[]{ 
					   javaPath,
					   "-jar",
					   appium.getAbsolutePath(),
					   settingsXml.getAbsolutePath(),
					   Configuration.getAgentDataDir().getAbsolutePath()
		             } ;  

	}

	@Override
	public File getPluginInstallationDirectory() throws IOException {
		// Built from getPluginName(), so renaming the plugin also moves the folder where the jar
		// is looked for.
		return new File (Configuration.getAgentDataDir(), getPluginName());
	}
	
	@Override
	public File getPluginSessionDirectory(UUID sessionID) throws IOException {
		// Each call builds a new SessionFilesManager from the session id and javaPath and asks it
		// for the folder keyed by this plugin's id.
		return new SessionFilesManager(sessionID, javaPath).getPluginSessionDirectory(getPluginId());
	}
}
