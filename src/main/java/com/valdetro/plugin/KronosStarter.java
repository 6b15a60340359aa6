/*
 * Describes how to launch the Kronos plugin as a separate Java process. The constructor stores the
 * Java executable and its version, and getProcessStartArgs uses them to build the command line.
 * The jar, the install folder and the command's last argument are all based on
 * Configuration.getAgentDataDir(), and session folders come from SessionFilesManager.
 */
package com.valdetro.plugin;

import com.valdetro.Update.SessionFilesManager;
import com.valdetro.util.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class KronosStarter extends PluginStarter
{
	private String javaPath = null;
	private int javaVersion = -1;
	
	public KronosStarter(String javaPath, int javaVersion)
	{
		this.javaPath = javaPath;
		this.javaVersion = javaVersion;
	}
	
	@Override
	public UUID getPluginId() {
		return PluginInvocation.PLUGIN_ID_KRONOS;
	}

	@Override
	public String[] getProcessStartArgs() throws IOException {
		
    	File kronos = new File(getPluginInstallationDirectory(), File.separator + "Kronos-0.1.jar");
        
        // Only an exact value of 9 adds the module flag. The default -1, or any other version,
        // takes the plain command.
        if (javaVersion == 9)
        {
        	// For Java 9
	        return new String[] {
	        		javaPath,
	        		"--add-modules",
	        		"java.se.ee",
	        		"-jar",
	        		kronos.getAbsolutePath(),
	        		settingsXml.getAbsolutePath(),
	        		Configuration.getAgentDataDir().getAbsolutePath()
	        		};
        }
        else
        {
        	// For other Java versions
    		return new String[] {
	        		javaPath,
	        		"-jar",
	        		kronos.getAbsolutePath(),
	        		settingsXml.getAbsolutePath(),
	        		Configuration.getAgentDataDir().getAbsolutePath()
	        		};
        }
        
	}

	@Override
	public File getPluginInstallationDirectory() throws IOException {
        return new File(Configuration.getAgentDataDir(), "Kronos");
	}

	@Override
	public String getPluginName() {
		return "Kronos";
	}

	@Override
	public File getPluginSessionDirectory(UUID sessionID) throws IOException 
	{
		// Each call builds a new SessionFilesManager from the session id and javaPath, and
		// resolves the folder by this plugin's id.
		return new SessionFilesManager(sessionID, javaPath).getPluginSessionDirectory(getPluginId());
	}

}
