package com.cydetia.monitor;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Lets the monitor see the request that a thread serves (for the user and
 * browser of a new session monitor), and forgets a session's monitor when the
 * HTTP session, which is the repository session here, ends.
 */
public class WFMonitorListener implements ServletRequestListener, HttpSessionListener {
    private static final ThreadLocal<HttpServletRequest> current = new ThreadLocal<HttpServletRequest>();

    static HttpServletRequest getCurrentRequest() {
        return current.get();
    }

    @Override
    public void requestInitialized(ServletRequestEvent sre) {
        ServletRequest request = sre.getServletRequest();
        if (request instanceof HttpServletRequest) {
            current.set((HttpServletRequest) request);
        }
    }

    @Override
    public void requestDestroyed(ServletRequestEvent sre) {
        current.remove();
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        WFMonitorManager.getInstance().sessionEnded(se.getSession().getId());
    }
}
