/*
 * Lays out a per-session directory tree on disk for library files, fills it, and runs an external
 * jar that builds a class-packages file for a plugin. Each library file is fetched once into a
 * shared cache folder, named from the file's checksum, and then copied into a per-plugin
 * user-library or attachment folder under the session root. Every file name passes through
 * resolveInsideDir, which rejects any name whose canonical path leaves its target folder. The
 * session id and Java path given to the constructor fix the session folder and the interpreter the
 * child process runs with.
 */
package com.valdetro.Update;

import com.valdetro.DTOs.LibraryFileDTO;
import com.valdetro.DTOs.TeleportingTunnelArgDTO;
import com.valdetro.TokenParser;
import com.valdetro.plugin.PluginInvocation;
import com.valdetro.util.Configuration;
import com.valdetro.util.MyFile;
import com.valdetro.util.Utils;
import com.valdetro.webAPIClient.HttpBasicAuth;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.Scanner;
import java.util.UUID;

import javax.naming.OperationNotSupportedException;

import org.apache.http.HttpException;

public class SessionFilesManager {

	/**
	 * Names the per-session folder, so two managers built with the same id share one tree.
	 */
	private UUID _sessionID;
	/**
	 * Java executable used as the first argument of the child process in
	 * generateClassPackagesFile.
	 */
	private String _javaPath= null;
	public static final String _pluginBaseFileName = "opkey-pluginbase-v2.0-jar-with-dependencies.jar";

	public SessionFilesManager(UUID sessionID, String javaPath) {
		_sessionID = sessionID;
		_javaPath = javaPath;
	}

	/**
	 * Builds the session root under the tunnel directory and creates it through
	 * MyFile.CreateDirectory on every call; all per-plugin folders sit below it.
	 */
	public File getSessionLibsDir() throws IOException {
		return MyFile.CreateDirectory(
				Configuration.getOpkeyTeleportingTunnelDir().getAbsolutePath() + File.separator + "SpockAgentSessions"
						+ File.separator + _sessionID);
	}

	/**
	 * Cache shared by all sessions; its files are keyed by checksum, so a file fetched by one
	 * session is reused by later ones instead of downloaded again.
	 */
	public File getCommonLibsDir() throws IOException {
		return MyFile.CreateDirectory(
				Configuration.getOpkeyTeleportingTunnelDir().getAbsolutePath() + File.separator + "CommonSessionLibraries");
	}

	public File getUserLibsDir(UUID pluginID) throws IOException {
		return MyFile.CreateDirectory(getPluginSessionDirectory(pluginID) + File.separator + "UserLibraries");
	}
	
	/**
	 * Only the three mobile plugin ids get a capabilities file; any other id returns null and
	 * creates nothing. createNewFile leaves an existing file untouched.
	 */
	public File createPCloudy_CapabilitiesFile(UUID pluginID) throws IOException {
		File capabilitiesFile = null;
		if (pluginID.equals(PluginInvocation.PLUGIN_ID_APPIUM) ||
				pluginID.equals(PluginInvocation.PLUGIN_ID_OPKEY_MOBILITY_Android) ||
				pluginID.equals(PluginInvocation.PLUGIN_ID_OPKEY_MOBILITY_IOS)
		   ) {
			capabilitiesFile = new File(getPluginSessionDirectory(pluginID).getAbsolutePath() + File.separator + "pCloudy_CapabilitiesFile.txt");
			capabilitiesFile.createNewFile();
		}
		
		return capabilitiesFile;
	}
	
	/**
	 * Uses the same plugin check as the capabilities file and returns null for every other plugin,
	 * so callers must test the result.
	 */
	public File getPCloudy_ScreenshotsDir(UUID pluginID) throws IOException {
		if(pluginID.equals(PluginInvocation.PLUGIN_ID_APPIUM) ||
		   pluginID.equals(PluginInvocation.PLUGIN_ID_OPKEY_MOBILITY_Android) ||
		   pluginID.equals(PluginInvocation.PLUGIN_ID_OPKEY_MOBILITY_IOS)
		   ) {
			return MyFile.CreateDirectory(getPluginSessionDirectory(pluginID) + File.separator + "Screenshots");
		}
		return null;
	}

	public File getAttachmetLibsDir(UUID pluginID) throws IOException {
		return MyFile.CreateDirectory(getPluginSessionDirectory(pluginID) + File.separator + "AttachmentLibs");
	}

	/**
	 * Handles three lists in order: custom keyword, attachment, then coded function libraries.
	 * Each entry is first ensured in the common cache, then copied to its destination. An
	 * exception on one entry stops all later entries, and files already copied stay in place.
	 */
	public void downloadSessionLibraryFiles(TokenParser tokenParser, TeleportingTunnelArgDTO argInfo)
			throws OperationNotSupportedException, UnsupportedEncodingException, IOException, HttpException,
			URISyntaxException, InterruptedException {
		System.out.println("Libs File Session Dir :: " + getSessionLibsDir().getAbsolutePath());
		File sourceFile = null;
		String destinationFilePath = "";

		if (argInfo.CustumKeywordAssociatedLibraries.length > 0) {
			System.out.println("Downloading Custom Keywod Libraries........");
			for (LibraryFileDTO fileInfo : argInfo.CustumKeywordAssociatedLibraries) {
				sourceFile = downloadLibFileinCommonSessionDir(tokenParser, fileInfo, argInfo);
				// The destination name is FileName plus Extension, e.g. "util" and ".jar" give
				// "util.jar" in that plugin's UserLibraries folder.
				destinationFilePath = resolveInsideDir(getUserLibsDir(fileInfo.PluginID),
						fileInfo.FileName + fileInfo.Extension).getAbsolutePath();
				MyFile.copyFile(sourceFile, new File(destinationFilePath));
				System.out.println("Custom Keyword Lib File ::  " + destinationFilePath);
			}
		}

		if (argInfo.AttachmentAssociatedLibraries.length > 0) {
			System.out.println("Downloading Attachments........");
			for (LibraryFileDTO fileInfo : argInfo.AttachmentAssociatedLibraries) {
				sourceFile = downloadLibFileinCommonSessionDir(tokenParser, fileInfo, argInfo);
				// attachments always go to the utility plugin's directory
				destinationFilePath = resolveInsideDir(getAttachmetLibsDir(PluginInvocation.PLUGIN_ID_Utility_Plugin),
						fileInfo.FileName + fileInfo.Extension).getAbsolutePath();
				MyFile.copyFile(sourceFile, new File(destinationFilePath));
				System.out.println("Attachment Lib File ::  " + destinationFilePath);
			}
		}

		if (argInfo.CodedFLAssociatedLibraries.length > 0) {
			System.out.println("Downloading Coded Function Libraries........");
			for (LibraryFileDTO fileInfo : argInfo.CodedFLAssociatedLibraries) {
				// Coded function libraries go into the same UserLibraries folder as the custom
				// keyword libraries of the same plugin.
				sourceFile = downloadLibFileinCommonSessionDir(tokenParser, fileInfo, argInfo);
				destinationFilePath = resolveInsideDir(getUserLibsDir(fileInfo.PluginID),
						fileInfo.FileName + fileInfo.Extension).getAbsolutePath();
				MyFile.copyFile(sourceFile, new File(destinationFilePath));
				System.out.println("CF Lib File ::  " + destinationFilePath);
			}
		}
	}

	/**
	 * Returns the path of the plugin-base jar file itself, not a folder, and creates nothing.
	 */
	public static File getPluginBaseDir() throws IOException {
		return new File(Configuration.getAgentDataDir().getAbsolutePath() + File.separator + "libs" + File.separator
				+ "PluginBase" + File.separator + _pluginBaseFileName);
	}

	/**
	 * The folder name comes from PluginInvocation.getPluginName, so ids that map to the same name
	 * share one folder.
	 */
	public File getPluginSessionDirectory(UUID pluginID) throws IOException {
		return MyFile.CreateDirectory(getSessionLibsDir() + File.separator + PluginInvocation.getPluginName(pluginID));
	}

	public void generateClassPackagesFile(UUID PluginID) throws IOException, InterruptedException {
		String[] args = null;
		// For these plugins the jar also gets the Web plugin's install directory, placed between
		// the plugin's own install directory and its user-library folder; other plugins get one
		// argument fewer.
		if (PluginID.equals(PluginInvocation.PLUGIN_ID_SALESFORCE)
				|| PluginID.equals(PluginInvocation.PLUGIN_ID_WORKDAY)
				|| PluginID.equals(PluginInvocation.PLUGIN_ID_ORACLE_EBS)
				|| PluginID.equals(PluginInvocation.PLUGIN_ID_ORACLE_FUSION)
				|| PluginID.equals(PluginInvocation.PLUGIN_ID_PEOPLE_SOFT)
				|| PluginID.equals(PluginInvocation.PLUGIN_ID_MSDYNAMICS)
				|| PluginID.equals(PluginInvocation.PLUGIN_ID_KRONOS)
				|| PluginID.equals(PluginInvocation.PLUGIN_ID_SAP_Fiori_Plugin)
				|| PluginID.equals(PluginInvocation.PLUGIN_ID_MSDynamics_FSO) 
				|| PluginID.equals(PluginInvocation.PLUGIN_ID_Veeva_Vault))
		{
			args = new String[] { _javaPath, "-jar", getPluginBaseDir().getAbsolutePath(),
					PluginInvocation.getPluginInstallationDirectory(PluginID),
					PluginInvocation.getPluginInstallationDirectory(PluginInvocation.PLUGIN_ID_Web),
					getUserLibsDir(PluginID).getAbsolutePath(), getPluginBaseDir().getAbsolutePath() };
		}
		else {
			args = new String[] { _javaPath, "-jar", getPluginBaseDir().getAbsolutePath(),
					PluginInvocation.getPluginInstallationDirectory(PluginID),
					getUserLibsDir(PluginID).getAbsolutePath(), getPluginBaseDir().getAbsolutePath() };
		}
		ProcessBuilder pb = new ProcessBuilder(args);
		// The working directory is the same path getPluginSessionDirectory builds, so anything the
		// child writes with relative paths lands in the plugin's session folder.
		pb.directory(MyFile
				.CreateDirectory(getSessionLibsDir() + File.separator + PluginInvocation.getPluginName(PluginID)));

		System.out.println("Creating Class Packages File : " + String.join(" ", args));

		Process p = pb.start();

		// Reads the child's standard output on its own thread, so the child cannot stall on a full
		// pipe while waitFor blocks; standard error is not read.
		Thread logGrabber = new Thread(new Runnable() {
			public void run() {
				try (Scanner sc = new Scanner(p.getInputStream())) {
					while (sc.hasNextLine()) {
						String nextLine = sc.nextLine().trim();

						System.out.println(nextLine);
					}

				}
			}
		});

		logGrabber.start();

		// Waits for the child to exit, ignores its exit code, and does not join the log thread, so
		// the last lines may print after this method returns.
		p.waitFor();
		return;
	}

	private File downloadLibFileinCommonSessionDir(TokenParser tokenParser, LibraryFileDTO fileInfo,
			TeleportingTunnelArgDTO argInfo) throws UnsupportedEncodingException, IOException, HttpException,
			URISyntaxException, OperationNotSupportedException {

		HttpBasicAuth apiClient = new HttpBasicAuth(argInfo.getOpKeyServerUrl());
		// The cache name is the checksum made file-name friendly plus the extension; whether that
		// file exists is the only check made before download.
		File sourceFile = resolveInsideDir(getCommonLibsDir(),
				Utils.getLanguageFriendlyFileName(fileInfo.MD5_Check) + fileInfo.Extension);

		if (!sourceFile.exists()) {
			apiClient.DownloadLibraryFile(fileInfo, argInfo.getEncodedAuthorizationHeader(),
					getCommonLibsDir().getAbsolutePath());
		}
		return sourceFile;
	}

	/**
	 * Joins the name to the base, then makes both paths canonical, which resolves ".." and links.
	 * Example: base /c/libs and name "../x.jar" give /c/x.jar, which lacks the prefix /c/libs/, so
	 * it throws. Adding the separator keeps a sibling such as /c/libsX from passing, and a name
	 * that resolves to the base itself also fails.
	 */
	private static File resolveInsideDir(File baseDir, String fileName) throws IOException {
		File target = new File(baseDir, fileName);
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
			throw new IOException("Invalid library file name: " + fileName);
		}
		return target;
	}

}
