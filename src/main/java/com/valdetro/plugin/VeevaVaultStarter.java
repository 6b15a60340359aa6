/*
 * Builds the command line that starts this plugin's jar in a separate Java process. The arguments
 * end with the settings file path and then the agent data directory, and the flags depend on
 * whether the host is headless and whether the version is 9. The session directory comes from a
 * SessionFilesManager built from the session ID and Java path.
 */
package com.valdetro.plugin;

import com.valdetro.Update.SessionFilesManager;
import com.valdetro.util.Configuration;
import com.valdetro.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class VeevaVaultStarter extends PluginStarter
{

  private String javaPath = null;  
  /**
   * Compared only against 9; any other value, including the default -1, gives the plain command.
   */
  private int javaVersion = -1; 


  public VeevaVaultStarter(String javaPath, int javaVersion)
  {
    this.javaPath = javaPath;
    this.javaVersion = javaVersion;

  }

  public UUID getPluginId()
  {
    return PluginInvocation.PLUGIN_ID_Veeva_Vault;
  }

  public String getPluginName()
  {
    return "Veeva Vault";
  }

  /**
   * Headless hosts get -Djava.awt.headless=false ahead of the other flags; Java 9 adds
   * --add-modules java.se.ee before -jar.
   */
  public String[] getProcessStartArgs() throws IOException
  {

    // The separator-prefixed name still resolves inside the installation folder.
    File veevaVault = new File(getPluginInstallationDirectory(), File.separator + "VeevaVault-0.1.jar");

    Boolean isHeadless = Utils.isHeadless();
    if(isHeadless)
    {
      if (javaVersion == 9) 
        return new String[] {this.javaPath, "-Djava.awt.headless=false", "--add-modules", "java.se.ee","-jar",veevaVault.getAbsolutePath(), settingsXml.getAbsolutePath(), Configuration.getAgentDataDir().getAbsolutePath()};
      else
        return new String[] {this.javaPath,  "-Djava.awt.headless=false","-jar", veevaVault.getAbsolutePath(), settingsXml.getAbsolutePath(), Configuration.getAgentDataDir().getAbsolutePath()};
    }
    // Reached only on a non-headless host.
    if (javaVersion == 9) 
      return new String[] {this.javaPath,  "--add-modules", "java.se.ee","-jar",veevaVault.getAbsolutePath(), settingsXml.getAbsolutePath(), Configuration.getAgentDataDir().getAbsolutePath()};
    else
      return new String[] {this.javaPath,  "-jar", veevaVault.getAbsolutePath(), settingsXml.getAbsolutePath(), Configuration.getAgentDataDir().getAbsolutePath()};

  }

  public File getPluginInstallationDirectory() throws IOException
  {
    // The folder name is fixed here rather than taken from getPluginName(), though both read the
    // same.
    return new File(Configuration.getAgentDataDir(), "Veeva Vault");
  }

  public File getPluginSessionDirectory(UUID sessionID) throws IOException
  {
    return new SessionFilesManager(sessionID, this.javaPath).getPluginSessionDirectory(getPluginId());
  }

}
