/*
 * Supplies the PluginStarter base with one plugin's id, name, folders and launch command. The
 * command runs the plugin jar on the stored Java executable and passes the inherited settingsXml
 * path and the agent data directory. The installation folder follows getPluginName(), and session
 * folders come from SessionFilesManager.
 */
package com.valdetro.plugin;

import com.valdetro.Update.SessionFilesManager;
import com.valdetro.util.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class PeopleSoftStarter extends PluginStarter {
	private String javaPath = null;
	private int javaVersion = -1;
	
	public PeopleSoftStarter(String javaPath, int javaVersion)
	{
		this.javaPath = javaPath;
		this.javaVersion = javaVersion;
	}
	
	@Override
	public UUID getPluginId() 
	{
		return PluginInvocation.PLUGIN_ID_PEOPLE_SOFT;
	}
	
	@Override
	public String getPluginName() {
		return "PeopleSoft" ;
	}

	@Override
	public String[] getProcessStartArgs() throws IOException {
		
		File peopleSoft = new File(getPluginInstallationDirectory(), File.separator + "PeopleSoft-0.1.jar");
		
		// Exactly 9 inserts the java.se.ee module option and gives seven arguments. Every other
		// value, including -1, gives five.
		if (javaVersion == 9)
			return new String[]{ 
					   javaPath,
					   "--add-modules",
					   "java.se.ee",
					   "-jar",
					   peopleSoft.getAbsolutePath(),
					   settingsXml.getAbsolutePath(),
					   Configuration.getAgentDataDir().getAbsolutePath()
		             } ;

		else
			return new String[]{ 
					   javaPath,
					   "-jar",
					   peopleSoft.getAbsolutePath(),
					   settingsXml.getAbsolutePath(),
					   Configuration.getAgentDataDir().getAbsolutePath()
		             } ;  

	}

	@Override
	public File getPluginInstallationDirectory() throws IOException {
		// Derived from getPluginName(), so renaming the plugin changes where the jar is expected.
		return new File (Configuration.getAgentDataDir(), getPluginName());
	}

	@Override
	public File getPluginSessionDirectory(UUID sessionID) throws IOException {
		// A fresh SessionFilesManager is created on every call from the session id and javaPath.
		return new SessionFilesManager(sessionID, javaPath).getPluginSessionDirectory(getPluginId());
	}

}
