package com.cydetia.applications.csapp;

import javax.servlet.http.HttpServletRequest;

public class CSProxyInfo {

	private final String requestURI;
	private final String targetUri;
	private final String myContextPath;
	private final CSConfig cSConfig;
	
	public CSProxyInfo(HttpServletRequest request, CSConfig cSConfig) {
		this.cSConfig = cSConfig;
		myContextPath = request.getContextPath();  // get application name from current HttpServletRequest
		requestURI = request.getRequestURI();
		targetUri = requestURI.substring(myContextPath.length()) + (request.getPathInfo() == null ? "" : request.getPathInfo());
	}
	   
	public String getWfCooiePath() {
		//
		// WebFocus app path for the session cookie
		//
		return getWfAppPath();
	}
	   
	/**
	 * e.g. app path "/ibi_apps", context "/cs", source context "/src" give
	 * "/ibi_apps/rs/proxy/cs/src".
	 */
	public String getWfProxyPath() {
		//
		// WebFocus proxy path: <app path>/rs/proxy<context path><source context>
		//
		return getWfAppPath() + "/rs/proxy" + myContextPath + cSConfig.getWebFOCUS_SourceContext();
	}
	
	public String getWfAppPath() {
		//
		// WebFocus app path from the configuration
		//
		return cSConfig.getWebFOCUS_AppPath();
	}
	   
    /**
     * A new builder on each call, so callers can append to it without affecting each other. The
     * scheme is always http.
     */
    public StringBuilder getBaseProxyUrl() {
		//
		// Base proxy path: http://host:port
		//
	    String host = cSConfig.getWebFOCUS_Host(); 
		String port = cSConfig.getWebFOCUS_Port();
    	StringBuilder sb = new StringBuilder();
		sb.append("http://").append(host).append(':').append(port);
		return sb;
    }
   
	public String getRwsSignOnPath() {		
	    return getRwsPath() + "/ibfs";
	    
	}

	public String getRwsPath() {
		//
		// RWS path: http://host:port<app path>/rs
		//
		StringBuilder sb = getBaseProxyUrl();
		String wfAppPath = getWfAppPath();

		sb.append(wfAppPath).append("/rs");
	    return sb.toString();
	}
	   
	public String getForwardPath() {	
		//
		// Forward path: http://host:port
		//
		StringBuilder sb = getBaseProxyUrl();
		return sb.toString();
	}
}
