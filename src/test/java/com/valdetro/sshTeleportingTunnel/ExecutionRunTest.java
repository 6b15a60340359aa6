/*
 * Runs whole sessions of the packaged jar against a StandInServer inside this JVM: installs the
 * jar into a fresh home, then runs CLI_Startup from the installed copy with a token, the java path
 * and major version 17. System properties named standin.* change the server's behaviour between
 * runs, and each test clears what it set in finally so later runs see the defaults. Results are
 * checked through the program output, the exit code and the events list the server records.
 */
package com.valdetro.sshTeleportingTunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdetro.BuiltJar;
import com.valdetro.util.EncodeDecode;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInServer;

public class ExecutionRunTest {

	private static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		System.setProperty("standin.pluginSeconds", "8");
		server = new StandInServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * The install is a plain CLI_Startup run with the token in the jar name, as in
	 * InstallAndRegistryTest, and must exit 0 before any session runs.
	 */
	static File install(StandInServer server) throws Exception {
		File home = BuiltJar.newHome();
		File jar = new File(home, "Downloaded_" + server.token + ".jar");
		Files.copy(BuiltJar.JAR.toPath(), jar.toPath());
		assertEquals(0, BuiltJar.run(home, Collections.emptyMap(), "-cp", jar.getAbsolutePath(), "com.valdetro.sshTeleportingTunnel.CLI_Startup").exitCode);
		return home;
	}

	static BuiltJar runSession(File home, String token) throws Exception {
		// Starts the jar the install placed in the home, passing token, java path and major
		// version 17 as program arguments.
		return BuiltJar.run(home, Collections.emptyMap(), "-cp", new File(home, "SSTS/OpKey/OpkeyTeleportingTunnel/OpkeyTeleportingTunnel.jar").getAbsolutePath(),
				"com.valdetro.sshTeleportingTunnel.CLI_Startup", token, BuiltJar.JAVA, "17");
	}

	/** Sends a request through the remote forward of ServiceRepositoryProxyPort until it answers. */
	static int requestThroughProxy(StandInServer server, int proxyPort) throws Exception {
		URL target = new URL(server.url + "/SpockAgentApi/UpdateTokenStatus?token=through-proxy");
		// Up to 600 tries 100 ms apart, about a minute, since the forward exists only once the
		// session has set it up; -1 means it never answered.
		for (int i = 0; i < 600; i++) {
			try {
				// A refused connection or other IOException leads to another try, while any HTTP
				// status, even an error, is returned at once.
				HttpURLConnection c = (HttpURLConnection) target.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(server.host, proxyPort)));
				return c.getResponseCode();
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
		return -1;
	}

	@Test
	public void runsTheSessionThenRunsItAgainWithoutForwardingOrDownloads() throws Exception {
		File home = install(server);
		// Started before the session because runSession blocks until the child JVM ends, and the
		// forward only lives while the session runs.
		CompletableFuture<Integer> proxied = CompletableFuture.supplyAsync(() -> {
			try {
				return requestThroughProxy(server, server.serviceRepositoryProxyPort);
			} catch (Exception e) {
				return -1;
			}
		});
		BuiltJar first = runSession(home, server.token);
		assertEquals(first.output, 0, first.exitCode);
		// get waits for the proxy loop; 200 shows the request crossed the forwarded port to the
		// server.
		assertEquals(200, (int) proxied.get());
		assertTrue(server.events.contains("HTTP /SpockAgentApi/UpdateTokenStatus?token=through-proxy"));
		assertTrue(first.output, first.output.contains("Updating Utility..."));
		assertTrue(first.output, first.output.contains("Execution Completed"));
		assertTrue(server.events.contains("Utility settings reply: <xml><SettingsChannelMsg>Settings Received. Now the SettingsChannel can be closed</SettingsChannelMsg></xml>"));
		assertTrue(server.events.contains("log sink Utility: Utility stand-in plugin finished"));
		assertTrue(server.events.stream().anyMatch(e -> e.startsWith("log sink Utility: Utility status page: http://") && e.endsWith("?plugin=Utility&state=<running>")));
		// The printed output must not show an ApiKey as a 36-character hex id with dashes.
		assertFalse(first.output, first.output.matches("(?s).*\"ApiKey\":\"[0-9a-f-]{36}.*"));
		assertTrue(server.events.contains("log sink Salesforce: Salesforce stand-in plugin finished"));
		assertTrue(server.events.contains("Salesforce communication channel connected"));
		File sessions = new File(home, "SSTS/OpKey/OpkeyTeleportingTunnel/SpockAgentSessions");
		// The home is new, so only the first run's session folder exists at this point.
		File library = new File(sessions.listFiles()[0], "Utility/UserLibraries/CustomKeywords.jar");
		assertTrue(new String(Files.readAllBytes(library.toPath())).startsWith("stand-in custom keyword library"));

		// With forwarding turned off on the server and the plugins already installed, the second
		// run must complete without updates or SSH forwarding.
		System.setProperty("standin.forwarding", "false");
		try {
			// Cleared so the Utility check below can only match the second run.
			server.events.clear();
			BuiltJar second = runSession(home, server.token);
			assertTrue(second.output, second.output.contains("Execution Completed"));
			assertFalse(second.output, second.output.contains("Updating"));
			assertFalse(second.output, second.output.contains("Using SSH Port Forwarding"));
			assertTrue(server.events.contains("log sink Utility: Utility stand-in plugin finished"));
		} finally {
			System.clearProperty("standin.forwarding");
		}
	}

	@Test
	public void errorPathsEndWithTheProgramsOwnMessage() throws Exception {
		File home = install(server);
		// Nothing listens on a port right after findFreePort closes it, so the download fails with
		// a refused connection.
		String downToken = EncodeDecode.base64Encode("Local_down@#@http://127.0.0.1:" + com.valdetro.util.Utils.findFreePort());
		BuiltJar down = runSession(home, downToken);
		assertTrue(down.output, down.output.contains("Unable to download files from Amazon S3 CDN.") && down.output.contains("Connection refused"));

		// A library name with .. parts; the program appends .jar and must refuse the name with its
		// own message.
		System.setProperty("standin.libraryFileName", "../../outside");
		try {
			BuiltJar escaping = runSession(home, server.token);
			assertTrue(escaping.output, escaping.output.contains("Invalid library file name: ../../outside.jar"));
		} finally {
			System.clearProperty("standin.libraryFileName");
		}

		// A key the server refuses at login; the run must report an SshException and never reach
		// Execution Completed.
		System.setProperty("standin.sshKey", "another key");
		try {
			BuiltJar refused = runSession(home, server.token);
			assertTrue(server.events.stream().anyMatch(e -> e.startsWith("ssh login refused")));
			assertTrue(refused.output, refused.output.contains("SshException"));
			assertFalse(refused.output, refused.output.contains("Execution Completed"));
		} finally {
			System.clearProperty("standin.sshKey");
		}
	}
}
