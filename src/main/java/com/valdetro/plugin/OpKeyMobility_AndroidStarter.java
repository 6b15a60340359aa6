/*
 * Supplies the PluginStarter base with one plugin's id, name, folders and launch command. The
 * command runs the plugin jar on the stored Java executable and passes the inherited settingsXml
 * path and the agent data directory. The installation folder is derived from the plugin name, and
 * session folders come from SessionFilesManager.
 */
package com.valdetro.plugin;

import com.valdetro.Update.SessionFilesManager;
import com.valdetro.util.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class OpKeyMobility_AndroidStarter extends PluginStarter
{
	private String javaPath = null;
	private int javaVersion = -1;
	
	public OpKeyMobility_AndroidStarter(String javaPath, int javaVersion)
	{
		this.javaPath = javaPath;
		this.javaVersion = javaVersion;
	}
	
	@Override
	public UUID getPluginId() 
	{
		return PluginInvocation.PLUGIN_ID_OPKEY_MOBILITY_Android;
	}

	@Override
	public String getPluginName() {
		return "OpKeyMobility-Android" ;
	}

	@Override
	public String[] getProcessStartArgs() throws IOException {
		
		File opKeyMobility = new File(getPluginInstallationDirectory(), File.separator + "OpKeyMobility-Android.jar");
		
		// Only version 9 inserts the java.se.ee module option, giving seven elements. All other
		// versions give five.
		if (javaVersion == 9)
			return new String[]{ 
					   javaPath,
					   "--add-modules",
					   "java.se.ee",
					   "-jar",
					   opKeyMobility.getAbsolutePath(),
					   settingsXml.getAbsolutePath(),
					   Configuration.getAgentDataDir().getAbsolutePath()
		             } ;

		else
			return new String[]{ 
					   javaPath,
					   "-jar",
					   opKeyMobility.getAbsolutePath(),
					   settingsXml.getAbsolutePath(),
					   Configuration.getAgentDataDir().getAbsolutePath()
		             } ;  

	}

	@Override
	public File getPluginInstallationDirectory() throws IOException {
		// Uses getPluginName(), so the name string also fixes where the jar must be installed.
		return new File (Configuration.getAgentDataDir(), getPluginName());
	}

	@Override
	public File getPluginSessionDirectory(UUID sessionID) throws IOException 
	{
		// A new SessionFilesManager is made per call from the session id and javaPath.
		return new SessionFilesManager(sessionID, javaPath).getPluginSessionDirectory(getPluginId());
	}
}
