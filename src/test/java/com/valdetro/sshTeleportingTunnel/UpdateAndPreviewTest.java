/*
 * Checks the tunnel jar's self-update and preview mode against a StandInServer that serves version
 * 2.10. One test runs a full session and expects a download and relaunch, one compares version
 * strings, one checks that an interrupted wait fails with an IOException. The last drives
 * TeleportingTunnelHelper's preview steps in order: get arguments, start proxy and tunnel, report
 * proxy status, then remove the token and close the connectors.
 */
package com.valdetro.sshTeleportingTunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valdetro.BuiltJar;
import com.valdetro.DTOs.SpockServiceRepositoryPreviewTunnelInfo;
import com.valdetro.TokenParser;
import com.valdetro.Update.UpdateManager;
import com.valdetro.closables.CommunicationProcess;
import com.valdetro.util.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

public class UpdateAndPreviewTest {

	private static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// tunnelVersion is cleared once the server is built, even if building fails, so it can't
		// reach later servers; pluginSeconds stays set.
		System.setProperty("standin.tunnelVersion", "2.10");
		System.setProperty("standin.pluginSeconds", "2");
		try {
			server = new StandInServer();
		} finally {
			System.clearProperty("standin.tunnelVersion");
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void aNewerServedVersionIsDownloadedAndRelaunchedThroughTheCli() throws Exception {
		File home = ExecutionRunTest.install(server);
		BuiltJar run = ExecutionRunTest.runSession(home, server.token);
		assertEquals(run.output, 0, run.exitCode);
		// The served 2.10 is newer than what the install left, so the session downloads the new
		// jar and starts it again with the same command-line arguments.
		assertTrue(run.output, run.output.contains("Launching Updated jar using CLI Args"));
		assertTrue(run.output, run.output.contains("Execution Completed"));
		File versionFile = new File(home, "SSTS/OpKey/OpkeyTeleportingTunnel/OpkeyTeleportingTunnelVersion.txt");
		// After the relaunch the version file holds the served version.
		assertEquals("2.10", new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8).trim());
	}

	@Test
	public void versionsCompareMajorThenMinorAsNumbers() throws Exception {
		TokenParser parser = new TokenParser(server.token);
		UpdateManager manager = new UpdateManager(parser.getEnvironment(), parser.url, new CLI_Startup());
		File installed = Configuration.getTeleportingTunnelVersionFile();
		installed.delete();
		// With no version file an update is reported.
		assertTrue(manager.shouldUpdateTunnelJar());
		// Pairs of installed version and expected answer: 2.9 updates because 10 > 9 as numbers,
		// 1.99 updates on its lower major, while 2.10, 2.11 and 3.0 don't.
		String[][] cases = { { "2.9", "true" }, { "2.10", "false" }, { "1.99", "true" }, { "3.0", "false" }, { "2.11", "false" } };
		for (String[] c : cases) {
			Files.write(installed.toPath(), c[0].getBytes(StandardCharsets.UTF_8));
			assertEquals(c[0], Boolean.parseBoolean(c[1]), manager.shouldUpdateTunnelJar());
		}
	}

	@Test
	public void anInterruptedWaitForArgumentsFailsInsteadOfReturningNone() throws Exception {
		TeleportingTunnelHelper helper = new TeleportingTunnelHelper(BuiltJar.JAVA, 17);
		// Points at a port with nothing listening, so no arguments can come from a server.
		TokenParser down = new TokenParser(com.valdetro.util.EncodeDecode.base64Encode("Local_down@#@http://127.0.0.1:" + com.valdetro.util.Utils.findFreePort()));
		for (int i = 0; i < 2; i++) {
			// The interrupt flag is set before each call; the test needs an IOException whose
			// cause is InterruptedException, never a returned value.
			Thread.currentThread().interrupt();
			try {
				Object args = i == 0 ? helper.getArgs(down) : helper.getArgsForServiceRepositoryPreview(down);
				fail("returned " + args);
			} catch (IOException expected) {
				assertTrue(expected.getCause() instanceof InterruptedException);
			}
		}
	}

	@Test
	public void previewServesTheProxyAndRemovesItsTokenOnClose() throws Exception {
		TokenParser parser = new TokenParser(server.previewToken);
		TeleportingTunnelHelper helper = new TeleportingTunnelHelper(BuiltJar.JAVA, 17);
		List<CommunicationProcess> channels = new ArrayList<>();
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured while the arguments are fetched and the real stream restored in
		// finally, so the ApiKey can be checked as not printed.
		System.setOut(new PrintStream(printed, true));
		SpockServiceRepositoryPreviewTunnelInfo args;
		try {
			args = helper.getArgsForServiceRepositoryPreview(parser);
		} finally {
			System.setOut(console);
		}
		assertFalse(printed.toString(), printed.toString().contains(args.ApiKey));
		// The started connectors go into channels, which the test later closes through its first
		// element.
		helper.startServiceRepositoryJettyProxyAndTunnel(args, channels);
		helper.updateProxyStatusForServiceRepositoryPreview(parser);
		try {
			// The request goes through the preview proxy port the tunnel forwards.
			assertEquals(200, ExecutionRunTest.requestThroughProxy(server, server.previewProxyPort));
		} finally {
			// The token is removed before the connectors close, and both steps run even if the
			// request check fails.
			helper.removeTokenForServiceRepositoryPreview(parser);
			channels.get(0).closeConnectors();
		}
		// The plain token is the decoded text before the first @#@, the form the server records in
		// its events.
		String plainToken = new String(java.util.Base64.getDecoder().decode(server.previewToken), StandardCharsets.UTF_8).split("@#@")[0];
		assertTrue(server.events.contains("HTTP /SpockAgentApi/UpdateProxyStatusForServiceRepositoryPreview?token=" + plainToken));
		assertTrue(server.events.contains("token removed: " + plainToken));
	}
}
