/*
 * Runs the packaged jar in child JVMs to check installation and a registry read. The first two
 * tests start CLI_Startup from a jar named with or without an encoded token, then check what lands
 * in a fresh home folder and whether the launcher script is run. The third runs com.valdetro.Test
 * against a registry text file named by REG_STAND_IN_FILE, once holding a version line and once
 * given no file at all.
 */
package com.valdetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdetro.util.EncodeDecode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class InstallAndRegistryTest {

	@Test
	public void installsFromTheTokenedJarAndStartsTheLauncher() throws Exception {
		File home = BuiltJar.newHome();
		// The decoded token is an id, the separator @#@ and a server URL; its base64 goes into the
		// jar name after the first underscore, as TokenParserTest checks.
		String token = EncodeDecode.base64Encode("Local_abc12@#@http://127.0.0.1:9/some/path");
		File jar = new File(home, "Downloaded_" + token + ".jar");
		Files.copy(BuiltJar.JAR.toPath(), jar.toPath());
		File report = new File(home, "osascript.log");

		BuiltJar run = BuiltJar.run(home, Map.of("OSASCRIPT_STAND_IN_LOG", report.getAbsolutePath()),
				"-cp", jar.getAbsolutePath(), "com.valdetro.sshTeleportingTunnel.CLI_Startup");

		assertEquals(run.output, 0, run.exitCode);
		assertTrue(run.output, run.output.contains("Installation Finished"));
		File installed = new File(home, "SSTS/OpKey/OpkeyTeleportingTunnel");
		// The installed jar is compared with the built jar by size only.
		assertEquals(Files.size(BuiltJar.JAR.toPath()), new File(installed, "OpkeyTeleportingTunnel.jar").length());
		assertTrue(new File(installed, "OpkeyTeleportingTunnelVersion.txt").isFile());
		// The applet must come out executable, since the launcher is started through it.
		assertTrue(new File(home, "SSTS/OpKey/URLProtocol/OpkeyTunnelLauncher.app/Contents/MacOS/applet").canExecute());
		assertTrue(new File(home, "SSTS/OpKey/OpkeyTeleportingTunnel.log").length() > 0);
		// The launcher is started without waiting for it.
		for (int i = 0; i < 50 && !report.exists(); i++)
			Thread.sleep(100);
		// If the report file still doesn't exist after about five seconds (50 waits of 100 ms),
		// readAllBytes throws and the test fails there.
		String reported = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
		// The osascript program on PATH writes its arguments to the file named by
		// OSASCRIPT_STAND_IN_LOG; the launcher must get the prefix OpKeyTeleportingTunnel:
		// followed by the same base64 token.
		assertTrue(reported, reported.contains("Scripts/main.scpt with arguments: OpKeyTeleportingTunnel:" + token));
	}

	@Test
	public void aJarNameWithoutTokenEndsTheInstall() throws Exception {
		File home = BuiltJar.newHome();
		File report = new File(home, "osascript.log");
		BuiltJar run = BuiltJar.run(home, Map.of("OSASCRIPT_STAND_IN_LOG", report.getAbsolutePath()),
				"-cp", BuiltJar.JAR.getAbsolutePath(), "com.valdetro.sshTeleportingTunnel.CLI_Startup");
		// Without a token in the jar name the run still exits 0, yet no session starts and
		// osascript is never called.
		assertEquals(0, run.exitCode);
		assertFalse(run.output, run.output.contains("Starting OpKey Teleporting Tunnel"));
		assertFalse(report.exists());
	}

	@Test
	public void readsTheChromeMajorVersionFromTheRegistry() throws Exception {
		File home = BuiltJar.newHome();
		File registry = new File(home, "registry.txt");
		// One tab-separated line of key, value name and data; the run must print only the major
		// part, 120 of 120.0.6099.109, as its last line.
		Files.write(registry.toPath(), "HKEY_CURRENT_USER\\Software\\Google\\Chrome\\BLBeacon\tVersion\t120.0.6099.109\n".getBytes(StandardCharsets.UTF_8));
		BuiltJar found = BuiltJar.run(home, Map.of("REG_STAND_IN_FILE", registry.getAbsolutePath()),
				"-cp", BuiltJar.JAR.getAbsolutePath(), "com.valdetro.Test");
		assertTrue(found.output, found.output.trim().endsWith("\n120"));

		// The second run gets no REG_STAND_IN_FILE at all, and must end with exit code 1 and the
		// program's own message.
		Files.write(registry.toPath(), new byte[0]);
		BuiltJar missing = BuiltJar.run(home, Collections.emptyMap(), "-cp", BuiltJar.JAR.getAbsolutePath(), "com.valdetro.Test");
		assertEquals(1, missing.exitCode);
		assertTrue(missing.output, missing.output.contains("Chrome Version not found."));
	}
}
