/*
 * Servlet that extends the console servlet and, during init, passes its parent a ServletConfig
 * wrapper instead of the container's own config. The wrapper looks up init parameters in
 * ApplicationValues first and falls back to the container config. Parameter names are the union of
 * both sources. The servlet context and servlet name are passed through unchanged.
 */
package com.cydetia.webapp.servlet;

import com.cydetia.common.ApplicationValues;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public class WebConsole extends ibi.WebConsole.WebConsole {
    private static final long serialVersionUID = -4118062737785228975L;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(new WebFocusConfig(config));
    }
    
    private static class WebFocusConfig implements ServletConfig {
        private final ServletConfig config;
        
        private WebFocusConfig(ServletConfig config) {
            this.config = config;
        }
        @Override
        public String getInitParameter(String name) {
            // A value from ApplicationValues overrides a container parameter of the same name.
            // Only a null result falls back.
            String out = ApplicationValues.getIBIInitParameter(name);
            if (out == null) {
                out = config.getInitParameter(name);
            }
            return out;
        }
        
        @Override
        public Enumeration<String> getInitParameterNames() {
            // The set removes names found in both sources. Enumeration order is not defined.
            HashSet<String> set = new HashSet<>();
            set.addAll(Collections.list(config.getInitParameterNames()));
            set.addAll(Collections.list(ApplicationValues.getIBIInitParameterNames()));
            return Collections.enumeration(set);
        }

        @Override
        public ServletContext getServletContext() {
            return config.getServletContext();
        }

        @Override
        public String getServletName() {
            return config.getServletName();
        }
        
    }
}
