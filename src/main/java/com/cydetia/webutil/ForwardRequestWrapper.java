/*
 * Wraps an HTTP request so that its parameters, query string and method come from a private map
 * and a settable method value instead of from the wrapped request. The map is seeded by the
 * constructor and then changed with putIntoMap. getParameter, getParameterValues,
 * getParameterNames and getQueryString all read that same map. forward then checks the target path
 * with PathTraversal and dispatches the wrapper itself, so the forwarded resource sees only the
 * mapped values.
 */
package com.cydetia.webutil;

import com.cydetia.util.PathTraversal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.bind.annotation.RequestMethod;

@SuppressWarnings("ucd")
public class ForwardRequestWrapper extends HttpServletRequestWrapper  {
	
	private final static transient Log logger = LogFactory.getLog(ForwardRequestWrapper.class);
	
	final Map<String, String[]> map;
	
	private RequestMethod method = RequestMethod.GET;
	
	public ForwardRequestWrapper(HttpServletRequest req) {
		this(req, null);
	}
	
	public ForwardRequestWrapper(HttpServletRequest req, Map<String, String[]> map) {
		super(req);
		
		// Entries are copied into a new HashMap, so later putIntoMap calls never change the
		// caller's map, but the value arrays themselves are shared, not copied.
		this.map = new HashMap<>();
		
		if(map != null) {
			this.map.putAll(map);
		}
	}
	
	public void putIntoMap(String name, String... values) {
		// A null array or a single null value removes the name, e.g. putIntoMap("a", (String)
		// null) deletes "a". An empty array is stored, and getParameter then returns null for it.
		if((values == null) || ((values.length == 1) && (values[0] == null))) {
			map.remove(name);
		}
		else {
			map.put(name, values);
		}
	}
    
    @Override
    public String getQueryString() {
        final StringBuilder queryString = new StringBuilder();
        String sep = "";
        // Output order follows HashMap iteration. For example, {"a": ["x y", "z"]} yields
        // "a=x+y&a=z". Names are not encoded, and a value that fails to encode is appended as
        // empty.
        for(final Map.Entry<String, String[]> entry : map.entrySet()) {
            for (final String s : entry.getValue()) {
                queryString.append(sep);
                queryString.append(entry.getKey());
                queryString.append('=');
                String encodedValue = "";
                try {
                    encodedValue = URLEncoder.encode(s, StandardCharsets.UTF_8.name());
                } catch (final UnsupportedEncodingException e) {
                    logger.error(e.getMessage(), e);
                }
                queryString.append(encodedValue);
                sep = "&";
            }
        }
        return queryString.toString();
    }
    
    public void setMethod(String method) {
    	try {
    		// "post" becomes POST and null becomes GET. An unknown name such as "FOO" makes
    		// valueOf throw, which the catch turns into GET.
    		this.method = RequestMethod.valueOf(method != null ? method.toUpperCase() : RequestMethod.GET.name());
    	}
    	catch(IllegalArgumentException ex) {
    		this.method = RequestMethod.GET;
    	}
    }
    
    @Override
    public String getMethod() {
    	return method.toString().toUpperCase();
    }
	
    @Override
    public Enumeration<String> getParameterNames() {
    	// Only names in the map are listed; parameters of the wrapped request are not visible
    	// through this wrapper.
    	return Collections.enumeration(map.keySet());
    }
    
    @Override
    public String getParameter(String name) {
        String[] values = getParameterValues(name);
        return values != null && values.length != 0 ? values[0] : null;
    }
    
    @Override
    public String[] getParameterValues(String name) {
        return map.get(name);
    }
    
    public void doforward(ServletResponse res, String fileName) throws IOException, ServletException {
    	forward(this, res, fileName);
    }
    
    public static void forward(ServletRequest req, ServletResponse res, String fileName) throws IOException, ServletException {
        // The target name is checked by PathTraversal before the dispatcher is looked up.
        try {
            // Reject path traversal in the target
            PathTraversal.identifyPathTraversal(fileName);
            // Create a RequestDispatcher object to forward
            req.getRequestDispatcher(fileName).forward(req, res);
        } 
        catch (RuntimeException e) {
        	// Each catch logs and then rethrows the same exception, so callers still see the
        	// failure.
        	logger.error("req.getRequestDispatcher threw RuntimeException");
        	logger.error(e.getMessage(), e);
        	throw e;
        } 
        catch (IOException e) {
        	logger.error("req.getRequestDispatcher threw IOException");
        	logger.error(e.getMessage(), e);	
        	throw e;
        }
        catch (ServletException e) {
        	logger.error("req.getRequestDispatcher threw ServletException");
        	logger.error(e.getMessage(), e);	
        	throw e;
        }
    }
}
