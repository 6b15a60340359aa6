/*
 * Builds the command that launches this plugin's jar with Java, followed by the settings file path
 * and the agent data directory. It has no headless branch; only the Java version changes the
 * flags.
 */
package com.valdetro.plugin;

import com.valdetro.Update.SessionFilesManager;
import com.valdetro.util.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class WorkdayStarter extends PluginStarter
{
  
      
  private String javaPath = null; 
  /**
   * Compared only against 9.
   */
  private int javaVersion = -1;

  public WorkdayStarter(String javaPath, int javaVersion)
  {
    this.javaPath = javaPath;
    this.javaVersion = javaVersion;

  }

  public UUID getPluginId()
  {
    return PluginInvocation.PLUGIN_ID_WORKDAY;
  }

  public String getPluginName()
  {
    return "Workday";
  }

  /**
   * Java 9 adds --add-modules java.se.ee before -jar; every other value, including -1, gives
   * javaPath -jar jar settings dataDir.
   */
  public String[] getProcessStartArgs() throws IOException
  {
    File workDay = new File(getPluginInstallationDirectory(), File.separator + "WorkdayPlugin-0.1.jar");
    if (javaVersion == 9) 
      return new String[] {this.javaPath,  "--add-modules", "java.se.ee","-jar",workDay.getAbsolutePath(), settingsXml.getAbsolutePath(), Configuration.getAgentDataDir().getAbsolutePath()};
    else
      return new String[] {this.javaPath,  "-jar", workDay.getAbsolutePath(), settingsXml.getAbsolutePath(), Configuration.getAgentDataDir().getAbsolutePath()};
  }

  /**
   * The jar is looked up in this folder under the agent data directory.
   */
  public File getPluginInstallationDirectory() throws IOException
  {
    return new File(Configuration.getAgentDataDir(), "Workday");
  }

  public File getPluginSessionDirectory(UUID sessionID) throws IOException
  {
    // A fresh SessionFilesManager is built on each call, keyed by session and this plugin's ID.
    return new SessionFilesManager(sessionID, this.javaPath).getPluginSessionDirectory(getPluginId());
  }
}
