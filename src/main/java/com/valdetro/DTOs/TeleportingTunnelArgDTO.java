/*
 * Gson-populated arguments for a tunnel session: server address and credentials, browser and cloud
 * type, per-plugin communication endpoints and the associated library file lists. FromJson creates
 * the instance. The getters then derive values from its fields: a base server URL, the agent host,
 * an authorization value, the session ID from the first plugin entry, and a cloud-type enum.
 */
package com.valdetro.DTOs;

import com.google.gson.Gson;
import com.valdetro.util.EncodeDecode;
import com.valdetro.util.Utils;
import com.valdetro.util.Enums;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

public class TeleportingTunnelArgDTO {
	public URL Domain;
	public String ServerHostAddress;

	public int ServerListenerPort;

	public String UserName;

	public String ApiKey;

	public String Browser;
	public String CloudType;

	/**
	 * Gson keeps this default of true when the key is absent, because the class has a no-arg
	 * constructor. An explicit JSON null makes getAgentIp throw NullPointerException on unboxing.
	 */
	public Boolean UseSSHPortForwarding = true;

	public SpockPluginCommunicationDTO[] SpockPluginCommunication;

	public LibraryFileDTO[] CustumKeywordAssociatedLibraries;

	public LibraryFileDTO[] AttachmentAssociatedLibraries;

	public LibraryFileDTO[] CodedFLAssociatedLibraries;

	public int ServiceRepositoryProxyPort;

	public URL getOpKeyServerUrl() throws MalformedURLException {
		
		// Strip off any extra path stuff from URL
		int port = this.Domain.getPort();
		String opkeyServerUrl;
		if (port==-1)
			opkeyServerUrl = this.Domain.getProtocol() + "://" + this.Domain.getHost();
		else
			opkeyServerUrl= this.Domain.getProtocol() + "://" + this.Domain.getHost() + ":" + port;
		
		return new URL(opkeyServerUrl);
	}

	public String getAgentIp() {
		// With forwarding on, the agent is reached through the local end of the tunnel, so the
		// remote ServerHostAddress is used only when forwarding is off.
		if (this.UseSSHPortForwarding)
			return "localhost";
		else
			return this.ServerHostAddress;		
	}

	public static TeleportingTunnelArgDTO FromJson(String json) {
		Gson gson = new Gson();
		System.out.println("********************************" + Utils.hideCredentials(json) + "***************************************");
		return gson.fromJson(json, TeleportingTunnelArgDTO.class);
	}

	public String getEncodedAuthorizationHeader() throws UnsupportedEncodingException {
		return EncodeDecode.base64Encode(this.UserName + ":" + this.ApiKey);
	}

	public UUID getSessionID() {

		// Only the first plugin entry is consulted. A null array throws NullPointerException and
		// an empty one throws ArrayIndexOutOfBoundsException.
		return this.SpockPluginCommunication[0].SessionId;
	}

	public Enums.CloudTypes getCloudType() throws Exception {
		// A missing or empty CloudType maps to NotCloud. Any other text must match a constant name
		// exactly, including case, or valueOf throws IllegalArgumentException.
		if (this.CloudType == null || this.CloudType.isEmpty())
			return Enums.CloudTypes.NotCloud;

		return Enums.CloudTypes.valueOf(this.CloudType);
	}

}
