/*
 * Stand-in for the reporting server's client API: makes the context of a connection to
 * the reporting server from the settings, the request and the parameters passed on.
 */
package ibi.webfoc;

import com.cydetia.common.ApplicationValueNames;

import ibi.webfoc.wfutil.WFContext;
import ibi.webfoc.wfutil.WFErrorException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class WFServletUtil {

    private WFServletUtil() {
    }

    public static WFContext returnInitializedServletContext(HttpServletRequest request, ServletContext servletContext,
            Map<String, String> initMap) throws WFErrorException {
        return returnInitializedServletContext(request, servletContext, initMap, null, null);
    }

    public static WFContext returnInitializedServletContext(HttpServletRequest request, ServletContext servletContext,
            Map<String, String> initMap, Map<String, String> parmsTable, String cgiProg) throws WFErrorException {
        return returnInitializedServletContext(request, servletContext,
                new WFServletVariableTableExtension(request, servletContext), initMap, parmsTable, request, cgiProg);
    }

    /**
     * @return a context holding, from first to last (a later one wins): the init parameters
     *         (the settings when initMap is null), the request's user, the request parameters
     *         that pass WFServlet.parameterFilter, the parameters passed on, and CGI_PROG;
     *         IBIC_server is the setting IBI_DEFAULT_SERVER unless one of them names it
     */
    public static WFContext returnInitializedServletContext(HttpServletRequest request, ServletContext servletContext,
            WFServletVariableTableExtension extension, Map<String, String> initMap, Map<String, String> parmsTable,
            HttpServletRequest parmsRequest, String cgiProg) throws WFErrorException {
        Map<String, String> values = new HashMap<String, String>(
                initMap != null ? initMap : WFServlet.getWFAPIInitParameters(servletContext));
        if (extension != null) {
            values.putAll(extension.getVariables());
        }
        if (parmsRequest != null) {
            for (Enumeration<String> e = parmsRequest.getParameterNames(); e.hasMoreElements();) {
                String name = e.nextElement();
                if (WFServlet.parameterFilter.test(name)) {
                    values.put(name, parmsRequest.getParameter(name));
                }
            }
        }
        if (parmsTable != null) {
            values.putAll(parmsTable);
        }
        values.putIfAbsent("IBIC_server", ApplicationValueNames.IBI_DEFAULT_SERVER.getIBIInitParameter());
        if (cgiProg != null) {
            values.put("CGI_PROG", cgiProg);
        }
        return new WFContext(values);
    }
}
