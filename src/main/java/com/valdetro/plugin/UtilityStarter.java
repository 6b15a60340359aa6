/*
 * Builds the command line that starts the utility plugin in its own Java process, from the Java
 * path and major version given at construction. The jar sits in a folder under the agent data
 * directory, and the settings file path is the last argument.
 */
package com.valdetro.plugin;

import com.valdetro.Update.SessionFilesManager;
import com.valdetro.util.Configuration;
import com.valdetro.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class UtilityStarter extends PluginStarter
{


  private String javaPath = null; 
  /**
   * -1 means no version was given; only 9 changes the command.
   */
  private int javaVersion = -1;

  public UtilityStarter(String javaPath, int javaVersion)
  {
    this.javaPath = javaPath;
    this.javaVersion = javaVersion;

  }


  public UUID getPluginId()
  {
    return PluginInvocation.PLUGIN_ID_Utility_Plugin;
  }

  /**
   * Chooses among four commands: a headless host gets AWT headless mode turned off, and Java 9
   * gets the java.se.ee module added. For version 8 on a desktop host the result is javaPath -jar
   * jar settings.
   */
  public String[] getProcessStartArgs() throws IOException
  {

    // File(parent, child) resolves the child against the parent, so the leading separator still
    // yields a path inside the folder.
    File utilityPlugin = new File(getPluginInstallationDirectory(), File.separator + "utility-0.1.jar");
    Boolean isHeadless = Utils.isHeadless();
    if(isHeadless)
    {
      if (javaVersion == 9) 
        return new String[] {this.javaPath, "-Djava.awt.headless=false", "--add-modules", "java.se.ee","-jar",utilityPlugin.getAbsolutePath(), settingsXml.getAbsolutePath()};
      else
        return new String[] {this.javaPath,  "-Djava.awt.headless=false","-jar", utilityPlugin.getAbsolutePath(), settingsXml.getAbsolutePath()};
    }
    if (javaVersion == 9) 
      return new String[] {this.javaPath,  "--add-modules", "java.se.ee","-jar", utilityPlugin.getAbsolutePath(), settingsXml.getAbsolutePath()};
    else
      return new String[] {this.javaPath,  "-jar", utilityPlugin.getAbsolutePath(), settingsXml.getAbsolutePath()};
  }

  public File getPluginInstallationDirectory() throws IOException
  {

    return new File(Configuration.getAgentDataDir(), "Utility");
  }

  public String getPluginName()
  {
    return "Utility";
  }

  public File getPluginSessionDirectory(UUID sessionID) throws IOException
  {
    // A new SessionFilesManager is built on each call; the directory is keyed by this plugin's ID.
    return new SessionFilesManager(sessionID, this.javaPath).getPluginSessionDirectory(getPluginId());
  }
}
