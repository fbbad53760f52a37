package com.cydetia.security;

import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the security service's strategy interface: it gives the request being served,
 * from which the user and the session are taken.
 */
public interface WFSecurityUtilsStrategy {

    /**
     * @return the request the current thread serves, or null outside a request
     */
    HttpServletRequest getCurrentRequest();
}
