/*
 * Holds the TCP endpoints used to reach one plugin within a session, with getters that pull the
 * port out of each "host:port" endpoint string.
 */
package com.valdetro.DTOs;

import java.util.UUID;

public class SpockPluginCommunicationDTO {
	public UUID SessionId;
	public UUID PluginId;
	public String FcFrTcpEndpoint;
	public String SettingsXmlTcpEndpoint;
	
	public String LogSinkTcpEndpoint;
	
	/**
	 * Takes the text after the first colon, so "host:5000" gives 5000; without a colon the index
	 * throws, and a non-numeric port throws NumberFormatException.
	 */
	public int getFrFcPort() {
		return Integer.parseInt(FcFrTcpEndpoint.split(":")[1]);
	}
	
	public int getLogSinkPort() {
		return Integer.parseInt(LogSinkTcpEndpoint.split(":")[1]);
	}
	
	public int getSettingsTcpPort() {
		return Integer.parseInt(SettingsXmlTcpEndpoint.split(":")[1]);
	}
}
