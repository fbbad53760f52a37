/*
 * Routes requests under /oslo/1.0/ to a per-server path of the form
 * /webconsole/iwaynode_<server>/oslo/1.0/ by forwarding inside the servlet container. Paths that
 * start with any entry of the shared exclude list pass through unchanged. The server comes from
 * the IBIC_Server request parameter, else from serverNode, else from the EDASERVE fallback.
 * serverNode is refreshed from application values at init and on each applicationValueStateChange
 * call. The forwarded request is wrapped so that IBIC_Server no longer shows in its parameters or
 * query string.
 */
package com.cydetia.oslo.osloapi.filter;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.common.ApplicationValueNotificationInterface;
import com.cydetia.common.ApplicationValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * This is an OsloFilter that forwards request to appropriate URI based on
 * IBIC_Server parameter or the application's default server setting
 */

@Order(Ordered.LOWEST_PRECEDENCE)
@Component
@WebFilter(filterName = "OsloRequestFilter", urlPatterns = { "/oslo/1.0/*" })
public class OsloRequestFilter extends OncePerRequestFilter implements ApplicationValueNotificationInterface
{
    // Used for trace and debug output of each remapping.
    private static final Logger logger = LogManager.getLogger(OsloRequestFilter.class);
    // The segment that getOsloUrl swaps for the per-server prefix.
    private static final String osloContext = "/oslo/1.0/";
    // Used only when the request gives no server and serverNode is blank.
    private static final String defaultServer = "EDASERVE";
    private static final String serverParamName = "IBIC_Server";
    // Per-instance default server, written by applicationValueStateChange and read by getOsloUrl.
    private String serverNode;
    // Static, so every instance shares one list; it starts empty, so nothing is excluded until
    // setExcludeUris runs.
    private static List<String> excludeUris = new ArrayList<String>();

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException,
            IOException
    {
        // Strips the part up to and including the context path, e.g. "/app/oslo/1.0/items" with
        // context "/app" gives "/oslo/1.0/items".
        String osloUri = StringUtils.substringAfter(request.getRequestURI(), request.getContextPath());
        // Excluded paths go down the normal chain and are not remapped.
        if(isWhiteListed(osloUri))
        {
            filterChain.doFilter(request, response);
            return;
        }

        // A missing parameter gives null, which containsAny treats as containing nothing, so the
        // request goes on.
        String useServerNode = request.getParameter(serverParamName);
        // A slash or backslash would add path segments to the forward target, so such values are
        // answered with 400 before any forward.
        if(StringUtils.containsAny(useServerNode, '/', '\\'))
        {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        osloUri = getOsloUrl(osloUri, useServerNode);
        // The wrapper hides IBIC_Server from the forwarded request.
        WrappedRequestWithParameter wrequest = new WrappedRequestWithParameter(request);
        // The dispatcher path is resolved within the same context, so osloUri starts at
        // "/webconsole/..." and omits the context path.
        request.getRequestDispatcher(osloUri).forward(wrequest, response);
    }

    @Override
    protected void initFilterBean() throws ServletException
    {
        // The parent setup must run before the server node is loaded.
        super.initFilterBean();
        // Try to initialize in case application values are already loaded
        ApplicationValues.environmentStateChange(this);
        // Loads the default server now, so serverNode is set even when no change notification
        // comes later.
        applicationValueStateChange();
    }

    @Override
    public void applicationValueStateChange()
    {
        // A blank value is allowed here; getOsloUrl then falls back to EDASERVE.
        setServerNode(ApplicationValueNames.IBI_DEFAULT_SERVER.getIBIInitParameter());
    }

    public String getServerNode()
    {
        return serverNode;
    }

    public void setServerNode(String serverNode)
    {
        this.serverNode = serverNode;

    }

    /**
     * This method will take original request uri and translate to
     * WebConsoleServlet request uri
     */
    protected String getOsloUrl(String uri, String useServerNode)
    {
        if(logger.isTraceEnabled())
        {
            logger.trace("OsloFilter:getOsloUrl: enter");
        }

        String serverNode;
        // Null, empty and whitespace-only values all count as "not given".
        if(StringUtils.isNotBlank(useServerNode))
        {
            serverNode = useServerNode;
        }
        else
        {
            serverNode = this.getServerNode();
            if(StringUtils.isBlank(serverNode))
            {
                serverNode = defaultServer;
            }
        }

        StringBuilder osloRsPath = new StringBuilder();
        // With server "EDA2" this builds "/webconsole/iwaynode_EDA2/oslo/1.0/".
        osloRsPath.append("/webconsole/iwaynode_").append(serverNode).append("/oslo/1.0/");

        // Replaces every occurrence, so "/oslo/1.0/items" becomes
        // "/webconsole/iwaynode_EDA2/oslo/1.0/items".
        String osloPath = StringUtils.replace(uri, osloContext, osloRsPath.toString());
        logger.debug("OsloFilter:getOsloUrl: remap: " + uri + " -> " + osloPath);

        return osloPath;
    }

    private boolean isWhiteListed(String reqUri)
    {
        boolean isFound = false;
        // The first prefix match ends the loop; an empty list or null URI gives false.
        for (String uri : excludeUris)
        {
            isFound = StringUtils.startsWith(reqUri, uri);
            if(isFound)
            {
                break;
            }
        }
        return isFound;
    }

    public void setExcludeUris(List<String> excludeUris)
    {
        // Stores the given list object in the shared static field, so the setting applies to all
        // instances.
        OsloRequestFilter.excludeUris = excludeUris;
    }

    @SuppressWarnings("unused")
    private class WrappedRequestWithParameter extends HttpServletRequestWrapper
    {
        public WrappedRequestWithParameter(HttpServletRequest request)
        {
            super(request);
        }

        @Override
        public Map<String, String[]> getParameterMap()
        {
            // A fresh copy each call, so removing IBIC_Server never alters the underlying request.
            Map<String, String[]> paramsMap = new HashMap<String, String[]>(super.getParameterMap());
            if(paramsMap != null)
            {
                // Removing the name here keeps getParameter, getParameterNames and
                // getParameterValues consistent, as all three read this map.
                paramsMap.remove(serverParamName);
            }
            return Collections.unmodifiableMap(paramsMap);
        }

        @Override
        public String getParameter(String name)
        {
            String[] strings = getParameterMap().get(name);
            if(strings != null)
            {
                // Returns the first value, as the servlet API does for repeated names.
                return strings[0];
            }
            return null;
        }

        @Override
        public Enumeration<String> getParameterNames()
        {
            return Collections.enumeration(getParameterMap().keySet());
        }

        @Override
        public String[] getParameterValues(String name)
        {
            return getParameterMap().get(name);
        }

        @Override
        public String getQueryString()
        {
            // Any occurrence of the name as a substring triggers the rewrite below.
            if(!StringUtils.contains(super.getQueryString(), serverParamName))
            {
                return super.getQueryString();
            }
            StringBuilder removeFromQS = new StringBuilder();

            // Builds the text "IBIC_Server=<first value>", which is removed from the raw query
            // string.
            removeFromQS.append(serverParamName).append('=').append(super.getParameter(serverParamName));
            String qs = StringUtils.remove(super.getQueryString(), removeFromQS.toString());
            logger.debug(removeFromQS.toString() + "removed from QueryString");
            // A query of only "IBIC_Server=EDA2" leaves an empty string, reported as null, meaning
            // no query.
            if(StringUtils.isBlank(qs))
            {
                return null;
            }

            return qs;
        }
    }

}
