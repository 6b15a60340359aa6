package com.valdetro.util;

import com.valdetro.DTOs.IPAddressDTO;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class Utils {

	public static String removeExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot == -1 ? fileName : fileName.substring(0, dot);
	}

	/**
	 * Keeps only the protocol, host and port of the URL.
	 */
	public static URL getOpKeyServerUrl(URL url) throws MalformedURLException {
		return new URL(url.getProtocol(), url.getHost(), url.getPort(), "");
	}

	/**
	 * A file name made from the library's MD5_Check: characters that are not letters, digits, '-'
	 * or '_' (base64's '/', '+' and '=') become '_'.
	 */
	public static String getLanguageFriendlyFileName(String md5Check) {
		return md5Check.replaceAll("[^A-Za-z0-9_-]", "_");
	}

	public static void giveFileExecutablePermissioninMAC(String filePath) {
		new File(filePath).setExecutable(true, false);
	}

	public static Enums.OSType getOperatingSystemType() {
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.contains("win"))
			return Enums.OSType.Windows;
		if (os.contains("mac") || os.contains("darwin"))
			return Enums.OSType.Mac;
		return Enums.OSType.Linux;
	}

	public static int findFreePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static Boolean isHeadless() {
		return GraphicsEnvironment.isHeadless();
	}

	/**
	 * The JSON with the values of its UserName and ApiKey keys hidden, for printing.
	 */
	public static String hideCredentials(String json) {
		return json.replaceAll("(\"(?:UserName|ApiKey)\"\\s*:\\s*\")(?:[^\"\\\\]|\\\\.)*", "$1***");
	}

	public static String getStackTrace(Throwable ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * This host's name and its IPv4 addresses on the interfaces that are up.
	 */
	public static IPAddressDTO getIPV4Address() throws UnknownHostException, SocketException {
		IPAddressDTO dto = new IPAddressDTO();
		dto.HostName = InetAddress.getLocalHost().getHostName();
		dto.lstIPAddress = new ArrayList<>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (ni.isUp() && !ni.isLoopback()) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address)
						dto.lstIPAddress.add(address.getHostAddress());
				}
			}
		}
		return dto;
	}

	/**
	 * Ids of the processes this program started, and of theirs.
	 */
	public static List<String> getProcessIDsOfCurrentDriverProcess() {
		return ProcessHandle.current().descendants().map(p -> String.valueOf(p.pid())).collect(Collectors.toList());
	}
}
