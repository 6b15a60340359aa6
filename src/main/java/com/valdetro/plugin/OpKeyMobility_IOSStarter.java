/*
 * Supplies the PluginStarter base with one plugin's id, name, folders and launch command. The
 * command starts the plugin jar with the stored Java executable and passes the inherited
 * settingsXml path and the agent data directory. The installation folder follows getPluginName(),
 * and session folders are resolved through SessionFilesManager.
 */
package com.valdetro.plugin;

import com.valdetro.Update.SessionFilesManager;
import com.valdetro.util.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class OpKeyMobility_IOSStarter extends PluginStarter
{
	private String javaPath = null;
	private int javaVersion = -1;
	
	public OpKeyMobility_IOSStarter(String javaPath, int javaVersion)
	{
		this.javaPath = javaPath;
		this.javaVersion = javaVersion;
	}

	@Override
	public UUID getPluginId() 
	{
		return PluginInvocation.PLUGIN_ID_OPKEY_MOBILITY_IOS;
	}

	@Override
	public String getPluginName() {
		return "OpKeyMobility-iOS" ;
	}

	@Override
	public String[] getProcessStartArgs() throws IOException {
		
		File opKeyMobilityIOS = new File(getPluginInstallationDirectory(), File.separator + "OpKeyMobility-iOS.jar");
		
		// A version of exactly 9 adds "--add-modules java.se.ee" and yields seven elements. Other
		// values, including -1, yield five.
		if (javaVersion == 9)
			return new String[]{ 
					   javaPath,
					   "--add-modules",
					   "java.se.ee",
					   "-jar",
					   opKeyMobilityIOS.getAbsolutePath(),
					   settingsXml.getAbsolutePath(),
					   Configuration.getAgentDataDir().getAbsolutePath()
		             } ;

		else
			return new String[]{ 
					   javaPath,
					   "-jar",
					   opKeyMobilityIOS.getAbsolutePath(),
					   settingsXml.getAbsolutePath(),
					   Configuration.getAgentDataDir().getAbsolutePath()
		             } ;  

	}

	@Override
	public File getPluginInstallationDirectory() throws IOException {
		// Tied to getPluginName(), so changing that string relocates the jar lookup.
		return new File (Configuration.getAgentDataDir(), getPluginName());
	}

	@Override
	public File getPluginSessionDirectory(UUID sessionID) throws IOException 
	{
		// Each call creates a fresh SessionFilesManager from the session id and javaPath.
		return new SessionFilesManager(sessionID, javaPath).getPluginSessionDirectory(getPluginId());
	}
}
