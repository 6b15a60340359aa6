package standin;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the plugin programs and the plugin base, which are not part of this project; the
 * stand-in server packs this class into each jar it serves. Given a settings file, it acts as a
 * plugin: prints a few lines from its settings, runs for the seconds they name, and exits. Given
 * anything else, it acts as the plugin base: prints its arguments and exits 0.
 */
public class StandInPlugin {

	public static void main(String[] args) throws Exception {
		if (args.length == 0 || !args[0].endsWith(".xml") || !Files.isRegularFile(Paths.get(args[0]))) {
			System.out.println("Stand-in plugin base, arguments: " + Arrays.toString(args));
			return;
		}
		String settings = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		String name = tag(settings, "PluginName");
		System.out.println(name + " stand-in plugin started, settings " + args[0]);
		String endpoint = tag(settings, "_CommunicationEndpoint_");
		try (Socket communication = new Socket(endpoint.split(":")[0], Integer.parseInt(endpoint.split(":")[1]))) {
			System.out.println(name + " connected to its communication endpoint " + endpoint);
			System.out.println(name + " status page: http://" + endpoint + "/status?plugin=" + name + "&state=<running>");
		}
		System.out.println(name + " installation folder: " + tag(settings, "_DefaultPluginLocation_"));
		System.err.println(name + " time difference to agent: " + tag(settings, "_TimeDifferenceBetweenAgentAndPlugin_"));
		Thread.sleep(1000L * Integer.parseInt(tag(settings, "_RunSeconds_")));
		System.out.println(name + " stand-in plugin finished");
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : "";
	}
}
