package com.cydetia.rs;

/**
 * A request wrapper that an RS application may forward; the RS application marks it when it does.
 */
public interface RSForwardedRequest {

    /**
     * b is true when the RS application forwards the request.
     */
    void setRequestForwerdedByRs(boolean b);
}
