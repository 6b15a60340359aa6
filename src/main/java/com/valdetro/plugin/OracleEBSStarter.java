/*
 * Supplies the PluginStarter base with one plugin's id, name, folders and launch command. Session
 * folders are still resolved through SessionFilesManager with javaPath, even though the command
 * itself does not start Java.
 */
package com.valdetro.plugin;

import com.valdetro.Update.SessionFilesManager;
import com.valdetro.util.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class OracleEBSStarter extends PluginStarter
{
	private String javaPath = null;
	private int javaVersion = -1;
	
	public OracleEBSStarter(String javaPath, int javaVersion)
	{
		this.javaPath = javaPath;
		this.javaVersion = javaVersion;
	}
	
	@Override
	public UUID getPluginId() {
		return PluginInvocation.PLUGIN_ID_ORACLE_EBS;
	}

	@Override
	public String getPluginName() {
		return "OpKey OracleEBS" ;
	}

	@Override
	public String[] getProcessStartArgs() throws IOException {
		
		// The command starts this native launcher from the installation folder, not the Java
		// runtime. The jar is passed by bare file name, and the last argument spells out the
		// installation folder path as a string.
		File oracleEBSLauncher = new File(getPluginInstallationDirectory(), File.separator + "OpKeyOracleEBSLauncher.exe");
		
			return new String[]{ 
					   oracleEBSLauncher.getAbsolutePath(),
					   "OpKeyOracleEBS-0.1.jar",
					   settingsXml.getAbsolutePath(),
					   Configuration.getAgentDataDir().getAbsolutePath() + File.separator + "OpKey OracleEBS"
		             } ;	 


	}

	@Override
	public File getPluginInstallationDirectory() throws IOException {
		// This literal must match the folder name used in the launcher's last argument; change
		// both together.
		return new File (Configuration.getAgentDataDir(), "OpKey OracleEBS");
	}

	@Override
	public File getPluginSessionDirectory(UUID sessionID) throws IOException 
	{
		return new SessionFilesManager(sessionID, javaPath).getPluginSessionDirectory(getPluginId());
	}
}
