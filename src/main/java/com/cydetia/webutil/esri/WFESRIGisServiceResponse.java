/*
 * Carries a service response back to callers: header names mapped to value arrays, a numeric
 * status and the raw body bytes.
 */
package com.cydetia.webutil.esri;

import java.util.HashMap;
import java.util.Map;

public class WFESRIGisServiceResponse {

    private Map<String, String[]> headers = new HashMap<String, String[]>();
    /**
     * Status reads 0 and content reads null until they are set, so a reader must handle a response
     * that was never filled in.
     */
    private int responseStatus = 0;
	byte[] content = null;

    public void setHeaders(Map<String, String[]> headers) {
        this.headers = headers;
    }

    public Map<String, String[]> getHeaders() {
        return headers;
    }

    /**
     * Putting a name that is already present replaces all of its earlier values rather than
     * appending to them.
     */
    public void setHeader(String name, String[] value) {

        headers.put(name, value);
        
    }

    public String[] getHeader(String name) {

        return headers.get(name);
    }

    public void setResponseStatus(int status) {
        this.responseStatus = status;
    }

    public int getResponseStatus() {
        return responseStatus;
    }
 
	public void setContent(byte[] content) {
		this.content = content;
	}

	public byte[] getContent() {
		return content;
	}
}
