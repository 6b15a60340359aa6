/*
 * Keeps the OS processes, SSH tunnels and other Closeable resources that belong to one named
 * process, so they can be released together. Callers fill the three public lists directly.
 * closeConnectors checks allProcessExited first and acts only when no listed process is alive; it
 * then closes every Closeable and after that every tunnel.
 */
package com.valdetro.closables;

import com.valdetro.ssh.SSHConnector;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CommunicationProcess {

    private String _processName;

    public CommunicationProcess(String processName)
    {
        _processName = processName;
    }

    public String getProcessName()
    {
        return _processName;
    }

    public List<Process> associatedProcesses = new ArrayList<Process>();

    public List<SSHConnector> associatedTunnels = new ArrayList<SSHConnector>();

    public List<Closeable> associatedClosables = new ArrayList<Closeable>();

    /**
     * Returns true when no listed process reports isAlive, so an empty process list also counts as
     * all exited.
     */
    public Boolean allProcessExited()
    {
        Boolean atleastOneProcessAlive = associatedProcesses.stream().filter(itm -> itm.isAlive()).findAny().isPresent();
        return ! atleastOneProcessAlive;
    }

    public void closeConnectors()
    {
        // close all resources only if all processes have exited
        if (allProcessExited())
        {
            // If any process is still alive, nothing is closed and nothing retries here, so the
            // caller must call again later. The lists are not cleared, so a second call closes the
            // same objects again. An IOException from one item is printed and the loop moves on.
            for (Closeable aClosable : associatedClosables)
            {
                try {
                    aClosable.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            for (SSHConnector con : associatedTunnels)
            {
                try {
                    con.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
