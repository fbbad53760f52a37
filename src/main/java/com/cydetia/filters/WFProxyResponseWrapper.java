/*
 * Rewrites any Location header set while the request's servlet path is /webconsole into
 * server-relative form, keeping path, query and fragment; other headers pass through.
 */
package com.cydetia.filters;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class WFProxyResponseWrapper extends HttpServletResponseWrapper {
    private HttpServletRequest request;

    public WFProxyResponseWrapper(HttpServletResponse response, HttpServletRequest request) {
        super(response);
        this.request = request;
    }

    @Override
    public void setHeader(String name, String value) {
        String headerValue = value;
        String locationHeader = "Location";
        if ("/webconsole".equals(request.getServletPath()) && name.equals(locationHeader)) {
            try {
                URI locationUri = new URI(value);
                headerValue = locationUri.getRawPath() + (locationUri.getRawQuery() == null ? "" : "?" + locationUri.getRawQuery())
                        + (locationUri.getRawFragment() == null ? "" : "#" + locationUri.getRawFragment());
            }
            catch (Exception e) {
            }
        }
        super.setHeader(name, headerValue);
    }
}
