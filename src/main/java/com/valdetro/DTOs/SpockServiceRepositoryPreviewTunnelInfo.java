/*
 * Gson-populated connection settings for the service repository preview tunnel. FromJson builds an
 * instance from a JSON string. The getters then derive an authorization value from UserName and
 * ApiKey, and a base server URL from Domain. Both getters read fields that FromJson filled, so a
 * field missing from the JSON leaves them working on null.
 */
package com.valdetro.DTOs;

import com.google.gson.Gson;
import com.valdetro.util.EncodeDecode;
import com.valdetro.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

public class SpockServiceRepositoryPreviewTunnelInfo {
	
	
	public URL Domain;
	public String ServerHostAddress;
	public int ServerListenerPort;
	public String UserName;
	public String ApiKey;
	public int ServiceRepositoryProxyPort;
	
	


	/**
	 * Gson fills public fields by exact key name; the JSON is echoed to stdout first, credentials
	 * hidden.
	 */
	public static SpockServiceRepositoryPreviewTunnelInfo FromJson(String json)
	{
		Gson gson = new Gson();
		System.out.println("********************************" + Utils.hideCredentials(json) + "***************************************");
		return gson.fromJson(json, SpockServiceRepositoryPreviewTunnelInfo.class);
	}

	public String getEncodedAuthorizationHeader() throws UnsupportedEncodingException {
		// Joins the two fields with a colon before encoding, so a null UserName or ApiKey becomes
		// the text "null" in the result.
		return EncodeDecode.base64Encode(this.UserName + ":" + this.ApiKey);
	}
	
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
}
