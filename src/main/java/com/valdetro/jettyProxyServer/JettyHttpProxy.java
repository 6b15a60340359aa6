/*
 * Runs an embedded Jetty forward proxy on a configured host and port. The constructor only stores
 * the address. Start builds and starts the server, and close stops it, so Start has to run first.
 * Requests go to a handler collection that holds, in order, a proxy servlet mapped to every path,
 * a CONNECT tunnel handler and Jetty's default handler.
 */
package com.valdetro.jettyProxyServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.eclipse.jetty.proxy.ConnectHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class JettyHttpProxy implements Closeable {

    private Server server;

    private String proxyHost;
    private int proxyPort;

    public JettyHttpProxy(String proxyHost, int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public void Start() throws Exception {
        // Create a Jetty server listening on the configured proxy host and port
        server = new Server(new InetSocketAddress(proxyHost, proxyPort));

        HandlerCollection handlers = new HandlerCollection();
        server.setHandler(handlers);

        //Create a servlet container
        ServletHolder proxyServletHolder = new ServletHolder(new JettyHttpProxyServlet());
        // ProxyServlet completes requests asynchronously, so the holder has to allow async
        // support.
        proxyServletHolder.setAsyncSupported(true);

        // Passed to the proxy servlet as its own init parameter when the holder initialises it.
        proxyServletHolder.setInitParameter("maxThreads", "200");
        ServletHandler proxyServletHandler = new ServletHandler();
        proxyServletHandler.addServletWithMapping(proxyServletHolder, "/*");

        handlers.addHandler(proxyServletHandler);

        // Handles HTTPS CONNECT tunnelling
        ConnectHandler httpsHandler = new ConnectHandler();
        handlers.addHandler(httpsHandler);

        handlers.addHandler(new DefaultHandler());

        server.start();
    }

    @Override
    public void close() throws IOException {
        try {
            System.out.println("Closing Jetty Proxy Server");
            // If Start never ran, server is null. The NullPointerException is caught and printed
            // like any other stop failure, so close does not throw.
            server.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
