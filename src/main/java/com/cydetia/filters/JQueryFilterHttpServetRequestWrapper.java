/*
 * Presents a request whose path points at the mapped jQuery location instead of the one the client
 * asked for, so downstream servlets serve the mapped file. JQueryFilter builds it with the mapped
 * path. getServletPath returns that path, and getRequestURI prefixes it with the unchanged context
 * path. getRequestURL rebuilds the full URL from those, while path info, translated path and
 * context path still come from the wrapped request.
 */
package com.cydetia.filters;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * http request wrapper for the JQueryFilter
 *
 */
public class JQueryFilterHttpServetRequestWrapper extends
		HttpServletRequestWrapper {

	/** logger */
	private final Logger nestedlogger = LogManager.getLogger(JQueryFilterHttpServetRequestWrapper.class);
	
	/** jQuery url */
	private String jqurl;


	/**
	 * @param request
	 * @param jqurl 
	 */
	public JQueryFilterHttpServetRequestWrapper(
			final HttpServletRequest request, final String jqurl) {
		super(request);
		// The mapped path is kept as given; it becomes both the servlet path and the part of the
		// request URI after the context path.
		this.jqurl = jqurl;

		if (nestedlogger.isTraceEnabled ()) {
			nestedlogger.trace("JQueryFilterHttpServetRequestWrapper Constructor - jqurl:" + jqurl);
		}
		
		
	}
	
	@Override
	public String getPathInfo() {
		final String pathInfo = ((HttpServletRequest) getRequest()).getPathInfo();
		if (nestedlogger.isTraceEnabled ()) {
			nestedlogger.trace("JQueryFilterHttpServetRequestWrapper:getPathInfo" + pathInfo);
		}
		
		return pathInfo;
	}	
	
	
	@Override
	public String getPathTranslated() {
		final String pathTranslated = super.getPathTranslated();
		
		if (nestedlogger.isTraceEnabled ()) {
			nestedlogger.trace("JQueryFilterHttpServetRequestWrapper:getPathTranslated" + pathTranslated);
		}
		
		return pathTranslated;
	}	
	
	@Override
	public StringBuffer getRequestURL() {
		if (nestedlogger.isTraceEnabled ()) {
			nestedlogger.trace("JQueryFilterHttpServetRequestWrapper:getRequestURL entered");
		}
			
             final StringBuffer requestURL = new StringBuffer();
             final String scheme = getScheme ();
             final int port = getServerPort();
             requestURL.append(scheme).append("://");
             requestURL.append(getServerName());
             // The port is appended only when it differs from the scheme's default (80 for http,
             // 443 for https); for any other scheme it is never appended.
             if (("http".equals(scheme) && 80 != port) || ("https".equals(scheme) && port != 443)) {
                 requestURL.append(':').append(port);
             }
             requestURL.append(getRequestURI());
             
     		if (nestedlogger.isDebugEnabled ()) {
     			nestedlogger.debug("JQueryFilterHttpServetRequestWrapper:getRequestURL requestURL: " + requestURL);
     		}
     			
             
             return requestURL;
         }

	@Override
	public String getRequestURI() {
		if (nestedlogger.isTraceEnabled ()) {
			nestedlogger.trace("JQueryFilterHttpServetRequestWrapper:getRequestURI entered");
		}
			

		// Goes through getContextPath so the context part matches the wrapped request, with only
		// the remainder replaced by the mapped path.
		final String requestURI = getContextPath() + jqurl;
		if (nestedlogger.isDebugEnabled ()) {
			nestedlogger.debug("JQueryFilterHttpServetRequestWrapper:getRequestURI: "
					+ requestURI);
		}
		return requestURI;
	}
	
	@Override
	public  String getContextPath(){
		if (nestedlogger.isTraceEnabled ()) {
			nestedlogger.trace("JQueryFilterHttpServetRequestWrapper:getContextPath entered");
		}
			
        
		final String contextPath = super.getContextPath();
		
		if (nestedlogger.isDebugEnabled ()) {
			nestedlogger.debug("JQueryFilterHttpServetRequestWrapper:getContextPath:" + contextPath);
		}
						
		return contextPath;
	}
	
    @Override
    public String getServletPath() {
		if (nestedlogger.isTraceEnabled ()) {
			nestedlogger.trace("JQueryFilterHttpServetRequestWrapper:getServletPath: jqurl: " + jqurl);
		}
			
        
		return jqurl;
    }

}
