/*
 * Exposes a servlet context's init parameters as a read-only ApplicationValuesProvider, labelled
 * with the context path captured at construction.
 */
package com.cydetia.webapp.context;

import com.cydetia.registry.ApplicationValuesProvider;

import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContext;

public class WFServletContextValuesProvider implements ApplicationValuesProvider {
    private String contextPath = null;
    private ServletContext servletContext = null;

    /**
     * The context must be non-null, since its path is read immediately.
     */
    public WFServletContextValuesProvider(ServletContext servletContext) {
        this.servletContext = servletContext;
        this.contextPath = servletContext.getContextPath();
    }

    @Override
    public String getValue(String key) {
        return servletContext.getInitParameter(key);
    }

    @Override
    public List<String> getNames() {
        return Collections.list(servletContext.getInitParameterNames());
    }

    @Override
    public String getProviderName() {
        return "Servlet Context " + contextPath;
    }

    @Override
    public String remove(String key) {
        // The key is ignored and the init parameters stay unchanged.
        return null;
    }
}
