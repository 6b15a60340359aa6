/*
 * Supplies the launch details for the MS Dynamics plugin. getProcessStartArgs builds a java -jar
 * command for MSDynamics-0.1.jar from the constructor's Java path and version, followed by the
 * settings file path and the agent data directory. Installation lives in the MS Dynamics folder
 * under the agent data directory, and session folders are looked up through SessionFilesManager.
 */
package com.valdetro.plugin;

import com.valdetro.Update.SessionFilesManager;
import com.valdetro.util.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class MSDynamicsStarter extends PluginStarter
{
	private String javaPath = null;
	private int javaVersion = -1;
	
	public MSDynamicsStarter(String javaPath, int javaVersion)
	{
		this.javaPath = javaPath;
		this.javaVersion = javaVersion;
	}
	
	@Override
	public UUID getPluginId() {
		return PluginInvocation.PLUGIN_ID_MSDYNAMICS;
	}

	@Override
	public String[] getProcessStartArgs() throws IOException {
		
    	File msDynamics = new File(getPluginInstallationDirectory(), File.separator + "MSDynamics-0.1.jar");
        
        // The --add-modules java.se.ee pair is inserted only when javaVersion equals 9. It comes
        // ahead of -jar so that the JVM reads it as its own option, not as an argument to the jar.
        if (javaVersion == 9)
        {
        	// For Java 9
	        return new String[] {
	        		javaPath,
	        		"--add-modules",
	        		"java.se.ee",
	        		"-jar",
	        		msDynamics.getAbsolutePath(),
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
	        		msDynamics.getAbsolutePath(),
	        		settingsXml.getAbsolutePath(),
	        		Configuration.getAgentDataDir().getAbsolutePath()
	        		};
        }
        
	}

	@Override
	public File getPluginInstallationDirectory() throws IOException {
        return new File(Configuration.getAgentDataDir(), "MS Dynamics");
	}

	@Override
	public String getPluginName() {
		return "MS Dynamics";
	}

	@Override
	public File getPluginSessionDirectory(UUID sessionID) throws IOException 
	{
		return new SessionFilesManager(sessionID, javaPath).getPluginSessionDirectory(getPluginId());
	}

}
