/*
 * Command-line entry point that either extracts installation files or, given a token, a Java path
 * and a Java version, prepares and starts the tunnel's plugin processes. In tunnel mode the token
 * drives an update check first; if a newer tunnel jar is needed, that jar is launched with the
 * same token and this process exits. Otherwise the token's arguments supply the required plugin
 * names, agent data is updated, session library files and per-plugin class package files are
 * prepared, and plugin processes are started. Those processes are added to two lists that the
 * finally block waits on before a timed exit. Failures are turned into console messages by
 * handleException.
 */
package com.valdetro.sshTeleportingTunnel;

import com.valdetro.DTOs.SpockPluginCommunicationDTO;
import com.valdetro.DTOs.TeleportingTunnelArgDTO;
import com.valdetro.Exceptions.BrowserNotFoundException;
import com.valdetro.Exceptions.IncompatibleBrowserVersionException;
import com.valdetro.Exceptions.UnableToFindTokenException;
import com.valdetro.IUserInterface;
import com.valdetro.Logging.LogConfiguration;
import com.valdetro.TokenParser;
import com.valdetro.Update.SessionFilesManager;
import com.valdetro.Update.UpdateManager;
import com.valdetro.closables.CommunicationProcess;
import com.valdetro.plugin.PluginInvocation;
import com.valdetro.plugin.PluginProcesses;

import java.io.File;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.naming.OperationNotSupportedException;

import org.apache.sshd.common.RuntimeSshException;

/**
 * Console form of the user interface: only SetText produces output, on standard out, while the log
 * and progress callbacks discard their input.
 */
public class CLI_Startup implements IUserInterface {

    /**
     * Set to true only when the sole argument is -quietInstall, before the extracter is created.
     */
    public static Boolean quietModeInstallation = false;

    public void writeLog(String msg) { }

    public void SetProgress(int progressValue, String toolTipText) { }

    public void CalculateAndUpdateDownloadingPercentage(long completedValue, long totalValue, String toolTipText) { }

    public void SetText(String text) { System.out.println(text); }

    /**
     * Tunnel mode expects args[0] as the token, args[1] as the Java path and args[2] as an integer
     * Java version; a missing or non-numeric version throws, and handleException reports it
     * through its generic branch.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("CLI Class Invoked");
        CLI_Startup myInstance = new CLI_Startup();

        LogConfiguration.configure(myInstance);

        // Created before the try so the finally block can wait on whatever startPluginProcess
        // managed to add, even when a later step fails.
        List<PluginProcesses> pluginProcessesCollection = new ArrayList<PluginProcesses>();
        List<CommunicationProcess> communicationProcessCollection = new ArrayList<CommunicationProcess>();

        try {
            System.out.println(Arrays.toString(args));
            if (args.length == 0 || args.length == 1) {
                // Installation mode: no arguments or a single installation switch
                if (args.length == 1 && args[0].equals("-quietInstall")) {
                    quietModeInstallation = true;
                }

                InstallationFilesExtracter fileExtracter = new InstallationFilesExtracter(myInstance);
                fileExtracter.ExtractInstalltionFiles();
                // System.exit does not return, so the finally block's wait and countdown never run
                // after installation.
                System.exit(0);
            } else {
                String argument = args[0];
                String javaPath = args[1];
                System.out.println("Java Path found :: " + javaPath);

                int javaVersion = Integer.parseInt(args[2]);
                System.out.println("Java Version found :: " + javaVersion);

                TokenParser tokenParser = new TokenParser(argument);

                UpdateManager updateMgr = new UpdateManager(tokenParser.getEnvironment(), tokenParser.url, myInstance);

                TeleportingTunnelHelper telTunnelHelper = new TeleportingTunnelHelper(javaPath, javaVersion);

                myInstance.SetText("Checking for Updates ...");
                myInstance.SetProgress(10, null);

                // The updated jar is given the same token, and this process blocks until that
                // child ends and then exits, so the older code never starts plugins.
                if (updateMgr.shouldUpdateTunnelJar()) {
                    myInstance.SetText("Updating OpKeyTeleporting Tunnel...");
                    myInstance.SetProgress(0, null);

                    File updateTunnelFile = updateMgr.UpdateTunnelJar(tokenParser.base64EncodedToken);
                    System.out.println("Launching Updated jar using CLI Args");
                    Process process = telTunnelHelper.LaunchJarFileUsingCLI(updateTunnelFile, tokenParser.base64EncodedToken, javaPath, javaVersion);
                    process.waitFor();
                    System.exit(0);
                }

                System.out.println("Received Token : " + tokenParser.token);

                TeleportingTunnelArgDTO teleportingTunnelArgs = telTunnelHelper.getArgs(tokenParser);

                // get required plugin names from SpockPluginCommunication
                String[] requiredPluginNames = PluginInvocation.getRequiredPluginNames(teleportingTunnelArgs.SpockPluginCommunication);

                myInstance.SetText("Verifying Required Plugins...");
                myInstance.SetProgress(30, null);
                // Agent data is updated for the required plugins before any session files are
                // downloaded.
                updateMgr.UpdateTeleportingAgentData(requiredPluginNames);

                SessionFilesManager sessionFilesMgr = new SessionFilesManager(teleportingTunnelArgs.getSessionID(), javaPath);
                // Downloading session library files
                sessionFilesMgr.downloadSessionLibraryFiles(tokenParser, teleportingTunnelArgs);
                // Create class packages file for each plugin
                for (SpockPluginCommunicationDTO dto : teleportingTunnelArgs.SpockPluginCommunication) {
                    sessionFilesMgr.generateClassPackagesFile(dto.PluginId);
                }

                // Get Drivers Path for the plugins
                Map<String, String> driversPath = telTunnelHelper.getDriversPath(teleportingTunnelArgs,tokenParser);

                // Fills both shared lists with the started plugin and communication processes.
                telTunnelHelper.startPluginProcess(teleportingTunnelArgs,driversPath,sessionFilesMgr,pluginProcessesCollection,communicationProcessCollection);
            }
        } catch (Exception e) {
            // Every branch of handleException except the SSH one calls System.exit, so in those
            // cases the finally block is skipped.
            handleException(e);
        } finally {
            TeleportingTunnelHelper.waitForPluginsAndCommunicationChannelsToClose(pluginProcessesCollection, communicationProcessCollection);

            System.out.println("Execution Completed. You may close this window now");
            // Counts 15, 10 and 5, sleeping five seconds after each message, which makes about
            // fifteen seconds before the exit.
            int remainingSecs = 15;
            while (remainingSecs > 0) {
                System.out.println("  This window will close after " + remainingSecs + " seconds.");
                Thread.sleep(5000);
                remainingSecs -= 5;
            }
            System.exit(0);
        }
    }

    /**
     * Branches are tested in order and the first match wins; only an SSH failure returns normally,
     * which lets the caller's finally block run.
     */
    private static void handleException(Exception ex) throws OperationNotSupportedException {
        if (ex instanceof RuntimeSshException) {
            String msg = "Unable to establish Secure Tunnel to Spock Agent.\n\nMake sure outside access with SSH protocol to port 22 is allowed through Windows Firewall, Antivirus Firewall and Network Firewall.";
            System.out.println(msg);
        }
        else if(ex instanceof UnableToFindTokenException)
        {
            System.exit(0);
        }
        else if(ex instanceof BrowserNotFoundException)
        {
            System.out.println(ex.getMessage());
            System.exit(0);
        }
        else if (ex instanceof UnknownHostException && (ex.getMessage().contains("cloudfront.net") || ex.getMessage().contains("s3.amazonaws.com"))) {
            System.out.println("Unable to download files from Amazon S3 CDN. This step is crutial to proceed.");
            System.exit(0);
        }
        else if (ex instanceof ProtocolException ||
                 ex instanceof NoRouteToHostException ||
                 ex instanceof ConnectException)
        {
            System.out.println("Unable to download files from Amazon S3 CDN.\n" + ex.getMessage());
            System.exit(0);
        }
        else if(ex instanceof UnableToFindTokenException || ex instanceof IncompatibleBrowserVersionException)
        {
            // Browser version mismatches print only their message before exiting.
            System.out.println(ex.getMessage());
            System.exit(0);
        }
        else {
            // Anything unrecognised prints the exception and its stack trace before exiting.
            System.out.println("Exception Occured :: " + ex.toString());
            ex.printStackTrace();
            System.exit(0);
        }
    }

}
