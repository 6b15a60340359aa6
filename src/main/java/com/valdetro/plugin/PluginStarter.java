/*
 * Launches a plugin as a separate operating-system process after writing a settings file for that
 * launch. start first rewrites the given settings XML text, filling tag contents with local paths,
 * the communication endpoint, the clock offset and driver paths. It writes the result to a temp
 * file and stores that file in the shared settingsXml field. Only then does it ask the subclass
 * for the command line, which may refer to that field. Subclasses supply the plugin's id, name,
 * command, install directory and working directory for each session.
 */
package com.valdetro.plugin;

import com.valdetro.util.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PluginStarter  {
	
	/**
	 * Null until start has written the settings file, so subclasses may read it in
	 * getProcessStartArgs only during or after start.
	 */
	protected File settingsXml = null;

	public abstract UUID getPluginId();
	public abstract String getPluginName();
	
	public abstract String[] getProcessStartArgs() throws IOException;
	public abstract File getPluginInstallationDirectory() throws IOException;
	public abstract File getPluginSessionDirectory(UUID sessionID) throws IOException;
	
	public Process start(String settingsXml, String localPluginCommEndpoint, int localPluginLogPort, Long timeDifferenceBetweenAgentAndPlugin, Map<String,String> driverExecutables, File customLibraryFolderPath, UUID sessionID, String jdkHomeDirPath, File pCloudy_Capabilities, File pcloudyScreenshotsDir) throws Exception
	{
		// Must run before getProcessStartArgs, because subclass argument lists can embed this
		// field's path.
		this.settingsXml = this.processSettingsXml(settingsXml, localPluginCommEndpoint, timeDifferenceBetweenAgentAndPlugin, driverExecutables, customLibraryFolderPath, pCloudy_Capabilities, pcloudyScreenshotsDir);
		
		ProcessBuilder pb = new ProcessBuilder(this.getProcessStartArgs());
		File sessionDir = getPluginSessionDirectory(sessionID);
		System.out.println("Plugin Session Start up Dir :: "+ sessionDir.getAbsolutePath());
		// The child process runs with the session directory as its working directory, so relative
		// paths it uses resolve there.
		pb.directory(sessionDir);
		
		System.out.println("Starting Plugin: " + String.join(" ", this.getProcessStartArgs()));
		
		// When no JDK path is given, the child simply inherits the agent's own environment
		// unchanged.
		if (jdkHomeDirPath != null) {
			Map<String, String> env = pb.environment();
			env.put("JAVA_HOME", jdkHomeDirPath);
			System.out.println("JDK Home Dir Path :: "+ jdkHomeDirPath);
		}
		
		
		return pb.start();
	}
	
	private File processSettingsXml(String settingsXml, String localPluginCommEndpoint, Long timeDifferenceBetweenAgentAndPlugin, Map<String,String> driverExecutables, File customLibraryFolderPath, File pCloudy_Capabilities, File pcloudyScreenshotsDir) throws IOException
	{
		// The file is deleted when the agent's JVM exits, so it lasts only as long as the agent
		// does.
		File settingsFile = File.createTempFile("Settings", ".xml");
		settingsFile.deleteOnExit();
		
		
		// The lookbehind and lookahead keep the tags and replace only the text between them, for
		// example <_AdbDirectory_>x</_AdbDirectory_> with empty text becomes
		// <_AdbDirectory_></_AdbDirectory_>; since . does not match line breaks, the content must
		// sit on one line.
		settingsXml = settingsXml.replaceAll("(?<=<_DefaultPluginLocation_>).*(?=<\\/_DefaultPluginLocation_>)", Matcher.quoteReplacement(this.getPluginInstallationDirectory().getAbsolutePath()));
		settingsXml = settingsXml.replaceAll("(?<=<_CommunicationEndpoint_>).*(?=<\\/_CommunicationEndpoint_>)", localPluginCommEndpoint);
		settingsXml = settingsXml.replaceAll("(?<=<_ScreenshotsDirectory_>).*(?=<\\/_ScreenshotsDirectory_>)", Matcher.quoteReplacement(this.getSnapshotsDirectory().getAbsolutePath()));
		settingsXml = settingsXml.replaceAll("(?<=<_PluginSettingXmlPath_>).*(?=<\\/_PluginSettingXmlPath_>)", Matcher.quoteReplacement(settingsFile.getAbsolutePath()));
		// A null offset is written as the text "null" by string concatenation.
		settingsXml = settingsXml.replaceAll("(?<=<_TimeDifferenceBetweenAgentAndPlugin_>).*(?=<\\/_TimeDifferenceBetweenAgentAndPlugin_>)", timeDifferenceBetweenAgentAndPlugin + "");

		if(this.getPluginId() == PluginInvocation.PLUGIN_ID_ORACLE_EBS) {
			String oracleIeDriverPath = Configuration.getAgentDataDir().getAbsolutePath() + File.separator + "libs" + File.separator + "Drivers" + File.separator + "OracleEBS" + File.separator + "OracleIEDriverLauncher.exe";
			// The value is quoted here because each map value is later used as a regex replacement
			// string in the loop below.
			driverExecutables.put("IEDriverPath", Matcher.quoteReplacement(oracleIeDriverPath));
			System.out.println("Setting OracleIEDriverPath : " + oracleIeDriverPath);
		}
		
		// Fill self-closing driver elements, e.g. <Key /> becomes <Key>path</Key>
		for (Map.Entry<String, String> driverPath : driverExecutables.entrySet())
		{
			settingsXml = settingsXml.replaceAll("(<" + Pattern.quote(driverPath.getKey()) + " \\/>)", "<" + driverPath.getKey() + ">" + driverPath.getValue() + "</" + driverPath.getKey() + ">");
		}

		// Both directories are always blanked, whatever the caller passed.
		settingsXml = settingsXml.replaceAll("(?<=<_IOSDirectory_>).*(?=<\\/_IOSDirectory_>)", "");
		settingsXml = settingsXml.replaceAll("(?<=<_AdbDirectory_>).*(?=<\\/_AdbDirectory_>)", "");
		// customLibraryFolderPath must be non-null, since its absolute path is read
		// unconditionally.
		settingsXml = settingsXml.replaceAll("(?<=<_CustomLibraryFolderPath_>).*(?=<\\/_CustomLibraryFolderPath_>)", Matcher.quoteReplacement(customLibraryFolderPath.getAbsolutePath()));
		if (pCloudy_Capabilities != null)
		{
			// The same capabilities file fills both the mobility and the Appium capabilities tags.
			settingsXml = settingsXml.replaceAll("(?<=<pCloudy_MobilityCapabilities>).*(?=<\\/pCloudy_MobilityCapabilities>)", Matcher.quoteReplacement(pCloudy_Capabilities.getAbsolutePath()));
			settingsXml = settingsXml.replaceAll("(?<=<pCloudy_AppiumCapabilities>).*(?=<\\/pCloudy_AppiumCapabilities>)", Matcher.quoteReplacement(pCloudy_Capabilities.getAbsolutePath()));
			System.out.println("pCloudy_Capabilities File Path :: "+ pCloudy_Capabilities.getAbsolutePath());
		}

		if (pcloudyScreenshotsDir != null)
		{
			// Runs after the earlier screenshots replacement, so a given pCloudy directory
			// overrides the installation's Screenshots folder.
			settingsXml = settingsXml.replaceAll("(?<=<_ScreenshotsDirectory_>).*(?=<\\/_ScreenshotsDirectory_>)", Matcher.quoteReplacement(pcloudyScreenshotsDir.getAbsolutePath()));
			System.out.println("pCloudy Screenshot Dir Path :: "+ pcloudyScreenshotsDir.getAbsolutePath());
		}

		
		
		try (FileOutputStream fos = new FileOutputStream(settingsFile))
		{
			// The rewritten text is written as UTF-8, replacing any content in the temp file.
			fos.write(settingsXml.getBytes(StandardCharsets.UTF_8));		
		}
		
		return settingsFile;
	}
	
	private File getSnapshotsDirectory() throws IOException 
	{
		return new File(this.getPluginInstallationDirectory(), "Screenshots");
	}


	
}
