package com.cydetia.web.servlet.mvc.multiaction;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Thrown by a {@link MethodNameResolver} when no handler method can be resolved for a request
 * (formerly Spring's, which Spring 5 removed).
 */
public class NoSuchRequestHandlingMethodException extends ServletException {

    private static final long serialVersionUID = 1L;

    /**
     * Null when the exception is built from the request alone.
     */
    private final String methodName;

    public NoSuchRequestHandlingMethodException(HttpServletRequest request) {
        // No method name is known here, so the message carries the request URI and HTTP method
        // instead.
        this(null, "No matching handler method found for servlet request: path '" + request.getRequestURI()
                + "', method '" + request.getMethod() + "'");
    }

    public NoSuchRequestHandlingMethodException(String methodName, String message) {
        super(message);
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }
}
