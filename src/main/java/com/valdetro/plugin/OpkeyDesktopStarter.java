/*
 * Supplies the PluginStarter base with one plugin's id, name, folders and launch command. The
 * command runs the plugin jar on the stored Java executable and passes the inherited settingsXml
 * path and the agent data directory. Session folders are looked up through SessionFilesManager by
 * plugin id.
 */
package com.valdetro.plugin;

import com.valdetro.Update.SessionFilesManager;
import com.valdetro.util.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class OpkeyDesktopStarter extends PluginStarter {

	private String javaPath = null;
	private int javaVersion = -1;

	public OpkeyDesktopStarter(String javaPath, int javaVersion)
	{
		this.javaPath = javaPath;
		this.javaVersion = javaVersion;
	}

	@Override
	public UUID getPluginId()
	{
		return PluginInvocation.PLUGIN_ID_OPKEY_DESKTOP;
	}

	@Override
	public String getPluginName() {
		return "OpKeyDesktop" ;
	}

	@Override
	public String[] getProcessStartArgs() throws IOException {

		File opkeyDesktop = new File(getPluginInstallationDirectory(), File.separator + "OpKeyDesktop.jar");

		// Exactly 9 gives seven arguments with the module flag. Any other version gives five.
		if (javaVersion == 9)
			return new String[]{
					javaPath,
					"--add-modules",
					"java.se.ee",
					"-jar",
					opkeyDesktop.getAbsolutePath(),
					settingsXml.getAbsolutePath(),
					Configuration.getAgentDataDir().getAbsolutePath()
			} ;
		else
			return new String[]{
					javaPath,
					"-jar",
					opkeyDesktop.getAbsolutePath(),
					settingsXml.getAbsolutePath(),
					Configuration.getAgentDataDir().getAbsolutePath()
			} ;
	}

	@Override
	public File getPluginInstallationDirectory() throws IOException {
		// The parent is passed as an absolute path string, so the folder is absolute. Its name is
		// a literal equal to getPluginName().
		return new File (Configuration.getAgentDataDir().getAbsolutePath(), "OpKeyDesktop");
	}

	@Override
	public File getPluginSessionDirectory(UUID sessionID) throws IOException
	{
		// Creates a SessionFilesManager per call from the session id and javaPath.
		return new SessionFilesManager(sessionID, javaPath).getPluginSessionDirectory(getPluginId());
	}
}
