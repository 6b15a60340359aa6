/*
 * Tracks what belongs to one running plugin (its processes, SSH tunnels and other closeable
 * resources) so they can be released together. closeConnectors releases the closeables and tunnels
 * only after every tracked process has exited; otherwise it does nothing.
 */
package com.valdetro.plugin;

import com.valdetro.ssh.SSHConnector;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PluginProcesses {
	private UUID pluginId;
	public List<Process> associatedProcesses = new ArrayList<>();
	public List<SSHConnector> associatedTunnels = new ArrayList<>();
	public List<Closeable> associatedClosables = new ArrayList<>();
	
	public PluginProcesses(UUID pluginId)
	{
		this.pluginId = pluginId;
	}
	
	public Boolean allProcessExited()
	{
		// An empty process list counts as all exited, so closeConnectors then closes everything at
		// once.
		Boolean atleastOneProcessAlive = associatedProcesses.stream().filter(itm->itm.isAlive()).findAny().isPresent();
		return !(atleastOneProcessAlive);
	}
	
	public String getPluginName()
	{
		return PluginInvocation.getPluginName(pluginId);
	}
	
	public UUID getPluginId()
	{
		return pluginId;
	}
	
	public void closeConnectors()
	{
		if (this.allProcessExited())
		{
			// Each close error is printed and the loop moves on; the lists are not cleared, so a
			// second call closes the same objects again.
			for (Closeable aClosable: associatedClosables)
			{
				try {
					aClosable.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			for (SSHConnector con: associatedTunnels)
	        {
	            try
	            {
	                con.close();
	            }
	            catch(IOException e)
	            {
	                e.printStackTrace();
	            }
	        }
		}
	}

}
