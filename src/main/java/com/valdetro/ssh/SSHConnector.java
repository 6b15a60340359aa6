/*
 * Sets up an SSH tunnel with Apache MINA SSHD and keeps it alive. startPortForwarding builds a
 * client, connects, authenticates with a password and opens one local or remote forward, then
 * starts a background thread that polls the session every five seconds and rebuilds everything
 * when it finds it closed. The client, session, forward address and connect future live in fields
 * shared by that thread and by StopClient, which tears them down.
 */
package com.valdetro.ssh;

import com.valdetro.Logging.LogConfiguration;
import com.valdetro.util.Enums;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketAddress;
import java.net.URL;
import java.security.PublicKey;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.keyverifier.ServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.PropertyResolverUtils;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;

public class SSHConnector implements Closeable {

    private SshClient _client;
    private ClientSession _session;
    private SshdSocketAddress _sshLocalPortForwarding;
    private ConnectFuture _connection;
    
  
    public void startPortForwarding(
    		final String serverHostAddress, final int serverListenerPort, final URL opkeyServerURL, 
    		final int remoteForwardedPort, final int localDriverForwardedPort,
            final String authorizationHeader,final Enums.PortForwardingType portForwardingType) throws Exception {
    
    	LogConfiguration.getLogger().info("Starting SSH Client...");
        innerPortForwarding(serverHostAddress, serverListenerPort, opkeyServerURL, remoteForwardedPort, localDriverForwardedPort, authorizationHeader,portForwardingType);
        /*for reconnecting*/
        Thread reconnectifChannelBroken = new Thread(new Runnable() {
            public void run() {
            	try{
            		while (true) {
            			// Null until the first connection yields a session, and null again after
            			// StopClient, so in both cases the thread keeps polling without
            			// reconnecting.
            			if (_session != null)
            			{
            				if (_session.isClosed()) {
            					System.out.println("ReConnecting Port Forwarding......");
            					try
            					{
            						innerPortForwarding(serverHostAddress, serverListenerPort, opkeyServerURL, remoteForwardedPort, localDriverForwardedPort, authorizationHeader, portForwardingType);
            						// After a successful rebuild the thread waits ten seconds in
            						// all before the next check: this sleep plus the loop's own.
            						Thread.sleep(5000);
            					}catch(Exception ex)
            					{
          					System.out.println("Error occured on ReConnecting Port Forwarding :: "+ ex.getMessage());
            					}
            				}
            			}
            			Thread.sleep(5000);
            		}
            	}catch(Exception ex)
            	{
            		System.out.println("#####"+ex.getMessage());
            	}
            }
        });

reconnectifChannelBroken.start();
    }
    
    
    private void innerPortForwarding(String serverHostAddress, int serverListenerPort, URL opkeyServerURL, int remoteForwardedPort, int localDriverForwardedPort,
            String authorizationHeader, Enums.PortForwardingType portForwardingType) throws Exception
    {
        // On a reconnect the previous client is stopped before a new one replaces it in the shared
        // field.
        if (_client != null)
            _client.stop(); // the client of the broken session, on a reconnect
        _client = SshClient.setUpDefaultClient();
        _client.getProperties().put("heartbeat-interval","100");
        _client.getProperties().put("keepAlive",true);
        
        _client.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        PropertyResolverUtils.updateProperty(_client, "idle-timeout", 0);
        PropertyResolverUtils.updateProperty(_client,"socket-keepalive",true);
        PropertyResolverUtils.updateProperty(_client,"channel-close-timeout",0);//indefinite
        PropertyResolverUtils.updateProperty(_client,"disconnect-timeout",0);//indefinite
        PropertyResolverUtils.updateProperty(_client,"nio2-read-timeout",0);//indefinite
        PropertyResolverUtils.updateProperty(_client,"window-timeout",0);//indefinite
        PropertyResolverUtils.updateProperty(_client,"nio2-min-write-timeout",0);//indefinite
        
        
        _client.start();
        
         LogConfiguration.getLogger().info("OpKey Server Url : "+ opkeyServerURL);
        // connect takes the URL's string form as the SSH user name, then the listener's host and
        // port; awaitUninterruptibly blocks until the attempt finishes, whether or not it
        // succeeded.
        _connection = _client.connect(opkeyServerURL.toString(), serverHostAddress, serverListenerPort);
       

                _connection.awaitUninterruptibly();
            

        _session = _connection.getSession();
        /*for reconnection*/
        _session.getIoSession().setAttribute("keepAlive",true);
        
        
        
        // The authorization header value serves as the SSH password, and verify().await() blocks
        // until authentication completes.
        _session.addPasswordIdentity(authorizationHeader);
        _session.setServerKeyVerifier(new ServerKeyVerifier() {
            @Override
            public boolean verifyServerKey(ClientSession clientSession, SocketAddress remoteAddress, PublicKey serverKey) {
                return true;
            }
        });
        _session.auth().verify().await();

        // Both ends use the loopback address; only the ports come from the caller. For Local,
        // connections to localDriverForwardedPort here are carried to remoteForwardedPort on the
        // server side; for Remote, the server listens on remoteForwardedPort and forwards back to
        // localDriverForwardedPort.
        SshdSocketAddress localAddress = new SshdSocketAddress("127.0.0.1", localDriverForwardedPort);
        SshdSocketAddress remoteAddress = new SshdSocketAddress("127.0.0.1", remoteForwardedPort);

        if (portForwardingType== Enums.PortForwardingType.Local) {
            _sshLocalPortForwarding = _session.startLocalPortForwarding(localAddress, remoteAddress);
        } else if (portForwardingType == Enums.PortForwardingType.Remote) {
            _sshLocalPortForwarding = _session.startRemotePortForwarding(remoteAddress, localAddress);
        } else {
            throw new Exception("Port Forwarding not supported for " + portForwardingType.name());
        }
    }

    public void StopClient() throws IOException {
    	LogConfiguration.getLogger().info("Stopping SSH Tunnel");
        if (_session != null) {
            _session.stopLocalPortForwarding(_sshLocalPortForwarding);
            _session.close();
            // Clearing the session is what keeps the reconnect thread from rebuilding the tunnel,
            // since it acts only on a non-null closed session.
            _session = null;
        }
        if (_client != null) {
            _client.stop();
            _client = null;
        }
        _connection = null;
        LogConfiguration.getLogger().info("SSH Tunnel Stopped.");
    }

    @Override
    public void close() throws IOException {
        this.StopClient();
    }

    public ClientSession getSession() {
        return _session;
    }

    public ConnectFuture getConnection() {
        return _connection;
    }

}
