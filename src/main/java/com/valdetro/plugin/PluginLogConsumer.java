/*
 * Forwards a plugin process's console output to a log sink over a TCPv1Channel. The channel is
 * opened first. Two threads then read stdout and stderr line by line, trim each line, wrap it in
 * XML and send it. Both threads lock the same object, so their sends never overlap on the channel.
 * The caller receives the open channel and is responsible for closing it.
 */
package com.valdetro.plugin;

import com.valdetro.Logging.LogConfiguration;
import com.valdetro.plugin.communication.TCPv1Channel;

import java.net.SocketException;
import java.util.Scanner;

public class PluginLogConsumer {
	public static TCPv1Channel startPluginLogGlobber(final Process pluginProcess, String localPluginLogEndpoint, String pluginName) throws Exception
	{
	
		TCPv1Channel logSinkChannel = new TCPv1Channel(localPluginLogEndpoint);
		logSinkChannel.open();
		System.out.println("Opened Log Sink Channel");
		
		final Object syncObject = new Object() ;
		
		Thread logGobbler = new Thread(new Runnable() {
			  @Override
			  public void run() {
			    // The loop ends when the stream reaches end of input, which happens once the
			    // process closes its stdout; try-with-resources then closes the Scanner.
			    try (Scanner sc = new Scanner(pluginProcess.getInputStream()))
			    {
			    	
			    	while(sc.hasNextLine())
			    	{
			    		String nextLine = sc.nextLine();
			    		nextLine = nextLine.trim();
			    		try
			    		{
				    		synchronized(syncObject) 
				    		{
				    			logSinkChannel.SendMessage(wrapLogInXml(nextLine), null);
				    		}
			    		}
			    		catch(SocketException se)
			    		{
			    			// A socket failure drops the current line and asks the channel to
			    			// reconnect; reading continues with the next line.
			    			logSinkChannel.tryToReconnect();
			    		}
			    		catch(Exception e)
			    		{
			    			e.printStackTrace();
			    			// Other send errors are printed and logged without leaving the loop,
			    			// so one failing line does not stop forwarding.
			    			LogConfiguration.getLogger().severe(e.toString());
			    		}
			    	}
			    }
			  }
		});			
		logGobbler.start(); 
		
		Thread logErrGobbler = new Thread(new Runnable() {
			  @Override
			  public void run() {
			    // Mirrors the stdout thread for stderr; without a reader here, the plugin could
			    // block once its error pipe buffer fills.
			    try (Scanner sc = new Scanner(pluginProcess.getErrorStream()))
			    {
			    	
			    	while(sc.hasNextLine())
			    	{
			    		String nextLine = sc.nextLine();
			    		nextLine = nextLine.trim();
			    		try
			    		{
			    			
			    			synchronized(syncObject) 
			    			{
			    				logSinkChannel.SendMessage(wrapLogInXml(nextLine), null);
	    					}
			    		}
			    		catch(SocketException se)
			    		{
			    			logSinkChannel.tryToReconnect();
			    		}
			    		catch(Exception e)
			    		{
			    			e.printStackTrace();
			    			LogConfiguration.getLogger().severe(e.toString());
			    		}
			    	}
			    }
			  }
		});			
		logErrGobbler.start(); 		
	
		return logSinkChannel;
	}

    
    /**
     * For example, "started" becomes "<xml><LogLine>started</LogLine></xml>". The line text is
     * inserted with &, < and > escaped.
     */
    private static String wrapLogInXml(String logLine)
    {
    	// & is replaced first; replacing it after < and > would turn the &lt; just produced into
    	// &amp;lt;.
    	return "<xml><LogLine>" + logLine.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</LogLine></xml>";
    }
}
