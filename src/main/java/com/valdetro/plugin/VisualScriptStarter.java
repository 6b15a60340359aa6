/*
 * Builds the command that launches this plugin's jar with Java. Unlike the other starters here it
 * has no headless branch, and it passes a literal client argument before the settings file path
 * and the agent data directory. The installation folder is named by getPluginName().
 */
package com.valdetro.plugin;

import com.valdetro.Update.SessionFilesManager;
import com.valdetro.util.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class VisualScriptStarter extends PluginStarter
{
  
  private String javaPath = null; 
  private int javaVersion = -1;

  public VisualScriptStarter(String javaPath, int javaVersion)
  {
    this.javaPath = javaPath;
    this.javaVersion = javaVersion;

  }

  public UUID getPluginId()
  {
    return PluginInvocation.PLUGIN_ID_VisualScript;
  }

  public String getPluginName()
  {
    return "Visual Script";
  }

  /**
   * Only javaVersion 9 changes the command, adding the java.se.ee module before -jar.
   */
  public String[] getProcessStartArgs() throws IOException
  {
    File visualScript = new File(getPluginInstallationDirectory(), File.separator + "visualscriptplugin-2.0.jar");

    
    if (javaVersion == 9) 
      return new String[] {this.javaPath,  "--add-modules", "java.se.ee","-jar",visualScript.getAbsolutePath(), "client", settingsXml.getAbsolutePath(), Configuration.getAgentDataDir().getAbsolutePath()};
    else
      return new String[] {this.javaPath,  "-jar",visualScript.getAbsolutePath(), "client", settingsXml.getAbsolutePath(), Configuration.getAgentDataDir().getAbsolutePath()};
}

  public File getPluginInstallationDirectory() throws IOException
  {
    // Tied to getPluginName(), so renaming the plugin moves the expected installation folder.
    return new File(Configuration.getAgentDataDir(), getPluginName());
  }

  public File getPluginSessionDirectory(UUID sessionID) throws IOException
  {
    // Each call builds a fresh SessionFilesManager from the session ID and Java path.
    return new SessionFilesManager(sessionID, this.javaPath).getPluginSessionDirectory(getPluginId());
  }

}
