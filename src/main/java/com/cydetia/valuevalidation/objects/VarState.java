package com.cydetia.valuevalidation.objects;

/**
 * Where a value came from: the url (after the context path), the context path, the HTTP method, and the state of the
 * CSRF check of the request.
 */
public class VarState {

    /** state of the CSRF check of the request */
    public enum CSRFState {
        NotTested, Passed, Failed;
    }

    /**
     * All fields are final, so a VarState describes one request and does not change after
     * construction.
     */
    private final String url;
    private final String contextPath;
    private final Variable.Methods method;
    private final CSRFState csrfState;

    /**
     * No argument is checked; any may be null, and the getters return what was given.
     */
    public VarState(String url, String contextPath, Variable.Methods method, CSRFState csrfState) {
        this.url = url;
        this.contextPath = contextPath;
        this.method = method;
        this.csrfState = csrfState;
    }

    public String getUrl() {
        return url;
    }

    public String getContextPath() {
        return contextPath;
    }

    public Variable.Methods getMethod() {
        return method;
    }

    public CSRFState getCSRFState() {
        return csrfState;
    }
}
