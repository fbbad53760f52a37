/*
 * Resolves a handler method name from an HTTP request, throwing
 * NoSuchRequestHandlingMethodException when it cannot.
 */
package com.cydetia.web.servlet.mvc.multiaction;

import javax.servlet.http.HttpServletRequest;

public interface MethodNameResolver {
    String getHandlerMethodName(HttpServletRequest request) throws NoSuchRequestHandlingMethodException;
}
