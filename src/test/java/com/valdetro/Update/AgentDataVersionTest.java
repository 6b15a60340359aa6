/*
 * Checks UpdateManager.shouldUpdateAgentData, which compares a plugin's line in the installed
 * AgentDataVersion.txt with its line in the latest file.
 */
package com.valdetro.Update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdetro.BuiltJar;
import com.valdetro.IUserInterface;
import com.valdetro.util.Configuration;
import com.valdetro.util.Enums;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class AgentDataVersionTest {

	@Test
	public void aPluginIsUpdatedWhenMissingOrOlderThanTheLatest() throws Exception {
		UpdateManager manager = new UpdateManager(Enums.EnvironmentType.Prod, null, (IUserInterface) null);
		File installed = new File(Configuration.getAgentDataDir(), "AgentDataVersion.txt");
		File latest = new File(BuiltJar.newHome(), "AgentDataVersion.txt");
		Files.write(latest.toPath(), "Utility.zip:1.5\r\nOpKey OracleEBS.zip:2\r\nlibs.zip:1.0\r\n".getBytes(StandardCharsets.UTF_8));
		// With no installed file, even libs.zip at the same 1.0 is reported as needing an update.
		installed.delete();
		assertTrue(manager.shouldUpdateAgentData("libs.zip", latest));

		Files.write(installed.toPath(), "Utility.zip:1.4\r\nOpKey OracleEBS.zip:2.0\r\nlibs.zip:1.0\r\n".getBytes(StandardCharsets.UTF_8));
		// Utility.zip at 1.4 is older than the latest 1.5, so it updates.
		assertTrue(manager.shouldUpdateAgentData("Utility.zip", latest));
		// 2.0 installed against 2 in the latest file counts as equal here, so no update.
		assertFalse(manager.shouldUpdateAgentData("OpKey OracleEBS.zip", latest));
		assertFalse(manager.shouldUpdateAgentData("libs.zip", latest));
		// Web.zip, listed in neither file, gives false.
		assertFalse(manager.shouldUpdateAgentData("Web.zip", latest));
	}
}
