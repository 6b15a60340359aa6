/*
 * Works out per-user folders and file locations for a tunnel utility and its agent data.
 * getInstallationLocalDirectory picks the base folder from the OS, and every other getter builds
 * on it, so each call walks the whole chain again and passes each directory path to
 * MyFile.CreateDirectory. The file getters only compose File objects inside those folders; they do
 * not create the files.
 */
package com.valdetro.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Scanner;

public class Configuration {

	public static final String teleportingTunnelUtilityFileName = "OpkeyTeleportingTunnel.jar";
    public static final String teleportingTunnelUtilityLauncher = "OpkeyTeleportingTunnelLauncher.exe";
    public static final String macAutoStartAppFile = "OpkeyTunnelLauncher.app.zip";
	public static final String teleportingTunnelUtilityVersionFileName= "OpkeyTeleportingTunnelVersion.txt";
	public static final String teleportingTunnelUtilityVersionFinder = "TeleportingTunnelRegistryFinder.exe";

	public static File getInstallationLocalDirectory() throws IOException {

        File sshClientFileDir = null;
        // Windows - %localappdata%\\SSTS\\OpKey
        // Linux and Mac - user.home\\SSTS\\OpKey
        if (System.getProperty("os.name") != null && System.getProperty("os.name").toLowerCase().contains("windows")) {
            sshClientFileDir = MyFile.CreateDirectory((System.getenv("localappdata") + File.separator + "SSTS"
                    + File.separator + "OpKey"));
        } else {
            sshClientFileDir = MyFile.CreateDirectory(
                    System.getProperty("user.home") + File.separator + "SSTS" + File.separator + "OpKey");
        }
        return sshClientFileDir;
    }

    public static File getAgentDataDir() throws IOException {
        // AgentData sits two levels below the base, e.g. on Linux
        // user.home/SSTS/OpKey/OpkeyTeleportingTunnel/AgentData.
        return MyFile.CreateDirectory((getOpkeyTeleportingTunnelDir().getAbsolutePath() + File.separator + "AgentData"));
    }

	public static File getOpkeyTeleportingTunnelDir() throws IOException {
		return MyFile.CreateDirectory((getInstallationLocalDirectory().getAbsolutePath() + File.separator + "OpkeyTeleportingTunnel"));
	}
	/**
	 * Unlike the other members, this needs an instance. It returns only the first
	 * whitespace-separated token, a missing file raises IOException, and an empty file makes
	 * Scanner.next throw NoSuchElementException; the scanner is closed either way.
	 */
	public String getExistingAgentDataVersion() throws IOException {
		// The version file lives inside the AgentData folder, which is resolved, and handed to
		// MyFile.CreateDirectory, before the read.
		final String fileName = getAgentDataDir().getAbsolutePath() + File.separator + "AgentDataVersion.txt";
		
		try (Scanner scanner = new Scanner( Paths.get(fileName), StandardCharsets.UTF_8.name() )) {
	    return scanner.next();
		}
	}

	public static File getTeleportingTunnelUtilityDir() throws IOException {
		// Builds the same path as getOpkeyTeleportingTunnelDir, so both getters resolve to one
		// folder.
		return MyFile.CreateDirectory((getInstallationLocalDirectory().getAbsolutePath() + File.separator + "OpkeyTeleportingTunnel"));
	}
	
	public static File getTeleportingTunnelVersionFile() throws IOException {
		// The name is a literal equal to teleportingTunnelUtilityVersionFileName, and the finder
		// below repeats teleportingTunnelUtilityVersionFinder the same way, so renaming a constant
		// leaves these paths unchanged.
		return new File(getTeleportingTunnelUtilityDir().getAbsolutePath() + File.separator + "OpkeyTeleportingTunnelVersion.txt");
	}
	
	public static File getTeleportingTunnelVersionFinder() throws IOException {
		return new File(getTeleportingTunnelUtilityDir().getAbsolutePath() + File.separator + "TeleportingTunnelRegistryFinder.exe");
	}

	public static File getTeleportingTunnelLauncherConfigFile() throws IOException {
		// Appends ".config" to the launcher name, giving
		// OpkeyTeleportingTunnelLauncher.exe.config.
		return new File(getTeleportingTunnelUtilityDir().getAbsolutePath() + File.separator + 
				teleportingTunnelUtilityLauncher + ".config");
	}
	
	public static File getTeleportingTunnelUtilityFile() throws IOException {
		return new File(getTeleportingTunnelUtilityDir().getAbsolutePath() + File.separator + teleportingTunnelUtilityFileName);
	}
	
	public static File getTeleportingTunnelLauncherFile() throws IOException {
		return new File(getTeleportingTunnelUtilityDir().getAbsolutePath() + File.separator + "OpkeyTeleportingTunnelLauncher.exe");
	}

}
