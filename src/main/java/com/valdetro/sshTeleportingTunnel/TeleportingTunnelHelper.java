package com.valdetro.sshTeleportingTunnel;

import com.valdetro.DTOs.SpockPluginCommunicationDTO;
import com.valdetro.DTOs.SpockServiceRepositoryPreviewTunnelInfo;
import com.valdetro.DTOs.TeleportingTunnelArgDTO;
import com.valdetro.Exceptions.NotImplementedOSException;
import com.valdetro.Logging.LogConfiguration;
import com.valdetro.TokenParser;
import com.valdetro.Update.DriverUpdateManager;
import com.valdetro.Update.SessionFilesManager;
import com.valdetro.closables.CommunicationProcess;
import com.valdetro.jettyProxyServer.JettyHttpProxy;
import com.valdetro.plugin.PluginInvocation;
import com.valdetro.plugin.PluginLogConsumer;
import com.valdetro.plugin.PluginProcesses;
import com.valdetro.plugin.SettingsXmlFinder;
import com.valdetro.plugin.communication.TCPv1Channel;
import com.valdetro.ssh.SSHConnector;
import com.valdetro.util.Enums;
import com.valdetro.util.Utils;
import com.valdetro.webAPIClient.HttpBasicAuth;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.naming.OperationNotSupportedException;

/**
 * Starts the tunnel's child processes, polls the server for session args, and wires plugin and
 * Service Repository ports through SSH forwarding.
 */
public class TeleportingTunnelHelper {
	private String _javaPath;
	private int _javaVersion;
	/**
	 * 60 * 3 * 1000 = 180,000 ms, which fits in int before widening to long. Both args pollers
	 * share this limit.
	 */
	private final long maxAllowedTimetoGetArgs = 60 * 3 * 1000; // 3 minutes in milliseconds
	/**
	 *  
	 * @param java_path  java.exe file path in java jdk directory 
	 * @param java_version java jdk version
	 */
	public TeleportingTunnelHelper(String java_path, int java_version) {
		// _javaPath and _javaVersion are the values startPluginProcess passes to every plugin, not
		// the java_path arguments of the launch methods.
		_javaPath = java_path;
		_javaVersion = java_version;
	}
	
	/**
	 * Launches the jar file with "java -jar" from the jar's own directory.
	 * @param jarFilePath
	 * @param java_path 
	 * @throws NotImplementedOSException
	 * @throws IOException
	 */
	public void LaunchJarFile(File jarFilePath, String java_path) throws NotImplementedOSException, IOException{
        ProcessBuilder pb = new ProcessBuilder(java_path, "-jar", jarFilePath.getAbsolutePath());
        pb.directory(new File(jarFilePath.getAbsolutePath()).getParentFile()); // run the jar from its own directory
        pb.inheritIO(); // the jar writes to this process's console, so it never waits on an unread pipe
        pb.start();
	}
	
	/**
	 * Launches CLI_Startup from the jar file in a separate process and prints its output.
	 * @param jarFilePath
	 * @param base64Token
	 * @param java_path
	 * @param java_version
	 * @throws NotImplementedOSException
	 * @throws IOException
	 */
	public Process LaunchJarFileUsingCLI(File jarFilePath, String base64Token, String java_path,int java_version) throws NotImplementedOSException, IOException{
        System.out.println("File Path :: "+jarFilePath.getAbsolutePath());
        ProcessBuilder pb = new ProcessBuilder(java_path,"-cp",jarFilePath.getAbsolutePath(),"com.valdetro.sshTeleportingTunnel.CLI_Startup", base64Token,java_path,""+java_version);
        pb.directory(new File(jarFilePath.getAbsolutePath()).getParentFile()); // run the jar from its own directory
        // Merging stderr into stdout lets the single reader thread below drain everything, so the
        // child does not stall on a full output pipe.
        pb.redirectErrorStream(true);
        Process process =  pb.start();
        
        // The thread ends on its own once the child closes its output, that is, when the process
        // exits.
        Thread processOutputGrabber = new Thread(new Runnable(){
			@Override
			public void run() {
				System.out.println("Launch Jar File Using CLI process Output Grabber Thread Started");
		        try (Scanner sc = new Scanner(process.getInputStream())) {
		        	while(sc.hasNextLine()){
		        		String nextLine = sc.nextLine();
		        		System.out.println(nextLine); // Print all process output on CLI.
		        	}
		        }
			}
        });
        processOutputGrabber.start();
        
        return process;
	}
	
	/**
	 * Polls every 100 ms until args arrive, or exits the JVM with status 0 after
	 * maxAllowedTimetoGetArgs. An exception from the API client or an interrupt ends polling early
	 * and is passed up as an IOException.
	 */
	public TeleportingTunnelArgDTO getArgs(TokenParser parser) throws IOException, OperationNotSupportedException{
		TeleportingTunnelArgDTO args = null;
		
		HttpBasicAuth apiClient = new HttpBasicAuth(parser.url);
		
		LogConfiguration.getLogger().info("URL :: "+parser.url.toString());
		// The token status is updated once, before polling starts.
		apiClient.UpdateTokenStatus(parser.token);
		Boolean argsReceived = false;
		LogConfiguration.getLogger().info("Waiting for Spock Plugin Communication Args from OpKey");
		// 180,000 ms gives toMinutes 3, and % 60 keeps 3, so this logs "3 minutes".
		LogConfiguration.getLogger().info("  Maximum Waiting Time : "+(TimeUnit.MILLISECONDS.toMinutes(maxAllowedTimetoGetArgs) % 60)+" minutes");
		try{
			long startTime = System.currentTimeMillis();
			// Starting at 0 makes the first pass log the time left right away, since the current
			// time minus 0 exceeds 10,000.
			long lastTimeLeftPrintedOn = 0;
			while(!argsReceived){
				args = apiClient.GetArgs(parser.token);
				if(args != null){
					argsReceived = true;
				}else{
					Thread.sleep(100);
				}
				// The deadline is checked even on the pass that received args, so args arriving
				// after 3 minutes still lead to the exit below.
				long remainingTime = calculateRemainingTime(startTime);
				if(remainingTime<=0){
					LogConfiguration.getLogger().warning("Timeout! Args not Received. So closing OpKey Teleporting Tunnel.");
					// The exit stops the JVM, so a timeout never reaches the caller and the
					// continue is never reached.
					System.exit(0);
					continue;
				}else if((System.currentTimeMillis()-lastTimeLeftPrintedOn)>10000){ // print the remaining time every 10 seconds
					// With 125,400 ms left, toMinutes gives 2 and toSeconds gives 125 % 60 = 5, so
					// this logs "2 minutes 5 seconds".
					long min = TimeUnit.MILLISECONDS.toMinutes(remainingTime) % 60;
					long sec = TimeUnit.MILLISECONDS.toSeconds(remainingTime) % 60;
					lastTimeLeftPrintedOn = System.currentTimeMillis();
					LogConfiguration.getLogger().info("  Time Left :: "+min+" minutes "+sec+" seconds");
				}
			}
		}
		catch(Exception e){
			LogConfiguration.getLogger().warning(e.getMessage());
			throw new IOException("Args not Received", e);
		}
		LogConfiguration.getLogger().info("Args Received...........");
		return args;
	}
	
	/**
	 * Get SpockServiceRepositoryPreviewTunnelInfo from the API client using the existing token for Service Repository Tunnel.
	 * @param parser
	 * @return
	 * @throws IOException
	 * @throws OperationNotSupportedException
	 */
	public SpockServiceRepositoryPreviewTunnelInfo getArgsForServiceRepositoryPreview(TokenParser parser) throws IOException, OperationNotSupportedException{
		// Same polling and timeout rules as getArgs, but against the Service Repository preview
		// endpoints.
		SpockServiceRepositoryPreviewTunnelInfo args = null;
		
		HttpBasicAuth apiClient = new HttpBasicAuth(parser.url);
		
		LogConfiguration.getLogger().info("URL :: "+parser.url.toString());
		apiClient.UpdateTokenStatusForServiceRepositoryPreview(parser.token);
		Boolean argsReceived = false;
		LogConfiguration.getLogger().info("Waiting for Spock Plugin Communication Args from OpKey");
		LogConfiguration.getLogger().info("  Maximum Waiting Time : "+(TimeUnit.MILLISECONDS.toMinutes(maxAllowedTimetoGetArgs) % 60)+" minutes");
		try{
			long startTime = System.currentTimeMillis();
			long lastTimeLeftPrintedOn = 0;
			while(!argsReceived){
				args = apiClient.GetArgsForServiceRepositoryPreview(parser.token);
				if(args != null){
					argsReceived = true;
				}else{
					Thread.sleep(100);
				}
				long remainingTime = calculateRemainingTime(startTime);
				if(remainingTime<=0){
					LogConfiguration.getLogger().warning("Timeout! Args not Received. So closing OpKey Teleporting Tunnel.");
					System.exit(0);
					continue;
				}else if((System.currentTimeMillis()-lastTimeLeftPrintedOn)>10000){ // print the remaining time every 10 seconds
					long min = TimeUnit.MILLISECONDS.toMinutes(remainingTime) % 60;
					long sec = TimeUnit.MILLISECONDS.toSeconds(remainingTime) % 60;
					lastTimeLeftPrintedOn = System.currentTimeMillis();
					LogConfiguration.getLogger().info("  Time Left :: "+min+" minutes "+sec+" seconds");
				}
			}
		}
		catch(Exception e){
			LogConfiguration.getLogger().warning(e.getMessage());
			throw new IOException("Args not Received", e);
		}
		LogConfiguration.getLogger().info("Args Received...........");
		return args;
	}
	
	/**
	 * Update the proxy status using preview token
	 * @param parser
	 * @throws IOException
	 * @throws OperationNotSupportedException
	 */
	public void updateProxyStatusForServiceRepositoryPreview(TokenParser parser) throws IOException, OperationNotSupportedException {
		HttpBasicAuth apiClient = new HttpBasicAuth(parser.url);
			
		LogConfiguration.getLogger().info("URL :: "+parser.url.toString());
		apiClient.UpdateProxyStatusForServiceRepositoryPreview(parser.token);
	}
	
	/**
	 * Remove the preview token
	 * @param parser
	 * @throws IOException
	 * @throws OperationNotSupportedException
	 */
	public void removeTokenForServiceRepositoryPreview(TokenParser parser) throws IOException, OperationNotSupportedException {
		HttpBasicAuth apiClient = new HttpBasicAuth(parser.url);
			
		apiClient.RemoveTokenForServiceRepositoryApiPreview(parser.token);
		LogConfiguration.getLogger().info("Token removed successfully");
	}
	
	/**
	 * Returns a negative value once more than 180,000 ms have passed since startTime.
	 */
	public long calculateRemainingTime(long startTime){
		return maxAllowedTimetoGetArgs - (System.currentTimeMillis() - startTime);
	}

	/**
	 * Identify type of the cloud environment, update the driver when not on a cloud, and on Mac return the driver path
	 * for the requested browser.
	 * @param argInfo TeleportingTunnelArgDTO as returned by the GetArgs method.
	 * @param parser token parser used for the driver update.
	 * @return
	 * @throws Exception
	 */
	public  Map<String,String> getDriversPath(TeleportingTunnelArgDTO argInfo, TokenParser parser) throws Exception{
		// Non-Mac systems, Safari and an empty Browser always get an empty map. Browser must not
		// be null, because isEmpty is called on it.
		Map<String,String> driverPaths = new HashMap<String,String>();
		Enums.CloudTypes cloudType = argInfo.getCloudType();
		System.out.println("Cloud Type :: "+cloudType);
		if(cloudType == Enums.CloudTypes.NotCloud){
			// The driver is updated only off the cloud. The Mac branch below reads the driver file
			// whatever the cloud type is.
			DriverUpdateManager.getInstance().updateDriver(argInfo.Browser, parser);
		}		
		if(Utils.getOperatingSystemType()==Enums.OSType.Mac && !argInfo.Browser.isEmpty() && !(argInfo.Browser.equalsIgnoreCase("safari"))){
			String path = DriverUpdateManager.getInstance().driver.getAbsolutePath();
			// Only chrome and firefox get an entry. Any other browser on Mac returns an empty map.
			if(argInfo.Browser.equalsIgnoreCase("chrome")){
				driverPaths.put("ChromeDriverPath", path);
			}else if(argInfo.Browser.equalsIgnoreCase("firefox")){
				driverPaths.put("FirefoxDriverPath", path);
			}
			LogConfiguration.getLogger().info("Driver Path for MAC:: "+path);
			return driverPaths;
		}
		return driverPaths;
	}
	
	/**
	 * Using information from the tunnel args the respective plugins are started with the JAVA path 
	 * given to this helper. The plugin setting XMLs are obtained over the settings channel and passed to
	 * the respective Plugins.
	 * Port forwarding is setup if SSH port forwarding is enabled. It will also setup the proxy and tunnel required for the 
	 * Service Repository.
	 * the respective Plugins log channels are opened and log globbers are started for these plugins.
	 * @param sshArgs : tunnel args received for this session.
	 * @param driversPath : List of Drivers path.
	 * @param sessionFilesMgr : session files manager for plugin files and directories.
	 * @param pluginProcesses call by reference. The started plugins are added onto this list.
	 * @param commProcesses call by reference. The communication processes started in this session are added onto this list.
	 * @throws Exception 
	 */
	public void startPluginProcess(TeleportingTunnelArgDTO sshArgs, Map<String,String> driversPath, SessionFilesManager sessionFilesMgr, List<PluginProcesses> pluginProcesses, List<CommunicationProcess> commProcesses) throws Exception{	    	
		
		// Stays null off Mac. On Mac, two parents up from a path ending in Home/bin/java gives the
		// Home directory.
		String jdkHomeDirPath = null;
		if(Utils.getOperatingSystemType() == Enums.OSType.Mac){
			jdkHomeDirPath = new File(_javaPath).getParentFile().getParentFile().getAbsolutePath();
		}
		// initialize Plugin Processes
		for(SpockPluginCommunicationDTO itm: sshArgs.SpockPluginCommunication){
			PluginProcesses pp = new PluginProcesses(itm.PluginId);
			
			// prepare ports: free local ports for the forwards, or else the plugin's own agent ports
			int localPluginSettingsPort = sshArgs.UseSSHPortForwarding ? Utils.findFreePort() : itm.getSettingsTcpPort();
			int localPluginCommPort = sshArgs.UseSSHPortForwarding ? Utils.findFreePort() : itm.getFrFcPort();
			int localPluginLogPort = sshArgs.UseSSHPortForwarding ? Utils.findFreePort() : itm.getLogSinkPort();
			
			// With forwarding on, each local port is tunneled to the plugin's remote port. The
			// connectors are kept on pp so they are closed when the plugin exits.
			if(sshArgs.UseSSHPortForwarding){
				System.out.println("--------------Using SSH Port Forwarding----------------");
				// tunnel settings_xml port and get setting xml file from plugin.
				SSHConnector pluginXMLSSHConnector = new SSHConnector();
				pluginXMLSSHConnector.startPortForwarding(sshArgs.ServerHostAddress, sshArgs.ServerListenerPort, sshArgs.getOpKeyServerUrl(), itm.getSettingsTcpPort(), localPluginSettingsPort,sshArgs.getEncodedAuthorizationHeader(),Enums.PortForwardingType.Local);
				pp.associatedTunnels.add(pluginXMLSSHConnector);
				
				SSHConnector pluginCommSshConnector = new SSHConnector();
				pluginCommSshConnector.startPortForwarding(sshArgs.ServerHostAddress, sshArgs.ServerListenerPort, sshArgs.getOpKeyServerUrl(), itm.getFrFcPort(), localPluginCommPort,sshArgs.getEncodedAuthorizationHeader(),Enums.PortForwardingType.Local);
				pp.associatedTunnels.add(pluginCommSshConnector);
				
				SSHConnector pluginLogSshConnector = new SSHConnector();
				pluginLogSshConnector.startPortForwarding(sshArgs.ServerHostAddress, sshArgs.ServerListenerPort, sshArgs.getOpKeyServerUrl(), itm.getLogSinkPort(), localPluginLogPort,sshArgs.getEncodedAuthorizationHeader(),Enums.PortForwardingType.Local);
				pp.associatedTunnels.add(pluginLogSshConnector);
			}
			
			// create settings channel and get plugin's settings.xml
			String settingsEndpoint = sshArgs.getAgentIp()+":"+localPluginSettingsPort;
			TCPv1Channel settingsChannel = new TCPv1Channel(settingsEndpoint);
			System.out.println("Plugin ["+PluginInvocation.getPluginName(itm.PluginId)+"] SettingXML Channel End Point ::"+settingsEndpoint);
			
			SettingsXmlFinder sxf = new SettingsXmlFinder(settingsChannel,sessionFilesMgr,itm.PluginId);
			settingsChannel.addObserver(sxf);
			// The finder is registered before the channel opens.
			settingsChannel.open();
			// This must finish before startPlugin, which takes the settings XML and the finder's
			// time difference as arguments.
			String settingsXml = sxf.find();
			pp.associatedClosables.add(settingsChannel);
			
			// next create plugin process
			String localPluginCommEndpoint = sshArgs.getAgentIp()+":"+localPluginCommPort;
			System.out.println("Plugin ["+PluginInvocation.getPluginName(itm.PluginId)+"] Communication Endpoint ::"+localPluginCommEndpoint);
			
			Process pluginProcess = PluginInvocation.startPlugin(itm.PluginId,_javaPath, _javaVersion, settingsXml, localPluginCommEndpoint, localPluginLogPort, sxf.timeDifferenceBetweenAgentAndPlugin, driversPath,
					sessionFilesMgr.getUserLibsDir(itm.PluginId),sshArgs.getSessionID(),jdkHomeDirPath,sessionFilesMgr.createPCloudy_CapabilitiesFile(itm.PluginId),
					sessionFilesMgr.getPCloudy_ScreenshotsDir(itm.PluginId));
			pp.associatedProcesses.add(pluginProcess);
			
			// lastly run a log globber for this plugin
			String localPluginLogsEndpoint = sshArgs.getAgentIp()+":"+localPluginLogPort;
			System.out.println("Plugin ["+PluginInvocation.getPluginName(itm.PluginId)+"] Log Channel Endpoint ::"+localPluginLogsEndpoint);
			
			// The globber needs the started process, so it can only run after startPlugin.
			TCPv1Channel logChannel = PluginLogConsumer.startPluginLogGlobber(pluginProcess,localPluginLogsEndpoint, PluginInvocation.getPluginName(itm.PluginId));
			pp.associatedClosables.add(logChannel);
						
			// lets add this plugin process in the list
			pluginProcesses.add(pp);
		}
		// One Service Repository proxy and tunnel is set up per call, after all plugins and
		// regardless of UseSSHPortForwarding.
		CommunicationProcess serviceRepositoryProxyAndTunnelChannel = new CommunicationProcess("Service Repository Proxy and Tunnel Channel");
		//Open Service Repository Proxy
		SSHConnector proxyServerPortSSHConnector = new SSHConnector();
		int localProxyServerPort = Utils.findFreePort();
		
		//Start Jetty Web Proxy 
		JettyHttpProxy proxyInstance = new JettyHttpProxy("localhost", localProxyServerPort);
		// The local proxy is started before the remote forward, so the server's
		// ServiceRepositoryProxyPort maps onto a port that is already listening.
		proxyInstance.Start();
		serviceRepositoryProxyAndTunnelChannel.associatedClosables.add(proxyInstance);
		System.out.println("-----Service Repository Proxy Started-----");
		
		//Start Remote port forwarding
		proxyServerPortSSHConnector.startPortForwarding(sshArgs.ServerHostAddress, sshArgs.ServerListenerPort, sshArgs.getOpKeyServerUrl(), sshArgs.ServiceRepositoryProxyPort, localProxyServerPort,sshArgs.getEncodedAuthorizationHeader(),Enums.PortForwardingType.Remote);
		serviceRepositoryProxyAndTunnelChannel.associatedTunnels.add(proxyServerPortSSHConnector);
		commProcesses.add(serviceRepositoryProxyAndTunnelChannel);
	}
	
	/**
	 * Create Jetty Proxy and Tunnel for Service Repository Preview 
	 * @param previewArgs 
	 * @param commProcesses call by reference. The proxy and tunnel connector are added onto this list.
	 * @throws MalformedURLException
	 * @throws UnsupportedEncodingException
	 * @throws Exception
	 */
	public void startServiceRepositoryJettyProxyAndTunnel(SpockServiceRepositoryPreviewTunnelInfo previewArgs, List<CommunicationProcess> commProcesses) throws MalformedURLException, UnsupportedEncodingException, Exception {
	    // Same proxy-then-remote-forward order as the end of startPluginProcess, using the preview
	    // args.
	    CommunicationProcess serviceRepositoryProxyAndTunnelChannel = new CommunicationProcess("Service Repository Proxy and Tunnel Channel");
        //Open Service Repository Proxy
        SSHConnector proxyServerPortSSHConnector = new SSHConnector();
        int localProxyServerPort = Utils.findFreePort();
        
        //Start Jetty Web Proxy 
        JettyHttpProxy proxyInstance = new JettyHttpProxy("localhost", localProxyServerPort);
        proxyInstance.Start();
        serviceRepositoryProxyAndTunnelChannel.associatedClosables.add(proxyInstance);
        System.out.println("-----Service Repository Proxy Started-----");
        
        //Start Remote port forwarding
        proxyServerPortSSHConnector.startPortForwarding(previewArgs.ServerHostAddress, previewArgs.ServerListenerPort, previewArgs.getOpKeyServerUrl(), previewArgs.ServiceRepositoryProxyPort, localProxyServerPort,previewArgs.getEncodedAuthorizationHeader(),Enums.PortForwardingType.Remote);
        serviceRepositoryProxyAndTunnelChannel.associatedTunnels.add(proxyServerPortSSHConnector);
        commProcesses.add(serviceRepositoryProxyAndTunnelChannel);
	}
	
    /**
     * Wait for plugins and other communication channels to finish by iterating through respective list one by one.
     * If found any one of them which is finished, then close their related tunnels.
     * @param pluginProcesses List of PluginProcesses obtained from this session.
     * @param commProcesses List of channel in use 
     * @throws InterruptedException
     * @throws IOException
     */
	public static void waitForPluginsAndCommunicationChannelsToClose(List<PluginProcesses> pluginProcesses, List<CommunicationProcess> commProcesses) throws InterruptedException, IOException{
		System.out.println("Closing all plugin communication channels");
		// Blocks until every plugin has exited, checking every 500 ms, and empties the caller's
		// list as it goes.
		while(pluginProcesses.size()>0){
			Thread.sleep(500);
			for(PluginProcesses pp:pluginProcesses){
				if(pp.allProcessExited()){
					System.out.println(pp.getPluginName()+" has exited. Closing Tunnels");
					// Breaking right after the remove keeps the for-each from touching the changed
					// list, so at most one plugin is removed per pass.
					pluginProcesses.remove(pp);
					pp.closeConnectors();
					break;						
				}
			}															
		}
		System.out.println("Closing other communication channels");
		// Communication channels are only checked after all plugins are gone. This loop blocks
		// until each of them reports exited.
		while(commProcesses.size()>0){
			Thread.sleep(500);
			
			for(CommunicationProcess communicationProcess:commProcesses){
				if(communicationProcess.allProcessExited()){
					System.out.println(communicationProcess.getProcessName()+" has exited. Closing Tunnels");
					// Same single remove per pass, followed by break, as in the plugin loop.
					commProcesses.remove(communicationProcess);
					communicationProcess.closeConnectors();
					break;						
				}
			}															
		}
	}
}
