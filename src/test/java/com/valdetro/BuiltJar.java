package com.valdetro;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the packaged jar in a child JVM, as a user would, with stubs/ first on PATH and its own
 * home folder.
 */
public class BuiltJar {

	public static final File JAR = new File("target/OpkeyTeleportingTunnel-v2-jar-with-dependencies.jar");
	public static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();

	public final int exitCode;
	public final String output;

	private BuiltJar(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	public static BuiltJar run(File home, Map<String, String> env, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-Djava.awt.headless=true"));
		command.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		pb.environment().put("PATH", new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		pb.environment().put("HOME", home.getAbsolutePath());
		// Reaches the jars the program relaunches too, so none of them writes into the real home.
		pb.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + home.getAbsolutePath());
		pb.environment().putAll(env);
		File log = File.createTempFile("run", ".log", home);
		pb.redirectOutput(log);
		Process p = pb.start();
		if (!p.waitFor(240, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		return new BuiltJar(p.isAlive() ? -1 : p.exitValue(), new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
	}

	public static File newHome() throws Exception {
		return Files.createTempDirectory(new File("target").toPath(), "home").toFile();
	}
}
