package com.cydetia.webutil;

import com.cydetia.logging.LogUtils;
import com.cydetia.logging.SessionLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Logger;

@SuppressWarnings("ucd")
public class HttpRequestMap extends HttpServletRequestWrapper {

	protected final transient Logger logger = Logger.getLogger(getClass());	
	private static SessionLogger sessionLog = SessionLogger.getLog("webutil");
	private static transient Logger systemOut = Logger.getLogger("stdout");
	
	/**
	 * Override values, checked before the wrapped request's parameters.
	 */
	private final Map<String, String[]> parameterMap = new HashMap<>();
	
	/**
	 * Every lookup reports names in this set as absent, even when they exist in parameterMap or in
	 * the wrapped request.
	 */
	private final Set<String> hideSet = new HashSet<>();
	
	/**
	 * Constructs a mutable request object for the supplied {@link HttpServletRequest}
	 * and {@link Map} of request parameters.
	 * @param request - this HttpServletRequest is wrapped to give a mutable view
	 * @param parameterMap - supply any parameters that will be returned during {@link #getParameter} calls
     *   if possible
	 */
	public HttpRequestMap(HttpServletRequest request, Map<String, String[]> parameterMap) {
		this(request);
		if (parameterMap != null) {
			for (Map.Entry<String,String[]> entry : parameterMap.entrySet()) {
				// Goes through putIntoMap, so entries with a null name or null values are logged
				// and skipped rather than stored.
				putIntoMap(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * Constructs a request object wrapping the given request.
     * @throws IllegalArgumentException - if the request is null
	 * @param request ServletRequest
     */
	public HttpRequestMap(HttpServletRequest request) {
		super(request);
	}
	
	/**
	 * Constructs a mutable request object for the supplied {@link HttpServletRequest}
	 * and Map entry value
	 * @param request - this HttpServletRequest is wrapped to give a mutable view
	 * @param name - supply any parameters that will be returned during {@link #getParameter} calls
     *   if possible
	 * @param value - supply any parameters that will be returned during {@link #getParameter} calls
     *   if possible
	 */
	public HttpRequestMap(HttpServletRequest request, String name, String value) {
		this(request);
		putIntoMap(name, value);
	}
	
	@Override
    public String getParameter(String name) {
		if (hideSet.contains(name)) {
			return null;
		}
		String[] p = parameterMap.get(name);
		// An empty override array does not mask the name; the lookup falls through to the wrapped
		// request.
		if (p != null && p.length > 0) {
			return p[0];
		}
		return super.getParameter(name);
	}
	
	@Override
	public Enumeration<String> getParameterNames() {
		ArrayList<String> names = new ArrayList<>();
		// Names are the union of override and wrapped names, minus names whose getParameter is
		// null or that are hidden.
		names.addAll(getParameterMap().keySet());
		for (String h : hideSet) {
			names.remove(h);
		}
		return Collections.enumeration(names);
	}
	
	@Override
    public String[] getParameterValues(String name) {
		if (hideSet.contains(name)) {
			return null;
		}
		String[] p = parameterMap.get(name);
		if (p != null && p.length > 0) {
			return p;
		}
		return super.getParameterValues(name);
	}
	
	@Override
	public Map<String, String[]> getParameterMap() {
		// Overrides are added after the wrapped map so they win on duplicate names. For example,
		// wrapped a=[1] plus override a=[2] gives a=[2]. Each call returns a new map.
		Map<String, String[]> map = new HashMap<>();
		map.putAll(super.getParameterMap());
		map.putAll(parameterMap);
		ArrayList<String> badKeys = new ArrayList<>();
		for(String name : map.keySet()) {
			if (getParameter(name) == null) {
				badKeys.add(name);
			}
		}
		for (String name : badKeys) {
			map.remove(name);
		}
		for (String h : hideSet) {
			map.remove(h);
		}
		return map;
	}
	
    /**
     * Put an entry into this HttpRequestMap object.
     * @param name - name of entry
     * @param value - String value of entry
      */
	public final void putIntoMap(String name, String... value) {
    	// A null name or null array is logged and ignored. A single null element is stored as it
    	// is.
    	if(name == null || value == null) {
    		System.err.println("bad key " + name);
    		sessionLog.error("Key with no values:"+name);
    	} 
    	else {
	    	//value must be not null (not an empty string)
	    	parameterMap.put(name, value);
    	}
    }
    
    /**
     * Add name to hidden map.
     * @param name - name of entry
     */
    public final void putIntoHidden(String name) {
    	if (name != null) {
    		hideSet.add(name);
    	}
    }
    
    /**
     * Method to enable deep inspection of the HttpRequest -- 
     * logs the calling stack frame and the request's parameters when internal mode is active
     * @param req the HTTPServletRequest to dump
     */
    public static void traceHttpServletRequest(HttpServletRequest req) {
    	//log the request so interesting IBI stuff is in the log
    	if (LogUtils.isIBIInternal()) {
			systemOut.info("IBI Only Trace");
			//log the calling stack frame
			systemOut.info(Thread.currentThread().getStackTrace()[2].toString());
			for (Enumeration<String> e = req.getParameterNames(); e.hasMoreElements();) {
				String name = e.nextElement();
				String value = req.getParameter(name);
				systemOut.info(" " + name + " : " + value);
			}
    	}
    }
}
