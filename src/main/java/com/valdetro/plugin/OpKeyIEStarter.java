/*
 * Supplies the PluginStarter base with one plugin's id, name, folders and launch command. The
 * command runs the plugin jar with the stored Java executable and passes the inherited settingsXml
 * path and the agent data directory. Per-session folders are obtained from SessionFilesManager by
 * plugin id.
 */
package com.valdetro.plugin;

import com.valdetro.Update.SessionFilesManager;
import com.valdetro.util.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class OpKeyIEStarter extends PluginStarter
{
	private String javaPath = null;
	private int javaVersion = -1;
	
	public OpKeyIEStarter(String javaPath, int javaVersion)
	{
		this.javaPath = javaPath;
		this.javaVersion = javaVersion;
	}
	
	@Override
	public UUID getPluginId() {
		return PluginInvocation.PLUGIN_ID_OpKey_IE_Plugin;
	}

	@Override
	public String getPluginName() {
		return "OpKey-IE-Plugin";
	}

	@Override
	public String[] getProcessStartArgs() throws IOException {
		
    	// The leading separator is joined into the installation folder, so the jar is looked for
    	// directly inside it.
    	File opkeyIE = new File(getPluginInstallationDirectory(), File.separator + "OpKey-IE-Plugin-0.1.jar");
        
        // Exactly 9 gives seven arguments, because it adds "--add-modules java.se.ee". Every other
        // value, including -1, gives five.
        if (javaVersion == 9)
        {
        	// For Java 9
	        return new String[] {
	        		javaPath,
	        		"--add-modules",
	        		"java.se.ee",
	        		"-jar",
	        		opkeyIE.getAbsolutePath(),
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
	        		opkeyIE.getAbsolutePath(),
	        		settingsXml.getAbsolutePath(),
	        		Configuration.getAgentDataDir().getAbsolutePath()
	        		};
        }
	}

	@Override
	public File getPluginInstallationDirectory() throws IOException {
        // This literal folder name is the same text as getPluginName() but is not derived from it.
        return new File(Configuration.getAgentDataDir(), "OpKey-IE-Plugin");
	}

	@Override
	public File getPluginSessionDirectory(UUID sessionID) throws IOException 
	{
		// Each call builds a fresh SessionFilesManager from the session id and javaPath.
		return new SessionFilesManager(sessionID, javaPath).getPluginSessionDirectory(getPluginId());
	}

}
