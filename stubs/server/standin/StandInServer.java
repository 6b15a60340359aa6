package standin;

import com.google.gson.Gson;
import com.valdetro.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.xml.sax.InputSource;

/**
 * STAND-IN for the server that commands this agent, which is not part of this project. It does
 * the real work of each call the agent makes, on this machine: the token and argument calls, the
 * file and library downloads, an SSH server for the port forwards, and the agent's listeners for
 * each plugin (settings, log sink, communication) with the channel's framing.
 *
 * Settings (system properties): standin.host (default 127.0.0.1), standin.httpPort and
 * standin.sshPort (default: free ports), standin.jar (the tunnel jar it serves, default the built
 * one), standin.tunnelVersion (default: the version that jar holds), standin.forwarding (the
 * session's UseSSHPortForwarding, default true), standin.pluginSeconds (how long the stand-in
 * plugins run, default 10), standin.libraryFileName (default CustomKeywords),
 * standin.sshKey (the API key whose password the SSH server accepts, default the one handed out),
 * standin.previewArgs (whether preview arguments are sent, default true).
 */
public class StandInServer {

	static final String UTILITY_ID = "b7fbee14-25f5-4442-a3c0-9988370e47c9";
	static final String SALESFORCE_ID = "602f8bc5-5f20-42ba-a9ee-f4d782fb7812";
	private static final String AGENT_DATA = "Downloads/Updates/OpKeyTeleportingTunnel/AgentData";

	public final String host = System.getProperty("standin.host", "127.0.0.1");
	public final List<String> events = Collections.synchronizedList(new ArrayList<>());
	public final String userName = "standin-user";
	public final String url;
	public final String token;
	public final String previewToken;
	public final int serviceRepositoryProxyPort;
	public final int previewProxyPort;
	private final String apiKey = UUID.randomUUID().toString();
	private final UUID sessionId = UUID.randomUUID();
	private final UUID libraryId = UUID.randomUUID();
	private final byte[] library = ("stand-in custom keyword library " + libraryId).getBytes(StandardCharsets.UTF_8);
	private final Path files = Files.createTempDirectory("stand-in-files");
	private final List<Map<String, Object>> plugins = new ArrayList<>();
	private final Server http;
	private final SshServer ssh;
	private final Gson gson = new Gson();

	public StandInServer() throws Exception {
		http = new Server(new InetSocketAddress(host, Integer.getInteger("standin.httpPort", 0)));
		http.setHandler(new AbstractHandler() {
			@Override
			public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
				base.setHandled(true);
				answer(target, request, response);
			}
		});
		http.start();
		url = "http://" + host + ":" + ((ServerConnector) http.getConnectors()[0]).getLocalPort();
		token = tokenFor(url, "");
		previewToken = tokenFor(url, "@#@ServiceRepositoryPreview");

		ssh = SshServer.setUpDefaultServer();
		ssh.setHost(host);
		ssh.setPort(Integer.getInteger("standin.sshPort", 0));
		ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		ssh.setPasswordAuthenticator((user, given, session) -> {
			String password = authorization(System.getProperty("standin.sshKey", apiKey));
			event("ssh login " + (password.equals(given) ? "accepted" : "refused") + " for " + user);
			return password.equals(given);
		});
		ssh.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		ssh.start();
		serviceRepositoryProxyPort = Utils.findFreePort();
		previewProxyPort = Utils.findFreePort();

		addPlugin(UTILITY_ID, "Utility");
		addPlugin(SALESFORCE_ID, "Salesforce");
		writeFiles();
		System.out.println("Stand-in server: HTTP " + url + ", SSH port " + ssh.getPort()
				+ ", ServiceRepositoryProxyPort " + serviceRepositoryProxyPort + ", preview proxy port " + previewProxyPort);
		System.out.println("Token: " + token);
		System.out.println("Preview token: " + previewToken);
	}

	public static void main(String[] args) throws Exception {
		new StandInServer().http.join();
	}

	public void stop() throws Exception {
		http.stop();
		ssh.stop(true);
	}

	/** base64 of Local_<id>@#@<url>[@#@mode]; an id is drawn until the token is safe in a file name. */
	private static String tokenFor(String url, String mode) {
		String encoded;
		do {
			encoded = Base64.getEncoder().encodeToString(("Local_" + UUID.randomUUID() + "@#@" + url + mode).getBytes(StandardCharsets.UTF_8));
		} while (encoded.contains("/") || encoded.contains("+"));
		return encoded;
	}

	private String plainToken(String encoded) {
		return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8).split("@#@")[0];
	}

	void event(String text) {
		events.add(text);
		System.out.println("[stand-in] " + text);
	}

	/** base64 of <user>:<key>, the SSH password and the library download's authorization. */
	private String authorization(String key) {
		return Base64.getEncoder().encodeToString((userName + ":" + key).getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- HTTP

	private void answer(String target, HttpServletRequest request, HttpServletResponse response) throws IOException {
		String tokenParam = request.getParameter("token");
		event("HTTP " + target + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
		switch (target) {
		case "/SpockAgentApi/UpdateTokenStatus":
		case "/SpockAgentApi/UpdateTokenStatusForServiceRepositoryApiPreview":
		case "/SpockAgentApi/UpdateProxyStatusForServiceRepositoryPreview":
			response.setStatus(200);
			return;
		case "/SpockAgentApi/RemoveTokenForServiceRepositoryApiPreview":
			event("token removed: " + tokenParam);
			response.setStatus(200);
			return;
		case "/SpockAgentApi/GetArgJson":
			if (plainToken(token).equals(tokenParam))
				send(response, gson.toJson(sessionArgs()).getBytes(StandardCharsets.UTF_8));
			else
				response.setStatus(404);
			return;
		case "/SpockAgentApi/GetArgJsonForServiceRepositoryApiPreview":
			if (plainToken(previewToken).equals(tokenParam) && Boolean.parseBoolean(System.getProperty("standin.previewArgs", "true")))
				send(response, gson.toJson(credentials(previewProxyPort)).getBytes(StandardCharsets.UTF_8));
			else
				response.setStatus(404);
			return;
		case "/api/SpockAttachmentApi/GetLibraryFile":
			if (("AuthenticationWithAPI " + authorization(apiKey)).equals(request.getHeader("Authorization")) && "Agent".equals(request.getHeader("Client"))
					&& libraryId.toString().equals(request.getParameter("fId")))
				send(response, library);
			else
				response.setStatus(401);
			return;
		case "/api/SpockAttachmentApi/GetFile":
			Path file = files.resolve(request.getParameter("resourcePath").replace('\\', '/').replaceFirst("^/+", ""))
					.resolve(request.getParameter("fileName")).normalize();
			if (file.startsWith(files) && Files.isRegularFile(file))
				send(response, Files.readAllBytes(file));
			else
				response.setStatus(404);
			return;
		default:
			response.setStatus(404);
		}
	}

	private static void send(HttpServletResponse response, byte[] body) throws IOException {
		response.setStatus(200);
		response.setContentLength(body.length);
		response.getOutputStream().write(body);
	}

	private Map<String, Object> sessionArgs() throws IOException {
		Map<String, Object> args = credentials(serviceRepositoryProxyPort);
		args.put("Browser", "chrome");
		args.put("CloudType", "NotCloud");
		args.put("UseSSHPortForwarding", Boolean.parseBoolean(System.getProperty("standin.forwarding", "true")));
		args.put("SpockPluginCommunication", plugins);
		Map<String, Object> lib = new LinkedHashMap<>();
		lib.put("F_ID", libraryId.toString());
		lib.put("FileName", System.getProperty("standin.libraryFileName", "CustomKeywords"));
		lib.put("Extension", ".jar");
		lib.put("PluginID", UTILITY_ID);
		try {
			lib.put("MD5_Check", Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(library)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		args.put("CustumKeywordAssociatedLibraries", List.of(lib));
		args.put("AttachmentAssociatedLibraries", List.of());
		args.put("CodedFLAssociatedLibraries", List.of());
		return args;
	}

	private Map<String, Object> credentials(int proxyPort) {
		Map<String, Object> args = new LinkedHashMap<>();
		args.put("Domain", url + "/");
		args.put("ServerHostAddress", host);
		args.put("ServerListenerPort", ssh.getPort());
		args.put("UserName", userName);
		args.put("ApiKey", apiKey);
		args.put("ServiceRepositoryProxyPort", proxyPort);
		return args;
	}

	// ---------------------------------------------------------------- files

	private void writeFiles() throws Exception {
		File builtJar = new File(System.getProperty("standin.jar", "target/OpkeyTeleportingTunnel-v2-jar-with-dependencies.jar"));
		String version;
		try (JarFile jar = new JarFile(builtJar)) {
			version = new String(jar.getInputStream(jar.getEntry("InstallationFiles/OpkeyTeleportingTunnelVersion.txt")).readAllBytes(), StandardCharsets.UTF_8).trim();
		}
		Path downloads = Files.createDirectories(files.resolve("Downloads/Updates/OpKeyTeleportingTunnel"));
		Files.copy(builtJar.toPath(), files.resolve("Downloads/OpkeyTeleportingTunnel-v2-jar-with-dependencies.jar"));
		Files.writeString(downloads.resolve("OpKeyTeleportingTunnelVersion.txt"), System.getProperty("standin.tunnelVersion", version));

		Path agentData = Files.createDirectories(files.resolve(AGENT_DATA));
		Files.writeString(agentData.resolve("AgentDataVersion.txt"), "Utility.zip:1.0\r\nSalesforce.zip:1.0\r\nWeb.zip:1.0\r\nlibs.zip:1.0\r\n");
		zip(agentData.resolve("Utility.zip"), "Utility/utility-0.1.jar");
		zip(agentData.resolve("Salesforce.zip"), "Salesforce/Salesforceplugin-0.1.jar");
		zip(agentData.resolve("Web.zip"), "Web/Web-3.141.59.jar");
		zip(agentData.resolve("libs.zip"), "libs/PluginBase/opkey-pluginbase-v2.0-jar-with-dependencies.jar");
	}

	/** A zip holding one stand-in plugin jar, built from StandInPlugin's own class. */
	private static void zip(Path zipFile, String jarEntry) throws IOException {
		ByteArrayOutputStream jarBytes = new ByteArrayOutputStream();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, StandInPlugin.class.getName());
		try (JarOutputStream jar = new JarOutputStream(jarBytes, manifest);
				InputStream cls = StandInServer.class.getResourceAsStream("/standin/StandInPlugin.class")) {
			jar.putNextEntry(new JarEntry("standin/StandInPlugin.class"));
			cls.transferTo(jar);
		}
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile))) {
			zip.putNextEntry(new ZipEntry(jarEntry));
			zip.write(jarBytes.toByteArray());
		}
	}

	// ---------------------------------------------------------------- agent listeners

	private void addPlugin(String pluginId, String name) throws IOException {
		Map<String, Object> plugin = new LinkedHashMap<>();
		plugin.put("SessionId", sessionId.toString());
		plugin.put("PluginId", pluginId);
		plugin.put("FcFrTcpEndpoint", host + ":" + listen(name + " communication", socket -> event(name + " communication channel connected")));
		plugin.put("SettingsXmlTcpEndpoint", host + ":" + listen(name + " settings", socket -> sendSettings(name, socket)));
		plugin.put("LogSinkTcpEndpoint", host + ":" + listen(name + " log sink", socket -> {
			String msg;
			while ((msg = readFrame(socket.getInputStream())) != null)
				event("log sink " + name + ": " + logLine(msg));
		}));
		plugins.add(plugin);
	}

	interface Connection {
		void serve(Socket socket) throws Exception;
	}

	/** Listens on a free port of the host and serves each connection on its own thread. */
	private int listen(String what, Connection connection) throws IOException {
		ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getByName(host));
		Thread acceptor = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					Thread worker = new Thread(() -> {
						try (Socket s = socket) {
							connection.serve(s);
						} catch (Exception e) {
							event(what + " connection ended: " + e);
						}
					});
					worker.setDaemon(true);
					worker.start();
				} catch (IOException e) {
					return;
				}
			}
		}, what);
		acceptor.setDaemon(true);
		acceptor.start();
		return server.getLocalPort();
	}

	private void sendSettings(String name, Socket socket) throws Exception {
		OutputStream out = socket.getOutputStream();
		writeFrame(out, "<xml><currentTimeInAgent>" + System.currentTimeMillis() + "</currentTimeInAgent></xml>");
		writeFrame(out, "<Settings>\n"
				+ "<PluginName>" + name + "</PluginName>\n"
				+ "<_DefaultPluginLocation_></_DefaultPluginLocation_>\n"
				+ "<_CommunicationEndpoint_></_CommunicationEndpoint_>\n"
				+ "<_ScreenshotsDirectory_></_ScreenshotsDirectory_>\n"
				+ "<_PluginSettingXmlPath_></_PluginSettingXmlPath_>\n"
				+ "<_TimeDifferenceBetweenAgentAndPlugin_></_TimeDifferenceBetweenAgentAndPlugin_>\n"
				+ "<_IOSDirectory_>agent-side</_IOSDirectory_>\n"
				+ "<_AdbDirectory_>agent-side</_AdbDirectory_>\n"
				+ "<_CustomLibraryFolderPath_></_CustomLibraryFolderPath_>\n"
				+ "<ChromeDriverPath />\n"
				+ "<_RunSeconds_>" + Integer.getInteger("standin.pluginSeconds", 10) + "</_RunSeconds_>\n"
				+ "</Settings>");
		event(name + " settings sent");
		String reply;
		while ((reply = readFrame(socket.getInputStream())) != null)
			event(name + " settings reply: " + reply);
	}

	/** One frame: a 4-byte little-endian length, then that many bytes of UTF-8 text. */
	static void writeFrame(OutputStream out, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).array());
		out.write(body);
		out.flush();
	}

	/** The next frame's text, or null at the end of the stream. */
	/** The text of a log sink message, parsed as XML as the server does; a malformed one is named so. */
	static String logLine(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement().getTextContent();
		} catch (Exception e) {
			return "malformed message " + xml;
		}
	}

	static String readFrame(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] length = new byte[4];
		try {
			data.readFully(length);
		} catch (java.io.EOFException end) {
			return null;
		}
		byte[] body = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
		data.readFully(body);
		return new String(body, StandardCharsets.UTF_8);
	}
}
