/*
 * Keeps a local agent-data folder of zipped plugins and a tunnel jar up to date by downloading
 * version files and payloads from a base address chosen per environment. Every download streams
 * 1024-byte chunks into a temporary folder owned by this instance and, except for DownloadFile,
 * reports running byte counts to the user interface. For plugins, the remote version list is
 * fetched first and each plugin's number is compared with the local list. Newer plugins are
 * downloaded and unzipped into the agent-data folder, and the local list is then rewritten. For
 * the jar, getLatestTunnelJarVersion has to run before UpdateTunnelJar, because UpdateTunnelJar
 * copies the version file that getLatestTunnelJarVersion leaves in the temporary folder.
 */
package com.valdetro.Update;

import com.valdetro.IUserInterface;
import com.valdetro.util.Configuration;
import com.valdetro.util.Enums;
import com.valdetro.util.Enums.EnvironmentType;
import com.valdetro.util.Utils;
import com.valdetro.util.ZipFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateManager {
	/**
	 * Scratch folder for this instance, named by a random UUID so that two instances do not write
	 * over each other's downloads.
	 */
	private File _tempWorkingDir;
	/**
	 * Root address for every remote file, assigned only in the constructor; it stays null for
	 * Local when no domain is given.
	 */
	private String _basePathOfS3UploadsFolder;
	
	private Enums.EnvironmentType _environment;
	private IUserInterface _userInterface;
	
	public UpdateManager(Enums.EnvironmentType environment,final URL localDomain, IUserInterface userInterface) throws MalformedURLException {
		_tempWorkingDir = new File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
		_tempWorkingDir.mkdirs();
		// File.deleteOnExit removes a directory at JVM exit only if it is empty by then.
		_tempWorkingDir.deleteOnExit();
                _environment = environment;
		if(environment == EnvironmentType.Prod)
		{
                    _basePathOfS3UploadsFolder = "https://updates.example/Updates/PROD/OpKeyTeleportingTunnel";
		}else if(environment==EnvironmentType.Local && localDomain!=null) {
                    _basePathOfS3UploadsFolder = Utils.getOpKeyServerUrl(localDomain).toString();
                }
                else if(environment==EnvironmentType.Stg){
                    _basePathOfS3UploadsFolder = "https://storage.example/Updates/STG/OpKeyTeleportingTunnel";
                }
		_userInterface=userInterface;
                System.out.println("Base URL :: "+_basePathOfS3UploadsFolder);
	}
	/**
	 * Local servers take the folder as a resourcePath query parameter, so callers add
	 * "&fileName=..." to it. Other environments take the folder as a path, so callers add "/name".
	 */
	private String agentData_CDN_URL()
	{
            if(_environment==EnvironmentType.Local)
                return _basePathOfS3UploadsFolder+ "/api/SpockAttachmentApi/GetFile?resourcePath=\\Downloads\\Updates\\OpKeyTeleportingTunnel\\AgentData";
            else
                return _basePathOfS3UploadsFolder+ "/AgentData";
		
		
	}
	private String agentDataVersion_CDN_URL()
	{	    
		if(_environment==EnvironmentType.Local)
                    return agentData_CDN_URL()+ "&fileName=AgentDataVersion.txt";
		else
                    return agentData_CDN_URL()+ "/AgentDataVersion.txt";
            
	}
	private String teleportingJar_CDN_URL()
	{
		if(_environment==EnvironmentType.Local)
			return _basePathOfS3UploadsFolder+ "/api/SpockAttachmentApi/GetFile?resourcePath=\\Downloads&fileName=OpkeyTeleportingTunnel-v2-jar-with-dependencies.jar";
		else
			return _basePathOfS3UploadsFolder+ "/OpkeyTeleportingTunnel-v2-jar-with-dependencies.jar";
            
	}
	private String teleportingJarVersionFile_CDN_URL()
	{
		if(_environment==EnvironmentType.Local)
			return _basePathOfS3UploadsFolder+ "/api/SpockAttachmentApi/GetFile?resourcePath=\\Downloads\\Updates\\OpKeyTeleportingTunnel&fileName=OpKeyTeleportingTunnelVersion.txt";
		else
			return _basePathOfS3UploadsFolder+ "/OpKeyTeleportingTunnelVersion.txt";
            
	}

	/**
	 * Downloads the remote plugin version list into the temporary folder, overwriting any earlier
	 * copy, and returns that file for extractVersion to read.
	 */
	public File getLatestAgentDataVersion() throws IOException	{
		_userInterface.SetProgress(0, null);
		long downloadedBytes=0;
	        String versionFileUrl = agentDataVersion_CDN_URL();
		String destinationTempFile = _tempWorkingDir.getAbsolutePath() + File.separator + "AgentDataVersion.txt";
		
		URL url = new URL(versionFileUrl);
		URLConnection urlConnection = url.openConnection();
		urlConnection.connect();
		// URLConnection reports -1 when the server sends no length, and that value is passed on to
		// the percentage callback as is.
		long fileSize = urlConnection.getContentLength();
		try (BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream()); FileOutputStream fis = new FileOutputStream(destinationTempFile, false)) {
                    byte[] buffer = new byte[1024];
                    int count = 0;
                    while ((count = bis.read(buffer, 0, 1024)) != -1) {
                        downloadedBytes +=count;	                	    
                        _userInterface.CalculateAndUpdateDownloadingPercentage(downloadedBytes,fileSize,"AgentDataVersion");
                        fis.write(buffer, 0, count);
                    }
		}
		return new File(destinationTempFile);
	}
	/**
	 * Fetches the latest version list once, downloads and unzips each plugin whose remote number
	 * is higher, then rewrites the local list.
	 */
	public void UpdateTeleportingAgentData(String[] pluginNames) throws IOException
	{
		File latestAgentDataVersion = getLatestAgentDataVersion();
		for (String pluginName : pluginNames) {
                    if (shouldUpdateAgentData(pluginName, latestAgentDataVersion)) {
                        String pName=pluginName.replace(".zip","");
                        _userInterface.SetText("Updating "+pName+"...");
                        _userInterface.SetProgress(0, null);
                        DownloadAndExtractPlugin(pluginName);
                    }
		}
		// Runs only after every download has succeeded. If one throws, the old local list stays
		// and the next run compares against it again.
		UpdateAgentDataVersion(pluginNames, latestAgentDataVersion);
	}

	/**
	 * Downloads the jar, then copies the version file that getLatestTunnelJarVersion left in the
	 * temporary folder; Files.copy throws if that file is absent.
	 */
	public File UpdateTunnelJar(String token) throws IOException, InterruptedException
	{
		File downlodedTeleportingTunnelJarFile = DownloadTunnelJar(token);
		String dest = Configuration.getOpkeyTeleportingTunnelDir().getAbsolutePath() + File.separator + "OpkeyTeleportingTunnelVersion.txt";
		String source = _tempWorkingDir.getAbsolutePath() + File.separator + "OpkeyTeleportingTunnelVersion.txt";
		Files.copy(new File(source).toPath(),new File(dest).toPath(),StandardCopyOption.REPLACE_EXISTING);
		return downlodedTeleportingTunnelJarFile;
	}
	public void DownloadAndExtractPlugin(String pluginName) throws IOException
	{
                long downloadedBytes=0;
		String destinationTempFile = _tempWorkingDir.getAbsolutePath() + File.separator+ pluginName;
		String urlString; 
		if(_environment==EnvironmentType.Local)
			urlString= agentData_CDN_URL()+ "&fileName=" + pluginName.replaceAll("\\s+","+");
		else
			urlString= agentData_CDN_URL()+ "/" + pluginName.replaceAll("\\s+","+");
		
		URL url = new URL(urlString);
		URLConnection urlConnection = url.openConnection();
		urlConnection.connect();
		long fileSize = urlConnection.getContentLength();
                try (BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream()); FileOutputStream fis = new FileOutputStream(destinationTempFile)) {
                byte[] buffer = new byte[1024];
                int count = 0;
                while ((count = bis.read(buffer)) != -1) {
                    downloadedBytes += count;
                    _userInterface.CalculateAndUpdateDownloadingPercentage(downloadedBytes, fileSize, pluginName);
                    fis.write(buffer, 0, count);
                }
                }
		
		String destAgentDataDir = Configuration.getAgentDataDir().getAbsolutePath();
                // The zip is expected to unpack into a folder named after the plugin without
                // ".zip". That folder is removed first so no stale files from the old version
                // survive.
                File existingPlugin = new File(destAgentDataDir, pluginName.replace(".zip", ""));
                if (existingPlugin.exists()) {
                    System.out.println("Deleting directory: " + existingPlugin.getName());
                    deleteRecursively(existingPlugin.toPath());
                }
		ZipFile.ExtractToDirectory(destinationTempFile, destAgentDataDir);
	}
        
        /**
         * Deletes a file tree and prints each path; the boolean returned by File.delete is
         * ignored.
         */
        private void deleteRecursively(Path rootPath) throws IOException {
            try (java.util.stream.Stream<Path> walk = Files.walk(rootPath)) {
            walk
                    .sorted(Comparator.reverseOrder())
                    .map(Path::toFile)
                    .peek(System.out::println)
                    .forEach(File::delete);
            }
        }

	/**
	 * Returns true for every plugin when no local version list exists yet. Otherwise a plugin is
	 * updated only when its remote number is strictly greater.
	 */
	public boolean shouldUpdateAgentData(String pluginName, File latestAgentDataVersion) throws IOException
	{
		File existingAgentDataVersion = new File( Configuration.getAgentDataDir().getAbsolutePath() + File.separator + "AgentDataVersion.txt");
		if(!existingAgentDataVersion.exists()){
			return true;
		}
		// Versions compare as decimal numbers, so "1.10" reads as 1.1 and is lower than 1.9. A
		// plugin missing from a list counts as 0.
		Float existingPluginVersion = extractVersion(pluginName,existingAgentDataVersion);
                Float latestPluginVersion = extractVersion(pluginName,latestAgentDataVersion);
                return latestPluginVersion > existingPluginVersion;          
	}
        
        
	private Float extractVersion(String pluginName,File agentDataVersionTxt) throws  FileNotFoundException {
		Scanner scr = new Scanner(agentDataVersionTxt);
		try {
                    while (scr.hasNextLine()) {
                        final String aLine = scr.nextLine();
                        // The lookbehind requires the literal plugin name followed by ":", and the
                        // match is only the number after it. For "Web.zip:2.5" and plugin
                        // "Web.zip" the result is 2.5.
                        String pattern ="(?<=" + Pattern.quote(pluginName) + "\\:)([+-]?([0-9]*[.])?[0-9]+)";
                        Pattern regex = Pattern.compile(pattern);
                        Matcher m = regex.matcher(aLine);
                        if (m.find()) {
                            String version = m.group(0);
                            return Float.parseFloat(version);
                        } 	                    	
                    }
		}
                finally {
                    if(scr!=null) scr.close();
                }
		// Reached when no line names the plugin.
		return 0f;
	}
	/**
	 * Merges the existing local entries with the latest numbers for all names passed in, including
	 * plugins that were not downloaded, then overwrites the local list.
	 */
	private void UpdateAgentDataVersion(String[] updatedPluginNames, File latestAgentDataVersion ) throws IOException	
	{
            Map<String, String> pluginAndVersion = new HashMap<>();
            File dest =new File(Configuration.getAgentDataDir().getAbsolutePath() + File.separator + "AgentDataVersion.txt");            
            if(dest.exists()){                    
                Scanner scr = new Scanner(dest);
                try {
                    while (scr.hasNextLine()) {
                        final String aLine = scr.nextLine();
                        if (aLine.isEmpty()) {
                            continue;
                        }
                        String[] values =aLine.split(":");
                        // Every non-empty line must contain a ":" or values[1] is out of range.
                        // Only the text between the first and second colon is kept as the version.
                        pluginAndVersion.put(values[0], values[1]);
                    }
                }                
                finally {
                    if(scr!=null) scr.close();
                }
            }
            for (String pluginName : updatedPluginNames) {
                Float updatedVersion = extractVersion(pluginName, latestAgentDataVersion);
                // Float.toString writes a whole number with a decimal point, so a remote "3" is
                // stored as "3.0".
                pluginAndVersion.put(pluginName, updatedVersion.toString());
            }

            FileWriter fw = new FileWriter(dest, false);
            try {
                // HashMap iteration order is unspecified, so line order in the rewritten file can
                // differ from the old one. Each entry ends with CRLF.
                for (Entry<String, String> itm : pluginAndVersion.entrySet()) {
                    fw.write(itm.getKey() + ":" + itm.getValue());
                    fw.write("\r\n");
                }
            }
            finally {
                if(fw!=null) fw.close();
            }
	}
	
	/**
	 * Plain copy of a URL's content to a file, with no progress reporting; an existing destination
	 * is truncated.
	 */
	public static void DownloadFile(URL url,File destPath) throws IOException
	{
		try (BufferedInputStream bis = new BufferedInputStream(url.openStream()); FileOutputStream fis = new FileOutputStream(destPath.getAbsolutePath())) {
                    byte[] buffer = new byte[1024];
                    int count = 0;
                    while ((count = bis.read(buffer, 0, 1024)) != -1) {
                        fis.write(buffer, 0, count);
                    }
		}
	}
	/**
	 * Downloads the remote jar version file into the temporary folder and returns its first
	 * whitespace-delimited token. Scanner.next throws NoSuchElementException if the file is empty.
	 */
	public String getLatestTunnelJarVersion() throws IOException {
		_userInterface.SetProgress(0, null);
		long downloadedBytes=0;
                String versionFileUrl = teleportingJarVersionFile_CDN_URL();
		String destinationTempFile = _tempWorkingDir.getAbsolutePath() + File.separator + "OpkeyTeleportingTunnelVersion.txt";
		
		URL url = new URL(versionFileUrl);
		URLConnection urlConnection = url.openConnection();
		urlConnection.connect();
		long fileSize = urlConnection.getContentLength();
		try (BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream()); FileOutputStream fis = new FileOutputStream(destinationTempFile, false)) {
                    byte[] buffer = new byte[1024];
                    int count = 0;
                    while ((count = bis.read(buffer, 0, 1024)) != -1) {
                        downloadedBytes +=count;	                	    
                        _userInterface.CalculateAndUpdateDownloadingPercentage(downloadedBytes,fileSize,"Teleporting Tunnel File");
                        fis.write(buffer, 0, count);
                    }
		}
		Scanner scanner = new Scanner(Paths.get(destinationTempFile), StandardCharsets.UTF_8.name());
		String content = scanner.next(); 
		scanner.close();
		return content;		
	}
       
	public File DownloadTunnelJar(String token) throws IOException 
	{
            long downloadedBytes=0;
            // The token is part of the file name, so different tokens give separate jar files, and
            // repeating a token overwrites the earlier download.
            String destinationTempDir = _tempWorkingDir.getAbsolutePath() + File.separator+ "OpkeyTeleportingTunnelUtility_"+token+".jar";
            URL url = new URL(teleportingJar_CDN_URL());
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            long fileSize = urlConnection.getContentLength();
            try (BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream()); FileOutputStream fis = new FileOutputStream(destinationTempDir)) {
            byte[] buffer = new byte[1024];
            int count = 0;
            while ((count = bis.read(buffer)) != -1) {
                downloadedBytes += count;
                _userInterface.CalculateAndUpdateDownloadingPercentage(downloadedBytes, fileSize, "Teleporting Tunnel Utility");
                fis.write(buffer, 0, count);
            }
            }
            return new File(destinationTempDir);
	}
        

	/**
	 * Writes the remote version file straight into the utility folder that shouldUpdateTunnelJar
	 * reads from.
	 */
	public void UpdateTunnelJarVersion() throws IOException
	{
            String versionFileUrl = teleportingJarVersionFile_CDN_URL();
            String dest = Configuration.getTeleportingTunnelUtilityDir().getAbsolutePath() + File.separator + "OpkeyTeleportingTunnelVersion.txt";
            URL url = new URL(versionFileUrl);
            DownloadFile(url, new File(dest));
	}
        
	/**
	 * Always downloads the latest version before checking for a local file, so the temporary copy
	 * exists even when this returns true early.
	 */
	public boolean shouldUpdateTunnelJar() throws IOException
	{
            String ExistingVersion;
            String fileName = Configuration.getTeleportingTunnelUtilityDir().getAbsolutePath() + File.separator + "OpkeyTeleportingTunnelVersion.txt";
            String[] LatestVersion = getLatestTunnelJarVersion().split("\\.");
            if (!new File(fileName).exists()) return true;
             Scanner scanner = new Scanner(Paths.get(fileName), StandardCharsets.UTF_8.name());
             ExistingVersion = scanner.next();
             scanner.close();
             String[] existingVersion = ExistingVersion.split("\\.");
             // Compares only the first two dot-separated parts as integers. For local "3.4" and
             // remote "3.10" the majors match and 4 < 10, so the result is true. A third part is
             // ignored.
             if(Integer.parseInt(existingVersion[0])<Integer.parseInt(LatestVersion[0]))
                return true;
             else if(Integer.parseInt(existingVersion[0]) ==Integer.parseInt(LatestVersion[0]) && Integer.parseInt(existingVersion[1])<Integer.parseInt(LatestVersion[1]))
                return true;
            return false;
	}
}
