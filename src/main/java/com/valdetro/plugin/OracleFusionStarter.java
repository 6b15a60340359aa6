/*
 * Supplies the PluginStarter base with one plugin's id, name, folders and launch command. The
 * command runs the plugin jar on the stored Java executable and passes the inherited settingsXml
 * path and the agent data directory. Per-session folders are resolved through SessionFilesManager
 * by plugin id.
 */
package com.valdetro.plugin;

import com.valdetro.Update.SessionFilesManager;
import com.valdetro.util.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class OracleFusionStarter extends PluginStarter{
	private String javaPath = null;
	private int javaVersion = -1;
	
	public OracleFusionStarter(String javaPath, int javaVersion)
	{
		this.javaPath = javaPath;
		this.javaVersion = javaVersion;
	}

	@Override
	public UUID getPluginId() 
	{
		return PluginInvocation.PLUGIN_ID_ORACLE_FUSION;
	}
	
	@Override
	public String getPluginName() {
		return "OracleFusion" ;
	}
	
	@Override
	public String[] getProcessStartArgs() throws IOException {
		
		File oracleFusion = new File(getPluginInstallationDirectory(), File.separator + "OracleFusion-0.1.jar");
		
		// Only exactly 9 adds "--add-modules java.se.ee" and gets seven arguments. Versions such
		// as 8 or 11, and the -1 default, get five.
		if (javaVersion == 9)
			return new String[]{ 
					   javaPath,
					   "--add-modules",
					   "java.se.ee",
					   "-jar",
					   oracleFusion.getAbsolutePath(),
					   settingsXml.getAbsolutePath(),
					   Configuration.getAgentDataDir().getAbsolutePath()
		             } ;

		else
			return new String[]{ 
					   javaPath,
					   "-jar",
					   oracleFusion.getAbsolutePath(),
					   settingsXml.getAbsolutePath(),
					   Configuration.getAgentDataDir().getAbsolutePath()
		             } ;  

	}

	@Override
	public File getPluginInstallationDirectory() throws IOException {
		// A literal equal to getPluginName()'s value, kept as a separate string.
		return new File (Configuration.getAgentDataDir(), "OracleFusion");
	}

	@Override
	public File getPluginSessionDirectory(UUID sessionID) throws IOException 
	{
		// Each call builds a new SessionFilesManager from the session id and javaPath.
		return new SessionFilesManager(sessionID, javaPath).getPluginSessionDirectory(getPluginId());
	}
}
