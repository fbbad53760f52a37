/*
 * Presents a proxied view of a request: the context path becomes the proxy URL, the request URI is
 * rebuilt under it, and the proxy URL parameters are hidden from the parameter accessors.
 * getProxyRequestWrapper is the only way to create one. It returns null unless a proxy URL comes
 * from the WF_proxyUrl header, the WF_proxyUrl parameter, or, for the /rs and /wfirs servlet
 * paths, the parameter named by the matching RSApplication. The constructor records the real and
 * proxied context paths in ReqThreadLocal for the current thread. Path info under /webconsole
 * turns the request into a GET with no query string and no parameters from getParameter or
 * getParameterNames.
 */
package com.cydetia.filters;

import com.cydetia.common.ReqThreadLocal;
import com.cydetia.rs.RSApplication;
import com.cydetia.rs.RSForwardedRequest;
import com.cydetia.rs.RSHTTPAction;

import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;

public class WFProxyRequestWrapper extends HttpServletRequestWrapper implements RSForwardedRequest {

    private final static String proxyUrlParamName = "WF_proxyUrl";
    /**
     * Any parameter whose name ends with this, case-sensitively, is hidden, which covers the
     * IBIRS_proxyURL and IBFS_proxyURL names listed in restRedir.
     */
    private final static String obsoleteProxyUrlSuffix = "proxyURL";
    private final String proxyUrl = null;
    private boolean removeServletPath = false;
    private boolean requestForwerdedByRs = false;
    /**
     * getProxyRequestWrapper only checks whether a servlet path is a key.
     */
    private static Map<String, String> restRedir = new HashMap<String, String>();
    private boolean webconsole = false;
    private final String wrapperContextPath;
    private final String wrapperRequestURI;

    static {
        restRedir.put("/rs", "IBIRS_proxyURL");
        restRedir.put("/wfirs", "IBFS_proxyURL");
    }

    private WFProxyRequestWrapper(HttpServletRequest request, String proxyUrl, boolean removeServletPath) {
        super(request);
        this.wrapperContextPath = proxyUrl;
        this.removeServletPath = removeServletPath;
        String contextPath = request.getContextPath();
        String requestURI = request.getRequestURI();
        int idx = requestURI.indexOf(contextPath);
        String pathInfo = request.getPathInfo();
        // A null path info becomes empty, so removeServletPath then falls back to the path taken
        // from the URI.
        if (pathInfo == null) {
            pathInfo = "";
        }
        else if (pathInfo.startsWith("/webconsole")) {
            webconsole = true;
        }
        // E.g. context "/ibi_apps", URI "/ibi_apps/rs/doc" and proxy "/p" give "/p/rs/doc"; with
        // removeServletPath and path info "/doc" the result is "/p/doc".
        String dispatchURL = (removeServletPath) && !pathInfo.isEmpty() ? pathInfo : requestURI
                .substring(idx + contextPath.length());

        this.wrapperRequestURI = wrapperContextPath + dispatchURL;

        ReqThreadLocal.Names.OrgContext.setValue(contextPath);
        ReqThreadLocal.Names.FakeContext.setValue(wrapperContextPath);
    }

    public static WFProxyRequestWrapper getProxyRequestWrapper(HttpServletRequest request) {
        WFProxyRequestWrapper reqWrapper = null;
        RSApplication rsApplication = null;
        boolean removeServletPath = false;

        String proxyUrl = request.getHeader(proxyUrlParamName); // Get the proxy URL from HTTP header

        if (proxyUrl == null) {

            proxyUrl = request.getParameter(proxyUrlParamName); // Get the proxy URL as a request parameter
            if (proxyUrl == null) {

                String servletPath = request.getServletPath();  // Get the servlet path from HTTP request.

                if (StringUtils.isBlank(servletPath)) {

                    // Get the servlet path from the requestURI
                    servletPath = request.getRequestURI().substring(request.getContextPath().length());
                }
                if (restRedir.get(servletPath) != null) {
                    rsApplication = RSApplication.getRSApplication(servletPath);
                    if (rsApplication != null) {
                        String rsProxyUrlParamName = rsApplication.getProxyURLParam();

                        proxyUrl = request.getParameter(rsProxyUrlParamName);
                        // The servlet path is dropped from the rebuilt URI only when the RS
                        // application does not accept the request as valid for its HTTP method.
                        removeServletPath = !rsApplication.isValidRSReq(RSHTTPAction.getHTTPAction(request.getMethod()),
                                request, null);
                    }
                }
            }
        }
        if (proxyUrl != null) {
            reqWrapper = new WFProxyRequestWrapper(request, proxyUrl, removeServletPath);
        }
        return reqWrapper;
    }

    /**
     * The full-name match ignores case, but the suffix match does not.
     */
    private boolean excludeParam(String paramName) {
        if (proxyUrlParamName.equalsIgnoreCase(paramName)) {
            return true;
        }

        if (paramName.endsWith(obsoleteProxyUrlSuffix)) {
            return true;
        }

        return false;
    }

    @Override
    public String getMethod() {
        return webconsole ? "GET" : super.getMethod();
    }

    @Override
    public String getQueryString() {
        String qs = null;

        if (!webconsole) {
            try {
                // A null original query parses as "?null", a parameter named "null" that the check
                // below drops. Kept parameters are re-encoded as UTF-8, each followed by '&', so
                // "a=1&WF_proxyUrl=/p&b" yields "a=1&b=&".
                URIBuilder uriBuilder = new URIBuilder('?' + super.getQueryString());
                StringBuilder sb = new StringBuilder();
                List<NameValuePair> queryParameters = uriBuilder.getQueryParams();
                for (NameValuePair param : queryParameters) {
                    if (!StringUtils.equalsIgnoreCase(param.getName(), "null") && !excludeParam(param.getName())) {
                        sb.append(URLEncoder.encode(param.getName(), StandardCharsets.UTF_8)).append('=')
                                .append(URLEncoder.encode(StringUtils.defaultString(param.getValue()), StandardCharsets.UTF_8)).append('&');
                    }
                }
                qs = sb.toString();
            }
            catch (URISyntaxException e) {
                // An unparseable query is returned as is, proxy parameters included.
                qs = super.getQueryString();
            }
        }
        return qs;
    }

    @Override
    public String getContextPath() {
        return this.wrapperContextPath;
    }

    @Override
    public String getRequestURI() {
        return this.wrapperRequestURI;
    }

    @Override
    public StringBuffer getRequestURL() {
        StringBuffer sb = new StringBuffer();
        sb.append(super.getScheme()).append("://").append(super.getServerName()).append(':').append(super.getServerPort());
        sb.append(getRequestURI());
        return sb;
    }

    @Override
    public String getParameter(String paramName) {
        return !webconsole && !excludeParam(paramName) ? super.getParameter(paramName) : null;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        Enumeration<String> origNames = super.getParameterNames();
        ArrayList<String> arraylist = new ArrayList<String>();
        if (!webconsole) {
            while (origNames.hasMoreElements()) {
                String paramName = origNames.nextElement();
                if (!excludeParam(paramName)) {
                    arraylist.add(paramName);
                }
            }
        }
        return Collections.enumeration(arraylist);
    }

    @Override
    public String[] getParameterValues(String name) {
        // Hides only the proxy parameters; the webconsole flag is not consulted here or in
        // getParameterMap.
        return excludeParam(name) ? null : super.getParameterValues(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        Map<String, String[]> retParams = new HashMap<String, String[]>();
        Map<String, String[]> origParams = super.getParameterMap();
        for (Map.Entry<String, String[]> param : origParams.entrySet()) {
            if (!excludeParam(param.getKey())) {
                retParams.put(param.getKey(), param.getValue());
            }
        }
        return retParams;
    }

    @Override
    public Object getAttribute(String name) {
        Object ret = null;
        // Reports "true" under the RSApplication class name while the servlet path was removed and
        // setRequestForwerdedByRs has not set the flag; once it is set, the stored attribute is
        // returned.
        if (name.equals(RSApplication.class.getName()) && removeServletPath && !requestForwerdedByRs) {
            ret = "true";
        }
        else {
            ret = super.getAttribute(name);
        }
        return ret;
    }

    public void setRequestForwerdedByRs(boolean b) {
        this.requestForwerdedByRs = b;
    }
}
