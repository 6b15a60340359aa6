/*
 * Builds the command that runs this plugin's jar in a separate Java process, passing the settings
 * file path and the agent data directory as its last two arguments. Whether the host is headless
 * and whether the Java version is 9 choose one of four argument arrays.
 */
package com.valdetro.plugin;

import com.valdetro.Update.SessionFilesManager;
import com.valdetro.util.Configuration;
import com.valdetro.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class WebStarter extends PluginStarter
{
  
  private String javaPath = null; 
  /**
   * Only the value 9 changes the command; the default -1 gives the plain form.
   */
  private int javaVersion = -1;

  public WebStarter(String javaPath, int javaVersion)
  {
    this.javaPath = javaPath;
    this.javaVersion = javaVersion;

  }

  public UUID getPluginId()
  {
    return PluginInvocation.PLUGIN_ID_Web;
  }

  /**
   * On a headless host AWT headless mode is switched off for the child; Java 9 gets the java.se.ee
   * module. For version 11 on a headless host the result is javaPath -Djava.awt.headless=false
   * -jar jar settings dataDir.
   */
  public String[] getProcessStartArgs() throws IOException
  {
    // The leading separator is resolved against the installation folder, not the file system root.
    File seleniumJs = new File(getPluginInstallationDirectory(), File.separator + "Web-3.141.59.jar");

   
    Boolean isHeadless = Utils.isHeadless();
    if(isHeadless)
    {
      if (javaVersion == 9) 
        return new String[] {this.javaPath, "-Djava.awt.headless=false", "--add-modules", "java.se.ee","-jar",seleniumJs.getAbsolutePath(), settingsXml.getAbsolutePath(), Configuration.getAgentDataDir().getAbsolutePath()};
      else
        return new String[] {this.javaPath,  "-Djava.awt.headless=false","-jar", seleniumJs.getAbsolutePath(), settingsXml.getAbsolutePath(), Configuration.getAgentDataDir().getAbsolutePath()};
    }
    // Reached only when the host is not headless.
    if (javaVersion == 9) 
      return new String[] {this.javaPath,  "--add-modules", "java.se.ee","-jar",seleniumJs.getAbsolutePath(), settingsXml.getAbsolutePath(), Configuration.getAgentDataDir().getAbsolutePath()};
    else
      return new String[] {this.javaPath,  "-jar", seleniumJs.getAbsolutePath(), settingsXml.getAbsolutePath(), Configuration.getAgentDataDir().getAbsolutePath()};
}

  public File getPluginInstallationDirectory() throws IOException
  {
    return new File(Configuration.getAgentDataDir(), "Web");
  }

  public String getPluginName()
  {
    
    return "Web";
  }

  public File getPluginSessionDirectory(UUID sessionID) throws IOException
  {
    // The session directory is keyed by this plugin's ID within the session.
    return new SessionFilesManager(sessionID, this.javaPath).getPluginSessionDirectory(getPluginId());
  }

}
