/*
 * Startup window and entry point for the teleporting tunnel: with zero or one argument it extracts
 * installation files and exits; with a token, a Java path and a Java version it checks for a newer
 * tunnel jar, then runs in execution mode or service-repository-preview mode. The frame shows one
 * of two views, a progress bar or a scrolling log area, and displayGUI swaps between them on the
 * event thread. The label, progress bar and text area are static, so each rebuild re-adds the same
 * components and the log keeps its text across switches. Failures from every stage reach
 * handleException, which chooses a dialog by exception type.
 */
package com.valdetro.sshTeleportingTunnel;

import com.valdetro.DTOs.IPAddressDTO;
import com.valdetro.DTOs.SpockPluginCommunicationDTO;
import com.valdetro.DTOs.SpockServiceRepositoryPreviewTunnelInfo;
import com.valdetro.DTOs.TeleportingTunnelArgDTO;
import com.valdetro.Exceptions.BrowserNotFoundException;
import com.valdetro.Exceptions.IncompatibleBrowserVersionException;
import com.valdetro.Exceptions.UnableToFindTokenException;
import com.valdetro.IUserInterface;
import com.valdetro.Logging.LogConfiguration;
import com.valdetro.TokenParser;
import com.valdetro.Update.SessionFilesManager;
import com.valdetro.Update.UpdateManager;
import com.valdetro.closables.CommunicationProcess;
import com.valdetro.plugin.PluginInvocation;
import com.valdetro.plugin.PluginProcesses;
import com.valdetro.util.Enums.GUIType;
import com.valdetro.util.Enums.UtilityMode;
import com.valdetro.util.Utils;
import com.valdetro.webAPIClient.HttpBasicAuth;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.OperationNotSupportedException;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;

import org.apache.sshd.common.RuntimeSshException;

public class GUI_Startup extends javax.swing.JFrame implements IUserInterface {

	private static final long serialVersionUID = 1L;
	/**
	 * Upper bound of the progress bar; SetProgress values are read as percentages of it.
	 */
	final static int maxProgressValue = 100;
	private static JProgressBar _progress_Bar = new JProgressBar();
	private static JLabel _lblProcess = new JLabel("Installing");
	private static JTextArea textArea = new JTextArea();
	/**
	 * Set only by the "-quietInstall" argument; handleException reads it to exit without a dialog
	 * when no token is found.
	 */
	public static Boolean quietModeInstallation = false;
	/**
	 * Held statically so the window-closing listener can reach the token and helper that main
	 * created later; both stay null in installation mode, and the listener checks the token before
	 * using them.
	 */
	public static TokenParser _tokenParser=null;
	public static TeleportingTunnelHelper _telTunnelHelper=null;

	/**
	 * Create the application.
	 */
	public GUI_Startup() {
		// Loaded from the classpath, so the image must be packaged under /Images.
		Image image = new ImageIcon(this.getClass().getResource("/Images/Opkey.png")).getImage(); 
		getContentPane().setBackground(Color.WHITE);
		setTitle("OpKey Teleporting Tunnel");
		setBackground(Color.WHITE);
		setResizable(false);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 1000, 400);
		setLocationRelativeTo(null);
        // The frame becomes visible before its layout is built and is then minimized, so it starts
        // iconified until main restores it after reading the token.
        setVisible(true);
        setIconImage(image);		
		displayProgressStatusGUI();
		setState(JFrame.ICONIFIED);		
	}

	public static void main(String[] args) throws Exception {
		GUI_Startup myInstance = new GUI_Startup();
		LogConfiguration.configure(myInstance);
		// Closing the window always ends the process; in preview mode it first asks the helper to
		// remove the preview token, and a failure there is only printed so the exit still happens.
		myInstance.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				if ( _tokenParser != null && _tokenParser.getMode() == UtilityMode.ServiceRepositoryPreview)
				{
					try {
						_telTunnelHelper.removeTokenForServiceRepositoryPreview(_tokenParser);
					} catch (OperationNotSupportedException | IOException e1) {
						e1.printStackTrace();
					}
				}
				
                LogConfiguration.getLogger().info("Closing Teleporting Tunnel....");
                System.exit(0);
			}
		});
		
		List<PluginProcesses> pluginProcessesCollection = new ArrayList<PluginProcesses>();
		List<CommunicationProcess> communicationProcessCollection = new ArrayList<CommunicationProcess>();

		try {
			// Zero or one argument means an installation run; any other single argument besides
			// "-quietInstall" still extracts files, only without quiet mode.
			if ( args.length == 0 || args.length ==1)
			{
				if ( args.length == 1 && args[0].equals("-quietInstall"))
				{
					quietModeInstallation = true;
				}
				
				// Extract installation files.
				InstallationFilesExtracter fileExtracter = new InstallationFilesExtracter(myInstance);
				fileExtracter.ExtractInstalltionFiles();				
				System.exit(0);
			}
			else
			{
				// Arguments: <token> <javaPath> <javaVersion>
				String argument = args[0];
				String javaPath = args[1];
				LogConfiguration.getLogger().info("Java Path found :: " + javaPath);
				int javaVersion = Integer.parseInt(args[2]);
				LogConfiguration.getLogger().info("Java Version found :: " + javaVersion);
		
				TokenParser tokenParser = new TokenParser(argument);
				_tokenParser = tokenParser;
				
				TeleportingTunnelHelper telTunnelHelper = new TeleportingTunnelHelper(javaPath, javaVersion);
				_telTunnelHelper = telTunnelHelper;
				
				UpdateManager updateMgr = new UpdateManager(tokenParser.getEnvironment(), tokenParser.url, myInstance);

				myInstance.setState(JFrame.NORMAL);
				
				myInstance.SetText("Checking for Updates ...");
				myInstance.SetProgress(10, null);
				// When a newer jar is needed, the downloaded jar is started with the same Java
				// path and this process exits, so everything below runs only on the current
				// version.
				if (updateMgr.shouldUpdateTunnelJar()) {
					myInstance.SetText("Updating OpKeyTeleporting Tunnel...");
					// Progress is reset to 0 so the download can report its own percentage through
					// CalculateAndUpdateDownloadingPercentage.
					myInstance.SetProgress(0, null);
					File updateTunnelFile = updateMgr.UpdateTunnelJar(tokenParser.base64EncodedToken);
					telTunnelHelper.LaunchJarFile(updateTunnelFile, javaPath);
					System.exit(0);
				}

				if ( tokenParser.getMode() == UtilityMode.Execution)
				{
					try
					{
						displayGUI(myInstance, GUIType.CommandLine);
						myInstance.setState(JFrame.ICONIFIED);

						LogConfiguration.getLogger().info("Received Token.");
						
			            // Fetch the arguments needed to start the required plugins
						TeleportingTunnelArgDTO teleportingTunnelArgs = telTunnelHelper.getArgs(tokenParser);
                        
			            // The plugin names come from the fetched arguments, so the agent data
			            // update must follow getArgs.
			            String[] requiredPluginNames = PluginInvocation.getRequiredPluginNames(teleportingTunnelArgs.SpockPluginCommunication);
			            myInstance.setState(JFrame.NORMAL);
			            myInstance.SetText("Verifying Required Plugins...");
						myInstance.SetProgress(30, null);				
						// The progress view is shown only while plugins are verified and updated,
						// then the log view returns for the session file downloads.
						displayGUI(myInstance, GUIType.ProgressBar);
						updateMgr.UpdateTeleportingAgentData(requiredPluginNames);

						displayGUI(myInstance, GUIType.CommandLine);
						SessionFilesManager sessionFilesMgr = new SessionFilesManager(teleportingTunnelArgs.getSessionID(), javaPath);
						sessionFilesMgr.downloadSessionLibraryFiles(tokenParser, teleportingTunnelArgs);
						// One class-packages file is generated per plugin entry, after the session
						// libraries are downloaded.
						for(SpockPluginCommunicationDTO dto : teleportingTunnelArgs.SpockPluginCommunication)
						{							
							sessionFilesMgr.generateClassPackagesFile(dto.PluginId);
						}
						
						myInstance.setState(JFrame.ICONIFIED);
						
						// Driver paths are resolved before the plugins start, since
						// startPluginProcess takes them as input; the two collections are filled
						// there and waited on in finally.
						Map<String, String> driversPath = telTunnelHelper.getDriversPath(teleportingTunnelArgs, tokenParser);
						telTunnelHelper.startPluginProcess(teleportingTunnelArgs, driversPath, sessionFilesMgr, pluginProcessesCollection,
								communicationProcessCollection);
						myInstance.setState(JFrame.ICONIFIED);
						
					}
					catch (Exception ex)
					{
						handleException(myInstance, ex);						
					}
					finally
					{					
						// Runs on success and on failure alike, so the process waits for every
						// started plugin and channel before the countdown; after an early failure
						// the lists may be empty.
						TeleportingTunnelHelper.waitForPluginsAndCommunicationChannelsToClose(pluginProcessesCollection, communicationProcessCollection);
						
						System.out.println("Execution Completed. You may close this window now");
						// Prints 15, 10 and 5, sleeping five seconds after each, so the window
						// stays open about 15 seconds before exiting.
						for(int i=15;i>0;i-=5)
						{
							System.out.println("  This window will close after " + i + " seconds.");
							Thread.sleep(5000);
						}
						
						System.exit(0);
					}
				}
				else if ( tokenParser.getMode() == UtilityMode.ServiceRepositoryPreview)
				{
					// Preview mode has no finally exit; after the proxy and tunnel start and the
					// status update, main returns and the process lives on until the window is
					// closed.
					try {
						    displayGUI(myInstance, GUIType.CommandLine);
							myInstance.setState(JFrame.ICONIFIED);
							LogConfiguration.getLogger().info("Received Token.");							
							SpockServiceRepositoryPreviewTunnelInfo spockPreviewArgs = telTunnelHelper.getArgsForServiceRepositoryPreview(tokenParser);
							telTunnelHelper.startServiceRepositoryJettyProxyAndTunnel(spockPreviewArgs, communicationProcessCollection);						
							telTunnelHelper.updateProxyStatusForServiceRepositoryPreview(tokenParser);
					}
					catch (Exception ex)
					{
							handleException(myInstance, ex);
					}
					
				}
				else
				{
					// Reached for any mode other than the two handled above; the outer catch shows
					// it through the generic branch.
					throw new Exception("Mode " + tokenParser.getMode().name() + " not supported.");
				}					
			}			
		} catch (Exception ex) {
			handleException(myInstance, ex);			
		}		
	}

	@SuppressWarnings("unused")
	private static void KillChildProcesses() {
		System.out.println("Killing Child Process");
		List<String> list = Utils.getProcessIDsOfCurrentDriverProcess();
		String processID = ""; 
		for ( String pid : list){
			processID = processID + " /PID " + pid;
		}
		
		System.out.println("KILLING :: " + processID);
		try {
			Runtime.getRuntime().exec("Taskkill " + processID + " /T /F");
		} catch (Exception ex) {
			//ignore exception.
		}		
	}
	
	/**
	 * Builds the image-over-progress-panel view; called once by the constructor and again by
	 * displayGUI, so it must first find an empty content pane, which displayGUI ensures with
	 * removeAll.
	 */
	private void displayProgressStatusGUI() {
		JPanel progressPanel = new JPanel();
		progressPanel.setBackground(Color.WHITE);
		JLabel imgLbl = new JLabel("");
		imgLbl.setIcon(new ImageIcon(this.getClass().getResource("/Images/spockAgentBG.png")));
		
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(imgLbl, Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 977, Short.MAX_VALUE)
						.addComponent(progressPanel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 974, Short.MAX_VALUE))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(imgLbl, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(progressPanel, GroupLayout.PREFERRED_SIZE, 83, GroupLayout.PREFERRED_SIZE)
					.addContainerGap())
		);
			
		// These settings run on every rebuild but touch the shared static bar and label, so
		// repeating them only resets the same values.
		_progress_Bar.setLayout(new BorderLayout(15, 15));
		_progress_Bar.setForeground(new Color(0, 176, 80));
		_progress_Bar.setMinimum(0);
		_progress_Bar.setMaximum(maxProgressValue);
		_progress_Bar.setStringPainted(true);
		_lblProcess.setFont(new Font("Tahoma", Font.BOLD, 15));

		JButton btnCancel = new JButton("Cancel");
		// Cancel exits at once without the preview-token cleanup done by the window-closing
		// listener.
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});
		GroupLayout gl_progressPanel = new GroupLayout(progressPanel);
		gl_progressPanel.setHorizontalGroup(
			gl_progressPanel.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_progressPanel.createSequentialGroup()
					.addGap(21)
					.addGroup(gl_progressPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(Alignment.TRAILING, gl_progressPanel.createSequentialGroup()
							.addComponent(_lblProcess, GroupLayout.DEFAULT_SIZE, 943, Short.MAX_VALUE)
							.addContainerGap())
						.addGroup(Alignment.TRAILING, gl_progressPanel.createSequentialGroup()	
							.addComponent(_progress_Bar, GroupLayout.DEFAULT_SIZE, 859, Short.MAX_VALUE)
							.addPreferredGap(ComponentPlacement.UNRELATED)
							.addComponent(btnCancel)
							.addGap(19)))
						)
		);
		gl_progressPanel.setVerticalGroup(
			gl_progressPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_progressPanel.createSequentialGroup()
					.addGap(5)
					.addComponent(_lblProcess)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_progressPanel.createParallelGroup(Alignment.TRAILING)
						.addComponent(_progress_Bar, GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
						.addComponent(btnCancel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
					.addGap(30))
		);			
			
		progressPanel.setLayout(gl_progressPanel);
		getContentPane().setLayout(groupLayout);

	}

	/**
	 * The product is computed in long before the cast, so large byte counts do not overflow, and
	 * integer division truncates: 512 of 2048 gives 25 and the tooltip "text 25%". totalValue must
	 * be nonzero, or the division throws ArithmeticException.
	 */
	@Override
	public void CalculateAndUpdateDownloadingPercentage(long completedValue, long totalValue, String toolTipText) {
		int completedPercentage = (int) (completedValue * 100 / totalValue);
		SetProgress(completedPercentage, toolTipText + " " + completedPercentage + "%");
	}

	/**
	 * Builds the log view around the shared text area; the text area is read-only, so writeLog is
	 * the only way lines reach it.
	 */
	private void displayCommandLineGUI() {
		JPanel mainContainerPanel = new JPanel();
		mainContainerPanel.setBackground(Color.white);
		
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addComponent(mainContainerPanel, GroupLayout.DEFAULT_SIZE, 794, Short.MAX_VALUE)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addComponent(mainContainerPanel, GroupLayout.DEFAULT_SIZE, 321, Short.MAX_VALUE) 
		);
		
		JScrollPane scrollPane = new JScrollPane();
		textArea.setFont(new Font("Courier New", Font.PLAIN, 14));
		textArea.setEditable(false);		
		scrollPane.setViewportView(textArea);
		GroupLayout gl_mainContainerPanel = new GroupLayout(mainContainerPanel);
		gl_mainContainerPanel.setHorizontalGroup(
			gl_mainContainerPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_mainContainerPanel.createSequentialGroup()
					.addGap(10)
					.addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 974, GroupLayout.PREFERRED_SIZE)
							)
		);
		gl_mainContainerPanel.setVerticalGroup(
			gl_mainContainerPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_mainContainerPanel.createSequentialGroup()
					.addGap(11)
					.addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 349, GroupLayout.PREFERRED_SIZE)
						)
		);
		mainContainerPanel.setLayout(gl_mainContainerPanel);		
		getContentPane().setLayout(groupLayout);
	}

	@Override
	public void SetText(String text) {
		_lblProcess.setText(text);
	}

	/**
	 * Off the event thread this re-enters itself through invokeAndWait and blocks until the
	 * rebuild is done; an unsupported type then reaches the caller wrapped as
	 * IllegalStateException, while on the event thread it is thrown as
	 * OperationNotSupportedException.
	 */
	public static void displayGUI(GUI_Startup frame, GUIType type) throws OperationNotSupportedException {
		// The views are rebuilt on the event thread, which also appends the log lines; rebuilding
		// them on another thread deadlocks with an append.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
				SwingUtilities.invokeAndWait(() -> {
					try {
						displayGUI(frame, type);
					} catch (OperationNotSupportedException e) {
						// The lambda cannot throw a checked exception, so it is wrapped here and
						// invokeAndWait reports it as InvocationTargetException.
						throw new IllegalArgumentException(e);
					}
				});
			} catch (InterruptedException | InvocationTargetException e) {
				throw new IllegalStateException(e);
			}
			return;
		}
		// Emptying the pane first is required because each display method installs a new layout
		// and adds its components again.
		frame.getContentPane().removeAll();
		if (type == GUIType.CommandLine) {
			frame.displayCommandLineGUI();
		} else if (type == GUIType.ProgressBar) {
			frame.displayProgressStatusGUI();
		} else {
			throw new OperationNotSupportedException();
		}
		// revalidate lays out the newly added components and repaint redraws the pane, since they
		// were added to a frame that is already showing.
		frame.revalidate();
		frame.repaint();
	}

	
	/**
	 * Reads this machine's IPv4 details, tags them with the session ID and sends them to the
	 * server URL from the tunnel arguments with the encoded authorization header.
	 */
	private static void UpdateIPAddress(TeleportingTunnelArgDTO argInfo) throws UnknownHostException, SocketException, MalformedURLException, 
													OperationNotSupportedException, UnsupportedEncodingException {
		IPAddressDTO ipAddressInfo = Utils.getIPV4Address();
		ipAddressInfo.sessionID = argInfo.getSessionID();
		HttpBasicAuth apiClient = new HttpBasicAuth(argInfo.getOpKeyServerUrl());
		apiClient.UpdateClientIpAddress(ipAddressInfo, argInfo.getEncodedAuthorizationHeader());
	}
		
	/**
	 * Branches are checked in order and the first match wins, so a subclass caught by an earlier
	 * instanceof never reaches a later one.
	 */
	private static void handleException(GUI_Startup frame, Exception ex) throws OperationNotSupportedException {
		// Restores the frame first, since most failures happen while it is iconified and a dialog
		// owned by a minimized frame could stay hidden.
		frame.setState(JFrame.NORMAL);
		if (ex instanceof RuntimeSshException) {
			String msg = "Unable to establish Secure Tunnel to Spock Agent.\n\nMake sure outside access with SSH protocol to port 22 is allowed through Windows Firewall, Antivirus Firewall and Network Firewall.";						 
			JOptionPane.showMessageDialog(frame, msg);
		}
		else if (ex instanceof UnableToFindTokenException)
		{
			// In quiet installation mode a missing token is not an error for the user, so the
			// process ends silently.
			if(quietModeInstallation)
			{
				System.exit(0);
			}
			else
			{
				JOptionPane.showMessageDialog(frame, ex.getMessage());
			}
		}
		else if (ex instanceof BrowserNotFoundException)
		{
			JOptionPane.showMessageDialog(frame, ex.getMessage());
		}
		else if ( ex instanceof UnknownHostException && ( ex.getMessage().contains("cloudfront.net") || ex.getMessage().contains("s3.amazonaws.com") ) )
		{
			JOptionPane.showMessageDialog(frame, "Unable to download files from Amazon S3 CDN. This step is crutial to proceed.");
		}
		else if ( (ex instanceof ProtocolException) || (ex instanceof NoRouteToHostException) ||
			      (ex instanceof ConnectException) )
		{
			JOptionPane.showMessageDialog(frame, "Unable to download files from Amazon S3 CDN.\n" + ex.getMessage());
		}
        else if ( (ex instanceof UnableToFindTokenException) ||
        		  (ex instanceof IncompatibleBrowserVersionException))
        {
            JOptionPane.showMessageDialog(frame, ex.getMessage());
		}
		else {
			// Any other exception prints its stack trace to the console, shows it in a dialog and
			// then switches to the log view.
			System.out.println("Exception Occured :: " + ex.toString());				
			ex.printStackTrace();
            String sStackTrace = Utils.getStackTrace(ex);
			JOptionPane.showMessageDialog(frame, "Error Occured : " + sStackTrace);
			displayGUI(frame, GUIType.CommandLine);
		}			
	}

	@Override
	public void writeLog(String msg) {
		// Posted to the event thread so any thread may log; invokeLater keeps lines in call order,
		// and moving the caret to the end scrolls to the newest line.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				textArea.append(msg);
				textArea.setCaretPosition(textArea.getDocument().getLength());
			}
		});
	}

	@Override
	public void SetProgress(int progressValue, String toolTipText) {
		// Also posted to the event thread, so a value set here appears after any earlier queued
		// updates and may lag the caller briefly.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				_progress_Bar.setValue(progressValue);
				_progress_Bar.setToolTipText(toolTipText);
			}
		});
	}
}
