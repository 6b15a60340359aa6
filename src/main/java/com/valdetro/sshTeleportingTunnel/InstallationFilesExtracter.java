/*
 * Installs the tunnel utility by copying the running jar to the configured install file, then
 * writing the bundled version file and finder executable, then adding platform-specific launcher
 * pieces, and finally starting the tunnel with a token read from the jar. ExtractInstalltionFiles
 * is the only public entry point; it calls the private extract steps in a fixed order and reports
 * each stage through the user interface. On Windows it copies the launcher executable and its
 * config and writes registry settings. On any other OS it unzips a bundled app into a URLProtocol
 * folder and marks its applet executable.
 */
package com.valdetro.sshTeleportingTunnel;

import com.valdetro.Exceptions.NotImplementedOSException;
import com.valdetro.Exceptions.UnableToAddInRegistryException;
import com.valdetro.IUserInterface;
import com.valdetro.Logging.LogConfiguration;
import com.valdetro.Registry.RegistryManager;
import com.valdetro.TokenParser;
import com.valdetro.util.Configuration;
import com.valdetro.util.Enums;
import com.valdetro.util.MyFile;
import com.valdetro.util.Utils;
import com.valdetro.util.ZipFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class InstallationFilesExtracter {
    
    /**
     * Each instance gets its own randomly named folder under the system temp directory. Only the
     * non-Windows path uses it, to stage the app zip before extraction.
     */
    private File _tempWorkingDir = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
    private IUserInterface _userInterface;

    public InstallationFilesExtracter(IUserInterface userInterface) {
        _tempWorkingDir.mkdirs();
        _tempWorkingDir.deleteOnExit();
        _userInterface = userInterface;
    }

    
    
    
    /**
     * Path is the location of the running jar. When the installer is already running from the
     * installed file, the comparison matches and nothing is copied, so the file is not written
     * over while it is being read. The stream is closed here only in that branch; otherwise it
     * goes to the copy helper.
     */
    private void ExtractOpkeyTeleportingTunnelUtilityInInstalltionDir(
            String Path) throws IOException {
        InputStream is = new FileInputStream(new File(Path));
        File destinationFile = Configuration.getTeleportingTunnelUtilityFile();
        // Case is ignored, so for example C:\Tools\Tunnel.jar and c:\tools\tunnel.jar count as the
        // same file.
        if (destinationFile.getAbsolutePath().toLowerCase().equals(Path.toLowerCase())) {
            //Dont worry about copying itself..
            is.close();
        } else {
            MyFile.copyFileUsingFileStreams(is, destinationFile);
        }

    }
    
    // Extracts the version file
    private void ExtractOpkeyTeleportingTunnelUtilityVersionFile()
            throws IOException {
        
        File destinationTeleportingTunnelVersionFile = Configuration.getTeleportingTunnelVersionFile();
               
                // getResourceAsStream looks the path up on the classpath, so this file must be
                // packaged inside the jar under /InstallationFiles.
                MyFile.copyFileUsingFileStreams(getClass().getResourceAsStream(
                    "/InstallationFiles/OpkeyTeleportingTunnelVersion.txt"),
                    destinationTeleportingTunnelVersionFile);
       }
    
    // Extracts the Finder
    private void ExtractOpkeyTeleportingTunnelUtilityVersionFinder()
            throws IOException {
        
        File destinationTeleportingTunnelVersionFinder = Configuration.getTeleportingTunnelVersionFinder();
               
                MyFile.copyFileUsingFileStreams(getClass().getResourceAsStream(
                    "/InstallationFiles/TeleportingTunnelRegistryFinder.exe"),
                    destinationTeleportingTunnelVersionFinder);
       }

    private void ExtractTeleportingTunnelLauncher() throws IOException {
        File destinationTeleportingTunnelLauncherFile = Configuration.getTeleportingTunnelLauncherFile();
        MyFile.copyFileUsingFileStreams(getClass().getResourceAsStream(
                "/InstallationFiles/OpkeyTeleportingTunnelLauncher.exe"),
                destinationTeleportingTunnelLauncherFile);

        File teleportingTunnelLauncherConfigFile = Configuration.getTeleportingTunnelLauncherConfigFile();

        MyFile.copyFileUsingFileStreams(getClass().getResourceAsStream(
                "/InstallationFiles/OpkeyTeleportingTunnelLauncher.exe.config"),
                teleportingTunnelLauncherConfigFile);
    }
    
    //Only for Mac
    private void ExtractMACAutoStartApp() throws IOException {
        // The zip is first copied out of the jar into the temp folder, because the extractor below
        // takes a file path rather than a stream.
        File macAutoStartFile = new File(_tempWorkingDir, "OpkeyTunnelLauncher.app.zip");
        MyFile.copyFileUsingFileStreams(getClass().getResourceAsStream(
                "/InstallationFiles/OpkeyTunnelLauncher.app.zip"),
                macAutoStartFile);
        String destDir = Configuration.getInstallationLocalDirectory().getAbsolutePath() + File.separator + "URLProtocol";
        MyFile.CreateDirectory(destDir);
        ZipFile.ExtractToDirectory(macAutoStartFile.getAbsolutePath(), destDir);
        // This path starts from the user home rather than from destDir. It reaches the extracted
        // applet only when the installation directory is home/SSTS/OpKey.
        String appletFilePath = System.getProperty("user.home") + File.separator + "SSTS" + File.separator + "OpKey" + File.separator + "URLProtocol" + 
                File.separator + "OpkeyTunnelLauncher.app" + File.separator + 
                "Contents" + File.separator + "MacOS" + File.separator + "applet";
        Utils.giveFileExecutablePermissioninMAC(appletFilePath);
    }

    public void ExtractInstalltionFiles() throws Exception {
        // Converting through toURI decodes escaped characters such as spaces in the path. When
        // launched from a jar, this is the jar file itself, which TokenParser reads again below.
        File currentlyRunningJarFile = new File(InstallationFilesExtracter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String myJarPath = currentlyRunningJarFile.getPath();
        
        _userInterface.SetText("Installing Teleporting Tunnel Utility...");
        _userInterface.SetProgress(10, null);
        // Runs before the platform branch on every OS, so the utility, its version file and the
        // finder are always written first.
        ExtractOpkeyTeleportingTunnelUtilityInInstalltionDir(myJarPath);
        ExtractOpkeyTeleportingTunnelUtilityVersionFile();
        ExtractOpkeyTeleportingTunnelUtilityVersionFinder();
        
        
        if (Utils.getOperatingSystemType() == Enums.OSType.Windows){
            _userInterface.SetText("Extracting OpKey Teleporting Tunnel Launcher File...");
            _userInterface.SetProgress(50, null);
            ExtractTeleportingTunnelLauncher();
            _userInterface.SetProgress(90, null);
            _userInterface.SetText("Creating Registry Settings...");
            try {
                RegistryManager regMngr = new RegistryManager();
                regMngr.createSSHClientRegistrySettings();
            } catch (UnableToAddInRegistryException ex){
                _userInterface.SetText(ex.getMessage() + " Continuing....");
                Thread.sleep(3000);
            }
        } else {
            _userInterface.SetText("Extracting OpKey Teleporting Client Launcher File...");
            _userInterface.SetProgress(50, null);
            ExtractMACAutoStartApp();
        }
        
        _userInterface.SetText("Installation Finished");
        _userInterface.SetProgress(100, null);
        
        // The token is taken from the installer jar. The next call prefixes it with
        // "OpKeyTeleportingTunnel:" before passing it as a single argument.
        TokenParser tokenParser = new TokenParser(currentlyRunningJarFile);
        _userInterface.SetText("Starting OpKey Teleporting Tunnel");
        
        LogConfiguration.getLogger().info("Received Token");
        
        startTeleportingTunnel("OpKeyTeleportingTunnel:" + tokenParser.base64EncodedToken);
    }

    /**
     * On Windows the launcher executable runs with the token as its only argument, from its own
     * folder. Elsewhere, osascript runs main.scpt from the extracted app bundle with the token.
     * start returns without waiting, and the Process is not kept.
     */
    private void startTeleportingTunnel(String token) throws IOException, NotImplementedOSException {
        String teleportingTunnelLauncherFilePath;
        ProcessBuilder pb;

        if (Utils.getOperatingSystemType() == Enums.OSType.Windows){
            teleportingTunnelLauncherFilePath = Configuration.getTeleportingTunnelLauncherFile().getAbsolutePath();
            pb = new ProcessBuilder(teleportingTunnelLauncherFilePath, token);
            pb.directory(Configuration.getTeleportingTunnelLauncherFile().getParentFile());
        }else {
            String scriptFilePath = Configuration.getInstallationLocalDirectory().getAbsolutePath() + File.separator + "URLProtocol" + 
                File.separator + "OpkeyTunnelLauncher.app" + File.separator + 
                "Contents" + File.separator + "Resources" + File.separator + "Scripts" + File.separator + "main.scpt";
            String[] commands = { "osascript", scriptFilePath, token };
            pb =   new ProcessBuilder(commands);
            pb.directory(new File(scriptFilePath).getParentFile());
        }
        
        pb.start();
    }

    
    
    
}
