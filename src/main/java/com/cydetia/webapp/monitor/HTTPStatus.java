/*
 * Maps numeric HTTP status codes to named constants, each flagged aok or not, and maps codes back
 * to constants. Both lookups scan values() in declaration order and return the first constant
 * whose code matches, or UNKNOWN if none does. getDisplayForHTTPStatus builds a label such as
 * "NOT_FOUND(404)" from a string code.
 */
package com.cydetia.webapp.monitor;

public enum HTTPStatus
{
    UNKNOWN(-1),
    NOT_SET(0, true),
    
    SC_CONTINUE(100),
    SC_SWITCHING_PROTOCOLS(101, true),

    SC_OK(200, true),
    SC_CREATED(201),
    SC_ACCEPTED(202),
    SC_NON_AUTHORITATIVE_INFORMATION(203),
    SC_NO_CONTENT(204),
    SC_RESET_CONTENT(205),
    SC_PARTIAL_CONTENT(206),

    SC_MULTIPLE_CHOICES(300),
    SC_MOVED_PERMANENTLY(301, true),
    SC_FOUND(302, true),
    /**
     * Shares 302 with SC_FOUND, which is declared first, so a lookup of 302 always returns
     * SC_FOUND.
     */
    SC_MOVED_TEMPORARILY(302, true),
    SC_SEE_OTHER(303),
    SC_NOT_MODIFIED(304, true),
    SC_USE_PROXY(305),
    SC_TEMPORARY_REDIRECT(307, true),
    
    SC_BAD_REQUEST(400),
    SC_UNAUTHORIZED(401),
    SC_PAYMENT_REQUIRED(402),
    SC_FORBIDDEN(403),
    SC_NOT_FOUND(404),
    SC_METHOD_NOT_ALLOWED(405),
    SC_NOT_ACCEPTABLE(406),
    SC_PROXY_AUTHENTICATION_REQUIRED(407),
    SC_REQUEST_TIMEOUT(408),
    SC_CONFLICT(409),
    SC_GONE(410),
    SC_LENGTH_REQUIRED(411),
    SC_PRECONDITION_FAILED(412),
    SC_REQUEST_ENTITY_TOO_LARGE(413),
    SC_REQUEST_URI_TOO_LONG(414),
    SC_UNSUPPORTED_MEDIA_TYPE(415),
    SC_REQUESTED_RANGE_NOT_SATISFIABLE(416),
    SC_EXPECTATION_FAILED(417),
    
    SC_INTERNAL_SERVER_ERROR(500),
    SC_NOT_IMPLEMENTED(501),
    SC_BAD_GATEWAY(502),
    SC_SERVICE_UNAVAILABLE(503),
    SC_GATEWAY_TIMEOUT(504),
    SC_HTTP_VERSION_NOT_SUPPORTED(505);

	private int statusCode;
	/**
	 * Stays false for constants built with the one-argument constructor.
	 */
	private boolean aok = false;

	private HTTPStatus(int statusCode)
    {
	    this.statusCode = statusCode;
    }

    private HTTPStatus(int statusCode, boolean aok)
    {
        this.statusCode = statusCode;
        this.aok = aok;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public boolean isAok()
    {
        return aok;
    }

    public static HTTPStatus getHTTPStatus(int statusCode)
	{
		for (HTTPStatus status : HTTPStatus.values())
			if (status.getStatusCode() == statusCode)
				return status;
		
		return UNKNOWN;
	}
    
    public static HTTPStatus getHTTPStatus(String statusCode)
    {
        // "0" maps to SC_OK here, while the int overload maps 0 to NOT_SET.
        if("0".equals(statusCode)) return SC_OK;

        for (HTTPStatus status : HTTPStatus.values())
            if (Integer.toString(status.getStatusCode()).equals(statusCode))
                return status;
        
        return UNKNOWN;
    }
	
	public static String getDisplayForHTTPStatus(String statusCode)
	{
	    HTTPStatus myStatus = HTTPStatus.getHTTPStatus(statusCode);
	    String dispName = myStatus.name();
	    if(dispName.startsWith("SC_")) dispName = dispName.substring(3);
	    
	    // Uses the caller's string rather than the constant's code: "0" gives "OK(0)", and "abc"
	    // gives "UNKNOWN(abc)".
	    return dispName + '(' + statusCode + ')';
	}
}
