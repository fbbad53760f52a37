package com.cydetia.rs;

/**
 * The HTTP methods an RS (REST) request can arrive with.
 */
public enum RSHTTPAction {
    GET, POST, PUT, DELETE;

    /**
     * @param method the HTTP method of a request
     * @return the action, or null if RS does not serve that method
     */
    public static RSHTTPAction getHTTPAction(String method) {
        if (method != null) {
            for (RSHTTPAction action : values()) {
                // The match ignores case, so "get" gives GET. Methods such as HEAD or OPTIONS give
                // null.
                if (action.name().equalsIgnoreCase(method)) {
                    return action;
                }
            }
        }
        return null;
    }
}
