package com.cydetia.monitor;

import com.cydetia.common.ReqThreadLocal;
import com.cydetia.security.WFNeutralSecurityUtils;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Keeps the browser of the request that a thread serves for the session
 * viewer (ReqThreadLocal userAgent), and forgets a session's monitor when the
 * HTTP session, which is the repository session here (by its first id), ends;
 * its trace folder stays.
 */
public class WFMonitorListener implements ServletRequestListener, HttpSessionListener {

    @Override
    public void requestInitialized(ServletRequestEvent sre) {
        ServletRequest request = sre.getServletRequest();
        String userAgent = request instanceof HttpServletRequest ? ((HttpServletRequest) request).getHeader("User-Agent") : null;
        // A missing header is stored as empty text, so empty means a request without User-Agent
        // and null means no request on this thread.
        ReqThreadLocal.Names.userAgent.setValue(userAgent == null ? "" : userAgent);
    }

    @Override
    public void requestDestroyed(ServletRequestEvent sre) {
        // Cleared at the end because container threads are reused; otherwise the next request
        // would see this one's browser.
        ReqThreadLocal.Names.userAgent.setValue(null);
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
        WFMonitorManager.getInstance().sessionEnded(WFNeutralSecurityUtils.getIBFSSessionId(se.getSession()));
    }
}
