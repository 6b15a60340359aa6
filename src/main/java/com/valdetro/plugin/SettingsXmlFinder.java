/*
 * Waits for a settings document to arrive over a TCP channel and returns it. As an Observer of
 * that channel, update handles each incoming message and stores a payload with the header Settings
 * in a field that find checks once per second. If the channel closes first, find throws out of its
 * loop, catches the exception and returns null. update also reads an agent timestamp to work out
 * the clock offset from the moment find started. It also writes a capabilities payload to a file
 * and acknowledges it.
 */
package com.valdetro.plugin;

import com.valdetro.Update.SessionFilesManager;
import com.valdetro.plugin.communication.ChannelClosedException;
import com.valdetro.plugin.communication.RawMessage;
import com.valdetro.plugin.communication.TCPv1Channel;
import com.valdetro.plugin.communication.TransportLayer;
import com.valdetro.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsXmlFinder implements Observer
{

	
	 /**
	  * Stays null until a message with the header Settings arrives; find keeps looping while it is
	  * null.
	  */
	 private String settingsXml = null;
	 private SessionFilesManager _libfilesHandler;
	 private UUID _pluginID = null;
	  /**
	   * Agent time minus the client time recorded when find started, in milliseconds; for example,
	   * agent 10500 and client 10000 give 500.
	   */
	  public long timeDifferenceBetweenAgentAndPlugin  = 0;
	 /**
	  * Stays zero until find runs, so a timestamp that arrives earlier is measured against zero.
	  */
	 private long currentTimeInClientMachine = 0;
	 private TCPv1Channel _settingsChannel;
	 

	  public SettingsXmlFinder(TCPv1Channel settingsChannel, SessionFilesManager libfilesHandler, UUID pluginID)
    {
      _libfilesHandler = libfilesHandler;
      _pluginID = pluginID;
     _settingsChannel = settingsChannel;
    }

    
	public String find() throws MalformedURLException, UnsupportedEncodingException,Exception 
	{

		
		try
		{
      System.out.println("--------");
		
			// here we have to wait for the Settings.xml to be sent by the
			// PluginInvocation over the settings channel.
      currentTimeInClientMachine = System.currentTimeMillis() ;
      
			// Sleeps before each closed-state check, so a closed channel is noticed within about a
			// second.
			while (settingsXml == null) {
        System.out.println("  Waiting for SettingsFile for "
            + PluginInvocation.getPluginName(_pluginID));
        
        Thread.sleep(1000);
        
        if (_settingsChannel.getState() == TransportLayer.State.CLOSED)
        {
          throw new ChannelClosedException();
        }         
			}
			
		
      System.out.println("Sending close request to Agent");
      // Sent only after the settings have arrived, telling the agent the channel may now be
      // closed.
      _settingsChannel.SendMessage("<xml><SettingsChannelMsg>Settings Received. Now the SettingsChannel can be closed</SettingsChannelMsg></xml>", null);      
      // Time so that message can be send to client
      Thread.sleep(1000);
		}
    catch (Exception ex)
    {

      String sStackTrace = Utils.getStackTrace(ex);
      System.out.println(getClass().getName() + " Error: "
          + sStackTrace);
    }
			// Null if the channel closed, or any exception occurred, before the settings arrived.
			return settingsXml;
		}

  public void update(Observable channel, Object message)
	{		
		// The header picks the branch, compared ignoring case; the channel's open notice is no
		// RawMessage and is skipped.
		if (!(message instanceof RawMessage))
			return;
		RawMessage msg = (RawMessage)message;
		if (msg.getMessageHeader().equalsIgnoreCase("Settings"))
		{
			settingsXml = msg.getMessage().toString();
      
			System.out.println(" " + PluginInvocation.getPluginName(_pluginID) + " Settings.xml Received");
		}
		else if (msg.getMessageHeader().equalsIgnoreCase("currentTimeInAgent") || msg.getMessageHeader().equalsIgnoreCase("xml") || msg.getMessageHeader().equalsIgnoreCase("pCloudyMobilityCapabilities"))
    {
      // The lookbehind and lookahead capture only the text between the tags; for example,
      // "<xml><currentTimeInAgent>10500</currentTimeInAgent></xml>" yields "10500". Any of the
      // three headers leads here, and the payload decides which pattern matches.
      Pattern rPattern = Pattern.compile("(?<=<xml><currentTimeInAgent>).*(?=<\\/currentTimeInAgent><\\/xml>)");              
      Matcher rMatcher = rPattern.matcher(msg.getMessage().toString());          
      if (rMatcher.find())
      {
        System.out.println("CurrentTimeInAgent: " + msg.getMessage());        
        // parseLong throws NumberFormatException on non-numeric text, and nothing here catches it.
        Long currentTimeAtAgent = Long.parseLong(rMatcher.group());        
        System.out.println("### Current Time: " + new Date(currentTimeInClientMachine));
        System.out.println("### AgentTime  " + new Date(currentTimeAtAgent));
        timeDifferenceBetweenAgentAndPlugin = currentTimeAtAgent - currentTimeInClientMachine;
        System.out.println("### Diff in Time: " + timeDifferenceBetweenAgentAndPlugin);
        return;
      }
      else
      {
        
        // DOTALL lets the capabilities body span several lines; the greedy .* runs up to the last
        // closing tag.
        rPattern = Pattern.compile("(?<=<xml><pCloudyMobilityCapabilities>).*(?=<\\/pCloudyMobilityCapabilities><\\/xml>)",Pattern.MULTILINE | Pattern.DOTALL);
        rMatcher = rPattern.matcher(msg.getMessage().toString()); 
        if (rMatcher.find())
        {
          System.out.println(" " + PluginInvocation.getPluginName(_pluginID) + " pCloudyCapabilities Received");
          try
          {
            // The file comes from the session files manager and is overwritten with the body's
            // bytes in the platform default charset.
            File appiumCapabilities = _libfilesHandler.createPCloudy_CapabilitiesFile(_pluginID);
            FileOutputStream fout = new FileOutputStream(appiumCapabilities);		       
            fout.write(rMatcher.group().getBytes());
            fout.close();							
            System.out.println(appiumCapabilities.getAbsolutePath() + " Updated Successfully.");	
            // Acknowledges receipt to the agent; failures in the write or the send are only
            // printed.
            _settingsChannel.SendMessage("<xml><SettingsChannelMsg>pCloudyCapabilities Received</SettingsChannelMsg></xml>", null);
            // Time so that message can be send to client
            Thread.sleep(1000);
            System.out.println("====>Response Send by " + PluginInvocation.getPluginName(_pluginID));
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }
        
      }
    }
		else
		{
      System.out.println("Message Header not recognized: " + msg.getMessageHeader());
		}
		Thread.yield();
	}
	}
