/*
 * Checks how WFProxyRequestWrapper.getProxyRequestWrapper picks a proxy context for requests to
 * /rs and /wfirs. The requests are dynamic proxies over HttpServletRequest that answer only a
 * fixed set of getters. One test traces an RS request with and without an IBIRS_action parameter.
 * The other drives WFProxyResponseWrapper.setHeader with stubbed objects and reads back the
 * rewritten Location header.
 */
package com.cydetia.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cydetia.common.ReqThreadLocal;
import com.cydetia.rs.RSApplication;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * The reverse proxy rules of the RS applications (/rs, /wfirs): the proxy URL comes from their own parameter, and a
 * request without an RS action is dispatched by its path info.
 */
class FiltersProxyRulesTest {

    /**
     * Builds a request whose servlet path, path info and parameters come from the arguments, with
     * the context path always /ibi_apps and the method always GET. Every other call returns null,
     * including getAttribute and the void setters, so the wrapper under test can read only these
     * few values.
     */
    private static HttpServletRequest request(String servletPath, String pathInfo, Map<String, String> params) {
        return (HttpServletRequest) Proxy.newProxyInstance(FiltersProxyRulesTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getServletPath": return servletPath;
                        case "getPathInfo": return pathInfo;
                        case "getContextPath": return "/ibi_apps";
                        // The URI joins context, servlet path and path info, and leaves out path
                        // info when it is null, e.g. /ibi_apps/rs/a/b.
                        case "getRequestURI": return "/ibi_apps" + servletPath + (pathInfo == null ? "" : pathInfo);
                        case "getMethod": return "GET";
                        // Parameter lookups read the captured map itself, so any later edit to
                        // that map shows through in requests built from it.
                        case "getParameter": return params.get(args[0]);
                        case "getParameterNames": return Collections.enumeration(params.keySet());
                        default: return null;
                    }
                });
    }

    @Test
    void rsRequestsTakeTheProxyFromTheirParameter() {
        // A LinkedHashMap keeps insertion order, which gives the expected list of parameter names
        // a fixed order.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("IBIRS_proxyURL", "/portal/rs");
        params.put("IBIRS_action", "get");
        params.put("x", "1");
        WFProxyRequestWrapper rs = WFProxyRequestWrapper.getProxyRequestWrapper(request("/rs", "/a/b", params));
        assertEquals("/portal/rs", rs.getContextPath());
        assertEquals("/portal/rs/rs/a/b", rs.getRequestURI());
        // The proxy URL parameter is left out of the names the wrapper reports, and the other two
        // keep their map order.
        assertEquals(Collections.list(rs.getParameterNames()).toString(), "[IBIRS_action, x]");
        assertNull(rs.getAttribute(RSApplication.class.getName()));

        // Without IBIRS_action, the /rs servlet path is dropped from the URI and the RSApplication
        // attribute reads as the string true. Once setRequestForwerdedByRs(true) is called, the
        // same attribute reads as null.
        params.remove("IBIRS_action");
        WFProxyRequestWrapper noAction = WFProxyRequestWrapper.getProxyRequestWrapper(request("/rs", "/a/b", params));
        assertEquals("/portal/rs/a/b", noAction.getRequestURI());
        assertEquals("true", noAction.getAttribute(RSApplication.class.getName()));
        noAction.setRequestForwerdedByRs(true);
        assertNull(noAction.getAttribute(RSApplication.class.getName()));

        // An IBFS_proxyURL parameter is honored for /wfirs but yields no wrapper for another
        // servlet path. /wfirs also yields none from the IBIRS_proxyURL still in params.
        Map<String, String> ibfs = Collections.singletonMap("IBFS_proxyURL", "/p");
        assertEquals("/p", WFProxyRequestWrapper.getProxyRequestWrapper(request("/wfirs", null, ibfs)).getContextPath());
        assertNull(WFProxyRequestWrapper.getProxyRequestWrapper(request("/other", null, ibfs)));
        assertNull(WFProxyRequestWrapper.getProxyRequestWrapper(request("/wfirs", null, params)));
        // Resets the OrgContext and FakeContext thread-local values to null, so later tests on
        // this thread start without them.
        ReqThreadLocal.Names.OrgContext.setValue(null);
        ReqThreadLocal.Names.FakeContext.setValue(null);
    }

    @Test
    void aConsoleRedirectKeepsItsQueryAndFragment() {
        Map<String, String> headers = new HashMap<>();
        // The response stub records each setHeader call in the map, and the request stub reports
        // the /webconsole servlet path. The absolute Location is expected back as a path from the
        // host root, with its encoded query and its fragment unchanged.
        new WFProxyResponseWrapper(FiltersHttp.stub(HttpServletResponse.class, "setHeader",
                (Function<Object[], Object>) a -> headers.put((String) a[0], (String) a[1])),
                FiltersHttp.stub(HttpServletRequest.class, "getServletPath", "/webconsole"))
                .setHeader("Location", "http://localhost:8080/ibi_apps/webconsole/page?a=1&b=x%26y#top");
        assertEquals("/ibi_apps/webconsole/page?a=1&b=x%26y#top", headers.get("Location"));
    }
}
