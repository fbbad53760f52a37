/*
 * Adapts servlet-container objects to the ApplicationValues registry. supports reports which
 * container types are handled, and init walks from any of those objects to its ServletContext and
 * registers a provider that reads that context's init parameters. The provider is read-only over
 * those parameters. It is both added to the passed ApplicationValues and returned, while
 * unsupported objects yield null with nothing registered. The context path seen by the most recent
 * init is kept for getTraceString, and the filter-related calls recognise only FilterConfig.
 */
package com.cydetia.webapp.context;

import com.cydetia.common.ApplicationValues;
import com.cydetia.common.ApplicationValuesCustomInitializer;
import com.cydetia.registry.ApplicationValuesProvider;

import java.util.Collections;
import java.util.List;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class WFApplicationValuesCustomInitializer implements ApplicationValuesCustomInitializer {
    /**
     * Overwritten by every _init call, so after several init calls the trace shows the last
     * context's path. It stays null, printed as "null", until the first call.
     */
    private String contextPath = null;

    @Override
    public boolean supports(Class<? extends Object> clazz) {
        // isAssignableFrom matches subtypes too, such as any HttpServlet subclass. These six types
        // mirror the branches of init, so an object whose class is supported never reaches init's
        // null result.
        if (HttpServlet.class.isAssignableFrom(clazz)) {
            return true;
        } else if (ServletConfig.class.isAssignableFrom(clazz)) {
            return true;
        } else if (ServletContext.class.isAssignableFrom(clazz)) {
            return true;
        } else if (FilterConfig.class.isAssignableFrom(clazz)) {
            return true;
        } else if (PageContext.class.isAssignableFrom(clazz)) {
            return true;
        } else if (HttpServletRequest.class.isAssignableFrom(clazz)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public ApplicationValuesProvider init(Object obj, ApplicationValues applicationValues) {
        // HttpServlet is tested before ServletConfig, which it also implements through
        // GenericServlet; both paths reach the same ServletContext.
        if (obj instanceof HttpServlet) {
            return _init(((HttpServlet) obj).getServletContext(), applicationValues);
        } else if (obj instanceof ServletConfig) {
            return _init(((ServletConfig) obj).getServletContext(), applicationValues);
        } else if (obj instanceof ServletContext) {
            return _init(((ServletContext) obj), applicationValues);
        } else if (obj instanceof FilterConfig) {
            return _init(((FilterConfig) obj).getServletContext(), applicationValues);
        } else if (obj instanceof PageContext) {
            return _init(((PageContext) obj).getServletContext(), applicationValues);
        } else if (obj instanceof HttpServletRequest) {
            // getSession() creates a session when the request has none, only to reach the context.
            return _init(((HttpServletRequest) obj).getSession().getServletContext(), applicationValues);
        } else {
            return null;
        }
    }

    private ApplicationValuesProvider _init(ServletContext servletContext, ApplicationValues applicationValues) {
        contextPath = servletContext.getContextPath();
        ApplicationValuesProvider servletContextProvider = new ApplicationValuesProvider() {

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
                return "Servlet Context";
            }

            @Override
            public String remove(String key) {
                // Removal is not supported: the key is ignored and the context's init parameters
                // stay unchanged.
                return null;
            }
        };
        // The same instance that is registered here is returned to the caller.
        applicationValues.addApplicationValuesProvider(servletContextProvider);
        return servletContextProvider;
    }

    @Override
    public String getTraceString() {
        StringBuilder sb = new StringBuilder();
        // Example: for a context at /app the result is a newline followed by
        // servletContext.contextPath=/app.
        sb.append("\nservletContext.contextPath=").append(contextPath);
        return sb.toString();
    }

    @Override
    public boolean supportsFilterEnabled(Class<? extends Object> clazz) {
        if (FilterConfig.class.isAssignableFrom(clazz)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getFilterName(Object object) {
        if (object instanceof FilterConfig) {
            return ((FilterConfig) object).getFilterName();
        } else {
            return null;
        }
    }

}
