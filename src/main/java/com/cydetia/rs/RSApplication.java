package com.cydetia.rs;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The REST (RS) applications of the web tier, one per servlet path: <tt>/rs</tt> (the reporting server
 * requests, action parameter <tt>IBIRS_action</tt>) and <tt>/wfirs</tt> (the repository requests, action
 * parameter <tt>IBFS_action</tt>). Each names the parameter that carries the reverse proxy's URL.
 */
public final class RSApplication {

    /**
     * The map is filled only in the static block and never changed afterwards, so lookups from
     * many threads need no locking.
     */
    private static final Map<String, RSApplication> applications = new HashMap<String, RSApplication>();

    static {
        applications.put("/rs", new RSApplication("/rs", "IBIRS_proxyURL", "IBIRS_action"));
        applications.put("/wfirs", new RSApplication("/wfirs", "IBFS_proxyURL", "IBFS_action"));
    }

    private final String servletPath;
    private final String proxyURLParam;
    private final String actionParam;
    /**
     * Every value of RSHTTPAction is served.
     */
    private final EnumSet<RSHTTPAction> actions = EnumSet.allOf(RSHTTPAction.class);

    private RSApplication(String servletPath, String proxyURLParam, String actionParam) {
        this.servletPath = servletPath;
        this.proxyURLParam = proxyURLParam;
        this.actionParam = actionParam;
    }

    /**
     * @param servletPath <tt>/rs</tt> or <tt>/wfirs</tt>
     * @return the RS application of that servlet path, or null
     */
    public static RSApplication getRSApplication(String servletPath) {
        return servletPath == null ? null : applications.get(servletPath);
    }

    /**
     * @return the name of the request parameter that carries the reverse proxy's URL
     */
    public String getProxyURLParam() {
        return proxyURLParam;
    }

    public String getServletPath() {
        return servletPath;
    }

    /**
     * A valid RS request comes with an HTTP method RS serves and names its action in the action parameter.
     *
     * @param action the HTTP action of the request
     * @param request the request
     * @param sessionId the repository session, unused here
     * @return true if this application serves the request itself
     */
    public boolean isValidRSReq(RSHTTPAction action, HttpServletRequest request, String sessionId) {
        // A null action means getHTTPAction did not recognise the request's method.
        if (action == null || !actions.contains(action)) {
            return false;
        }
        String value = request.getParameter(actionParam);
        // An action parameter made only of whitespace counts as absent.
        return value != null && value.trim().length() > 0;
    }
}
