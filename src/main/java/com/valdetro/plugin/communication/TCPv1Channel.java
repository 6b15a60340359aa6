/*
 * Opens a plain TCP socket to a host:port endpoint and hands its streams to the framing code in
 * the parent class. The constructor only parses the endpoint; setup connects, and tryToReconnect
 * builds a fresh socket the same way after a socket error.
 */
package com.valdetro.plugin.communication;

import com.valdetro.Logging.LogConfiguration;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Logger;

public class TCPv1Channel extends AbstractStreamChannel
{

    private String serverAddress = null;
    private int serverPort = -1;
    private Socket sock = null;
    private Logger logger = LogConfiguration.getLogger();

    public TCPv1Channel(String endpoint)
    {
        // "localhost:9000" gives host "localhost" and port 9000; a value with more or fewer colons
        // is rejected, and a non-numeric port throws NumberFormatException.
        String[] endpointParts = endpoint.split(":");
        if (endpointParts.length != 2)
        {
            throw new IllegalArgumentException(endpoint);
        }

        serverAddress = endpointParts[0];
        serverPort = Integer.parseInt(endpointParts[1]);
    }

    @Override
    protected void setup() throws Exception
    {
        logger.fine("Connecting to " + serverAddress + ":" + serverPort);
        _innerSetup();
    }

    private void _innerSetup() throws Exception
    {
        sock = new Socket(serverAddress, serverPort);
        if (sock.isConnected())
        {
            _inStream = sock.getInputStream();
            _outStream = sock.getOutputStream();
        } else
        {
            throw new Exception("Socket not Connected yet");
        }
    }

    @Override
    public void tryToReconnect()
    {
        super.tryToReconnect();
        try
        {
            logger.fine("ReConnecting to " + serverAddress + ":" + serverPort);
            // Failures are only printed; if the new socket can't be created, the stream fields
            // keep their previous values.
            _innerSetup();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected void cleanup()
    {
        super.cleanup();
        try
        {
            sock.close();
        } catch (IOException e)
        {
        }
    }
}
