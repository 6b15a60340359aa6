/*
 * Builds the launch command for the MSDynamics FSO plugin, which runs MSDynamicsAX-0.1.jar in a
 * child Java process started with the stored Java path. Two independent choices shape the command,
 * giving four variants. The headless property is set to false when Utils.isHeadless() is true, and
 * the module flag is added when javaVersion is 9. Paths are based on the agent data directory, and
 * session folders come from SessionFilesManager.
 */
package com.valdetro.plugin;

import com.valdetro.Update.SessionFilesManager;
import com.valdetro.util.Configuration;
import com.valdetro.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class MSDynamicsFSOStarter extends PluginStarter
{
	private String javaPath = null;
	private int javaVersion = -1;
	
	public MSDynamicsFSOStarter(String javaPath, int javaVersion)
	{
		this.javaPath = javaPath;
		this.javaVersion = javaVersion;
	}

	@Override
	public UUID getPluginId() {
		return PluginInvocation.PLUGIN_ID_MSDynamics_FSO;
	}
	
	@Override
	public String getPluginName() {
		return "MSDynamics FSO";
	}

	@Override
	public String[] getProcessStartArgs() throws IOException {

		File msDynamicsAX = new File(getPluginInstallationDirectory(), File.separator + "MSDynamicsAX-0.1.jar");

		// This is evaluated on every call, not fixed at construction.
		Boolean isHeadless = Utils.isHeadless();

		// When the host reports headless, the child gets -Djava.awt.headless=false, so its JVM
		// does not run AWT in headless mode. The arguments from -jar onward are identical in all
		// four branches: jar, settings file, agent data directory.
		if (isHeadless) {
			if (javaVersion == 9) {
				// For Java 9 and Headless
				return new String[] { javaPath, "-Djava.awt.headless=false", "--add-modules", "java.se.ee", "-jar", msDynamicsAX.getAbsolutePath(),
						settingsXml.getAbsolutePath(), Configuration.getAgentDataDir().getAbsolutePath() };
			} else {
				// For other Java versions and Headless
				return new String[] { javaPath, "-Djava.awt.headless=false", "-jar", msDynamicsAX.getAbsolutePath(),
						settingsXml.getAbsolutePath(), Configuration.getAgentDataDir().getAbsolutePath() };
			}
		} else {
			if (javaVersion == 9) {
				// For Java 9 and Headfull
				return new String[] { javaPath, "--add-modules", "java.se.ee", "-jar", msDynamicsAX.getAbsolutePath(),
						settingsXml.getAbsolutePath(), Configuration.getAgentDataDir().getAbsolutePath() };
			} else {
				// For other Java versions and Headfull
				return new String[] { javaPath, "-jar", msDynamicsAX.getAbsolutePath(),
						settingsXml.getAbsolutePath(), Configuration.getAgentDataDir().getAbsolutePath() };
			}
		}
	}



	@Override
	public File getPluginInstallationDirectory() throws IOException {		
        return new File(Configuration.getAgentDataDir(), "MSDynamics FSO");
	}
	
	@Override
	public File getPluginSessionDirectory(UUID sessionID) throws IOException {
		return new SessionFilesManager(sessionID, javaPath).getPluginSessionDirectory(getPluginId());
	}

}
