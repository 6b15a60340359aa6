/*
 * Extends Jetty's ProxyServlet so that each request is logged before the parent forwards it. init
 * seeds a context maxThreads value and then lets the parent initialise. service casts to an HTTP
 * request, logs it and delegates.
 */
package com.valdetro.jettyProxyServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.proxy.ProxyServlet;

public class JettyHttpProxyServlet extends ProxyServlet {
    private static final long serialVersionUID = -8193158311886516492L;
    private static final Map<String, AtomicLong> callLog = new HashMap<>();
    private static final Object callLogLock = new Object();

    @Override
    public void init(ServletConfig config) throws ServletException {
        config.getServletContext().setInitParameter("maxThreads", "100");
        // Set parameter before calling parent in order not to override it.
        super.init(config);
    }

    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        HttpServletRequest httpReq = (HttpServletRequest) req;
        log(httpReq);
        if (httpReq.getQueryString() != null)
            URLEncoder.encode(httpReq.getQueryString(), "UTF-8");
        super.service(req, res);
    }

    private void log(HttpServletRequest req) {
        String serverName = req.getServerName();
        String msg = req.getMethod() + " " + serverName + "/";
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        // Caps the path so that server name plus path stay within 65 characters. An 11-character
        // name gives a cap of 54, so a 60-character path becomes its first 54 characters plus
        // "...". The test is strict, so a path exactly at the cap also gets "...". A name of 65 or
        // more characters leaves only "...".
        int pathMaxLength = Math.max(0, 65 - serverName.length());
        msg += (path.length() < pathMaxLength ? path : path.substring(0, pathMaxLength) + "...");
        System.out.println(msg);
        // The same line goes to standard output and to the _log logger inherited from
        // ProxyServlet.
        _log.info(msg);
    }
}
