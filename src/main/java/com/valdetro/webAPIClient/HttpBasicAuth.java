/*
 * Calls a server's agent API relative to one base URL, which is the only state and is fixed at
 * construction. The four token and proxy status methods send a GET with the token in both the
 * query string and a "token" header, log the result and catch any Exception, so callers learn
 * nothing of failure. The two argument fetches read the body as text and parse it into a DTO,
 * giving null on a non-200 code, an empty body or any exception. DownloadLibraryFile and
 * UpdateClientIpAddress add an "AuthenticationWithAPI" Authorization header, and only the download
 * lets its exceptions reach the caller.
 */
package com.valdetro.webAPIClient;

import com.google.gson.Gson;
import com.valdetro.DTOs.IPAddressDTO;
import com.valdetro.DTOs.LibraryFileDTO;
import com.valdetro.DTOs.SpockServiceRepositoryPreviewTunnelInfo;
import com.valdetro.DTOs.TeleportingTunnelArgDTO;
import com.valdetro.Logging.LogConfiguration;
import com.valdetro.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.naming.OperationNotSupportedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpBasicAuth {

	/**
	 * Base URL; each endpoint path starting with "/" is concatenated to its string form, so a base
	 * ending in "/" yields a doubled slash.
	 */
	private URL _url;

	/**
	 * Only stores the URL; nothing is contacted until a method is called.
	 */
	public HttpBasicAuth(URL url) throws MalformedURLException, OperationNotSupportedException {
		_url = url;
	}

	public void UpdateTokenStatus(String token) throws IOException {

		try {

			// The token is sent twice: in this query string and in the "token" header set below.
			String methodEndPoint = "/" + "SpockAgentApi/UpdateTokenStatus?token=" + token;
			URL uri = new URL(_url + methodEndPoint);

			HttpURLConnection connection = (HttpURLConnection) uri.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("token", token);
			// getResponseCode sends the request and waits for the status; only 200 counts as
			// success, and any other code is just logged, with nothing returned or thrown.
			int responseCode = connection.getResponseCode();
			if (responseCode == 200) {
				LogConfiguration.getLogger().info("Token Status Updated Sucessfully.");
			} else {
				LogConfiguration.getLogger().warning("Token Status not Updated.");
			}

		} catch (Exception ex) {
			// A bad URL or a connection failure lands here and is only logged, so the declared
			// IOException never leaves this method.
			LogConfiguration.getLogger().warning("Error Occured :: ");
			LogConfiguration.getLogger().warning(ex.toString());
			LogConfiguration.getLogger().warning("Token Status not Updated.");
			ex.printStackTrace();
		}
	}
	
	public void UpdateTokenStatusForServiceRepositoryPreview(String token) throws IOException {

		try {

			// Same request pattern as UpdateTokenStatus, aimed at the service repository preview
			// endpoint.
			String methodEndPoint = "/" + "SpockAgentApi/UpdateTokenStatusForServiceRepositoryApiPreview?token=" + token;
			URL uri = new URL(_url + methodEndPoint);

			HttpURLConnection connection = (HttpURLConnection) uri.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("token", token);
			int responseCode = connection.getResponseCode();
			if (responseCode == 200) {
				LogConfiguration.getLogger().info("Token Status Updated Sucessfully.");
			} else {
				LogConfiguration.getLogger().warning("Token Status not Updated.");
			}

		} catch (Exception ex) {
			LogConfiguration.getLogger().warning("Error Occured :: ");
			LogConfiguration.getLogger().warning(ex.toString());
			LogConfiguration.getLogger().warning("Token Status not Updated.");
			ex.printStackTrace();
		}
	}
	
	public void RemoveTokenForServiceRepositoryApiPreview(String token) throws IOException {

		try {

			// Same pattern again; a 200 here means the server removed the token rather than
			// updated its status.
			String methodEndPoint = "/" + "SpockAgentApi/RemoveTokenForServiceRepositoryApiPreview?token=" + token;
			URL uri = new URL(_url + methodEndPoint);

			HttpURLConnection connection = (HttpURLConnection) uri.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("token", token);
			int responseCode = connection.getResponseCode();
			if (responseCode == 200) {
				LogConfiguration.getLogger().info("Token Removed Sucessfully.");
			} else {
				LogConfiguration.getLogger().warning("Token not removed.");
			}

		} catch (Exception ex) {
			LogConfiguration.getLogger().warning("Error Occured :: ");
			LogConfiguration.getLogger().warning(ex.toString());
			LogConfiguration.getLogger().warning("Token Status not Updated.");
			ex.printStackTrace();
		}
	}
	
	public void UpdateProxyStatusForServiceRepositoryPreview(String token) throws IOException {

		try {

			// Same pattern, reporting proxy status instead of token status on success and on a
			// non-200 code.
			String methodEndPoint = "/" + "SpockAgentApi/UpdateProxyStatusForServiceRepositoryPreview?token=" + token;
			URL uri = new URL(_url + methodEndPoint);

			HttpURLConnection connection = (HttpURLConnection) uri.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("token", token);
			int responseCode = connection.getResponseCode();
			if (responseCode == 200) {
				LogConfiguration.getLogger().info("Proxy Status Updated Sucessfully.");
			} else {
				LogConfiguration.getLogger().warning("Proxy Status not Updated.");
			}

		} catch (Exception ex) {
			LogConfiguration.getLogger().warning("Error Occured :: ");
			LogConfiguration.getLogger().warning(ex.toString());
			LogConfiguration.getLogger().warning("Token Status not Updated.");
			ex.printStackTrace();
		}
	}

	/**
	 * Returns null in three cases, a status other than 200, an empty body or any exception on the
	 * way, so callers must check for null rather than catch.
	 */
	public TeleportingTunnelArgDTO GetArgs(String token) throws IOException {

		TeleportingTunnelArgDTO obj;
		try {

			// Calling @Url to get parsed arguments into string format
			String methodEndPoint = "/" + "SpockAgentApi/GetArgJson?token=" + token;
			URL uri = new URL(_url + methodEndPoint);

			HttpURLConnection connection = (HttpURLConnection) uri.openConnection();

			connection.setRequestMethod("GET");
			connection.setRequestProperty("token", token);
			int responseCode = connection.getResponseCode();
			if (responseCode != 200)
				return null;

			// InputStreamReader without a charset decodes with the platform default, so how
			// non-ASCII text in the JSON is read depends on the machine.
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			StringBuffer response = new StringBuffer();
			String inputLine;

			// readLine drops line breaks, so a multi-line body is joined into one string; JSON
			// tolerates this because line breaks between tokens carry no meaning.
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}

			in.close();
			String result = response.toString();
			if (result.isEmpty())
				return null;

			// The body is printed through Utils.hideCredentials rather than raw; a parse failure
			// in FromJson afterwards drops into the catch and yields null.
			System.out.println("response received : " + Utils.hideCredentials(result));

			// Converting Json String to Object
			obj = TeleportingTunnelArgDTO.FromJson(result);

		} catch (Exception ex) {
			System.out.println("Error Occured :: ");
			LogConfiguration.getLogger().warning(ex.toString());
			LogConfiguration.getLogger().warning("No Args received");
			return null;
		}
		return obj;
	}
	
	/**
	 * Mirrors GetArgs step for step, differing only in the endpoint and in parsing into
	 * SpockServiceRepositoryPreviewTunnelInfo, with the same three null outcomes.
	 */
	public SpockServiceRepositoryPreviewTunnelInfo GetArgsForServiceRepositoryPreview (String token) throws IOException {

		SpockServiceRepositoryPreviewTunnelInfo obj;
		try {

			// Calling @Url to get parsed arguments into string format
			String methodEndPoint = "/" + "SpockAgentApi/GetArgJsonForServiceRepositoryApiPreview?token=" + token;
			URL uri = new URL(_url + methodEndPoint);

			HttpURLConnection connection = (HttpURLConnection) uri.openConnection();

			connection.setRequestMethod("GET");
			connection.setRequestProperty("token", token);
			int responseCode = connection.getResponseCode();
			if (responseCode != 200)
				return null;

			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

			StringBuffer response = new StringBuffer();
			String inputLine;

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}

			in.close();
			String result = response.toString();
			if (result.isEmpty())
				return null;

			System.out.println("response received : " + Utils.hideCredentials(result));

			// Converting Json String to Object
			obj = SpockServiceRepositoryPreviewTunnelInfo.FromJson(result);

		} catch (Exception ex) {
			System.out.println("Error Occured :: ");
			LogConfiguration.getLogger().warning(ex.toString());
			LogConfiguration.getLogger().warning("No Args received");
			return null;
		}
		return obj;
	}
	
	/**
	 * Unlike the other methods, this one has no catch, so network, HTTP and file errors reach the
	 * caller; a non-200 status instead prints the server's reply and returns null.
	 */
	public File DownloadLibraryFile(LibraryFileDTO fileInfo, String base64AuthorizationHeader, 
			String downloadFileLocation) throws IOException, HttpException, URISyntaxException {
		System.out.println("Downloading " + fileInfo.FileName + "...");

		String methodEndPoint = "/api/SpockAttachmentApi/GetLibraryFile?fId=" + fileInfo.F_ID;
		URL uri = new URL(_url + methodEndPoint);

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(uri.toString());
		System.out.println("Download URL :: " + uri.toString());
		// The caller supplies the already encoded credential; only the "AuthenticationWithAPI"
		// scheme word is added, and the "Client: Agent" header goes with it.
		request.addHeader("Authorization", "AuthenticationWithAPI " + base64AuthorizationHeader);
		request.addHeader("Client", "Agent");
		HttpResponse response = httpClient.execute(request);
		int responseCode = response.getStatusLine().getStatusCode();
		if (responseCode == 200) {
			HttpEntity entity = response.getEntity();
			// The saved name comes from the MD5 value, not FileName, and no dot is inserted, so
			// Extension must carry its own; e.g. Extension ".jar" gives the friendly MD5 name
			// followed by .jar in downloadFileLocation. Two files with the same MD5 map to one
			// path, and FileOutputStream overwrites an existing file there.
			String destinationFilePath = downloadFileLocation + File.separator + Utils.getLanguageFriendlyFileName(fileInfo.MD5_Check)
			+ fileInfo.Extension;
			// Both streams are closed by try-with-resources even if the copy fails part way.
			try (InputStream inputStream = entity.getContent();
			FileOutputStream outputStream = new FileOutputStream(destinationFilePath)) {
			int bytesRead = -1;
			byte[] buffer = new byte[4096];
			// read returns -1 at end of stream; writing only bytesRead keeps a short final chunk
			// from carrying stale bytes left in the 4096-byte buffer.
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
			}
			System.out.println("File [" + destinationFilePath + "] downloaded Successfully.");
			return new File(destinationFilePath);
		} else {
			System.out.println("File [" + fileInfo.FileName + "] not downloaded.");
			System.out.println("Response Code :: " + responseCode);
			String responseBody = EntityUtils.toString(response.getEntity());
			System.out.println("Response Recived :: " + responseBody);
			return null;
		}
	}

	/**
	 * Posts the IP details as JSON; 200 and 204 both count as success, and exceptions are caught
	 * and logged rather than thrown.
	 */
	public void UpdateClientIpAddress(IPAddressDTO ipAddressInfo, String base64AuthorizationHeader) {

		try {
			System.out.println("Updating IP Address........");
			Gson gson = new Gson();
			String jsonRequestBody = gson.toJson(ipAddressInfo);
			System.out.println("IpAddressjson :: " + jsonRequestBody);

			URL uri = new URL(_url + "/api/v1/agentrpc/UpdateSpockAgentClientIPAddress");
			System.out.println("API URL :: " + uri.toString());

			HttpURLConnection connection = (HttpURLConnection) uri.openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			// setDoOutput(true) must precede getOutputStream, which HttpURLConnection otherwise
			// refuses with a ProtocolException.
			connection.setDoOutput(true);
			connection.setRequestProperty("Authorization",
					"AuthenticationWithAPI " + base64AuthorizationHeader);
			connection.setRequestProperty("Client", "Agent");

			// The body is written and the stream closed before getResponseCode, which then
			// completes the request and reads the status.
			try (OutputStream os = connection.getOutputStream()) {
				byte[] input = jsonRequestBody.getBytes("utf-8");
				os.write(input, 0, input.length);
			}
			int responseCode = connection.getResponseCode();
			if (responseCode == 200 || responseCode == 204) {
				LogConfiguration.getLogger().info("IP Address Updated Sucessfully.");
			} else {
				System.out.println("Response Code :: " + responseCode);
				LogConfiguration.getLogger().warning("IP Address not Updated.");
			}

		} catch (Exception ex) {
			LogConfiguration.getLogger().warning("Error Occured :: ");
			LogConfiguration.getLogger().warning(ex.toString());
			LogConfiguration.getLogger().warning("IP Address not Updated.");
			ex.printStackTrace();
		}
	}

}
