package com.cydetia.webapp.security.util;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.cydetia.security.WFSecurityUtilsStrategy;

/**
 * Stand-in for the managed security strategy of the security service: the request being
 * served is the one that Spring's RequestContextListener (registered in web.xml) binds to
 * the thread.
 */
public class WFManagedSecurityUtilsStrategy implements WFSecurityUtilsStrategy {

    @Override
    public HttpServletRequest getCurrentRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        return attributes instanceof ServletRequestAttributes
                ? ((ServletRequestAttributes) attributes).getRequest() : null;
    }
}
