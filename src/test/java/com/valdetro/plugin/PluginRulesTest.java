/*
 * Checks PluginInvocation's rules for which plugin archives a run needs and how plugin processes
 * are started, and that PluginStarter.start fills the settings XML with paths of this machine. The
 * start tests use either a shell script named java that echoes its arguments or a RecordingStarter
 * whose process only prints the Java version, so no real plugin runs.
 */
package com.valdetro.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.valdetro.BuiltJar;
import com.valdetro.DTOs.SpockPluginCommunicationDTO;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

public class PluginRulesTest {

	/**
	 * A DTO with only its PluginId set, enough to name a plugin in the request arrays below.
	 */
	private static SpockPluginCommunicationDTO plugin(UUID id) {
		SpockPluginCommunicationDTO dto = new SpockPluginCommunicationDTO();
		dto.PluginId = id;
		return dto;
	}

	@Test
	public void pluginsOnTopOfWebAlsoNeedWebAndLibsComesLast() {
		// Web.zip follows Salesforce.zip, the plugin that builds on it, and comes before
		// Utility.zip; libs.zip closes the list.
		assertArrayEquals(new String[] { "Salesforce.zip", "Web.zip", "Utility.zip", "libs.zip" }, PluginInvocation.getRequiredPluginNames(
				new SpockPluginCommunicationDTO[] { plugin(PluginInvocation.PLUGIN_ID_SALESFORCE), plugin(PluginInvocation.PLUGIN_ID_Utility_Plugin) }));
		// Even an empty request needs libs.zip alone.
		assertArrayEquals(new String[] { "libs.zip" }, PluginInvocation.getRequiredPluginNames(new SpockPluginCommunicationDTO[0]));
	}

	@Test
	public void onJava9TheModuleFlagComesBeforeTheJar() throws Exception {
		File dir = BuiltJar.newHome();
		File java = new File(dir, "java");
		// The script echoes its arguments, so the process output is the exact command line
		// startPlugin built.
		Files.write(java.toPath(), "#!/bin/sh\necho \"$@\"\n".getBytes(StandardCharsets.UTF_8));
		java.setExecutable(true);
		// getFields returns only public fields, so each public PLUGIN_ID constant is tried except
		// the two excluded below.
		for (java.lang.reflect.Field field : PluginInvocation.class.getFields()) {
			// The web driver has no starter of its own, and Oracle EBS starts a Windows launcher.
			if (field.getName().startsWith("PLUGIN_ID") && !field.getName().matches("PLUGIN_ID_(WEBDRIVER|ORACLE_EBS)")) {
				// Major version 9 is the case under test; the expected text after -jar starts with
				// a slash, so the jar path given must be absolute.
				Process p = PluginInvocation.startPlugin((UUID) field.get(null), java.getAbsolutePath(), 9, "<Settings/>", "localhost:1", 1, 0L, new HashMap<>(),
						dir, UUID.randomUUID(), null, null, null);
				// Reading to the end of the stream also waits for the echo script to finish.
				String args = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(field.getName() + ": " + args, args.contains("--add-modules java.se.ee -jar /"));
			}
		}
	}

	/** A starter whose process only shows that it started; the settings file is what is checked. */
	static class RecordingStarter extends PluginStarter {
		final File dir;

		RecordingStarter(File dir) {
			this.dir = dir;
		}

		/**
		 * Reuses an existing plugin id constant so the starter has a valid id.
		 */
		public UUID getPluginId() { return PluginInvocation.PLUGIN_ID_APPIUM; }
		public String getPluginName() { return "Recording"; }
		/**
		 * java -version ends quickly, so waitFor in the test returns without a real plugin.
		 */
		public String[] getProcessStartArgs() { return new String[] { BuiltJar.JAVA, "-version" }; }
		/**
		 * This folder is never created; only its absolute path is expected back in
		 * _DefaultPluginLocation_.
		 */
		public File getPluginInstallationDirectory() { return new File(dir, "install"); }
		/**
		 * Any session id maps to dir.
		 */
		public File getPluginSessionDirectory(UUID sessionID) { return dir; }
	}

	@Test
	public void settingsXmlIsFilledForThisMachine() throws Exception {
		File dir = BuiltJar.newHome();
		RecordingStarter starter = new RecordingStarter(dir);
		Map<String, String> drivers = new HashMap<>();
		drivers.put("ChromeDriverPath", "/drivers/chromedriver");
		// Each tag starts with a value start is expected to replace: remote paths and endpoint, an
		// iOS folder, and an empty ChromeDriverPath element to fill from the drivers map.
		String xml = "<Settings>\n<_DefaultPluginLocation_>remote</_DefaultPluginLocation_>\n<_CommunicationEndpoint_>remote:1</_CommunicationEndpoint_>\n"
				+ "<_ScreenshotsDirectory_>remote</_ScreenshotsDirectory_>\n<_PluginSettingXmlPath_></_PluginSettingXmlPath_>\n"
				+ "<_TimeDifferenceBetweenAgentAndPlugin_>0</_TimeDifferenceBetweenAgentAndPlugin_>\n<_IOSDirectory_>/remote/ios</_IOSDirectory_>\n"
				+ "<_CustomLibraryFolderPath_></_CustomLibraryFolderPath_>\n<pCloudy_AppiumCapabilities></pCloudy_AppiumCapabilities>\n<ChromeDriverPath />\n</Settings>";
		File capabilities = new File(dir, "caps.txt");
		File shots = new File(dir, "shots");
		// Endpoint localhost:4242, time difference 1500, the drivers map, the libraries folder,
		// capability file and screenshots folder are the arguments checked below; waitFor lets the
		// java -version process end.
		starter.start(xml, "localhost:4242", 7, 1500L, drivers, new File(dir, "libs"), UUID.randomUUID(), null, capabilities, shots).waitFor();

		String written = new String(Files.readAllBytes(starter.settingsXml.toPath()), StandardCharsets.UTF_8);
		assertTrue(written, written.contains("<_DefaultPluginLocation_>" + new File(dir, "install").getAbsolutePath() + "</"));
		assertTrue(written, written.contains("<_CommunicationEndpoint_>localhost:4242</"));
		assertTrue(written, written.contains("<_ScreenshotsDirectory_>" + shots.getAbsolutePath() + "</"));
		assertTrue(written, written.contains("<_PluginSettingXmlPath_>" + starter.settingsXml.getAbsolutePath() + "</"));
		assertTrue(written, written.contains("<_TimeDifferenceBetweenAgentAndPlugin_>1500</"));
		// The iOS folder sent in is cleared, not kept.
		assertTrue(written, written.contains("<_IOSDirectory_></_IOSDirectory_>"));
		assertTrue(written, written.contains("<_CustomLibraryFolderPath_>" + new File(dir, "libs").getAbsolutePath() + "</"));
		assertTrue(written, written.contains("<pCloudy_AppiumCapabilities>" + capabilities.getAbsolutePath() + "</"));
		// The self-closed ChromeDriverPath element becomes a full element holding the map's value
		// for that key.
		assertTrue(written, written.contains("<ChromeDriverPath>/drivers/chromedriver</ChromeDriverPath>"));
	}
}
