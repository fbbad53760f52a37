/*
 * Adds configured response headers to requests and then passes them down the chain, except for
 * requests whose file name contains an entry of a fixed exclude list, which pass through
 * untouched. applicationValueStateChange builds the header map from init parameters prefixed with
 * the filter name and a dot, then swaps it in whole. performFilter only reads that map on each
 * request. An expires entry is turned into a GMT date at request time, while every other value is
 * sent as configured after CR/LF replacement.
 */
package com.cydetia.filters;

import com.cydetia.common.ApplicationValueNotificationInterface;
import com.cydetia.common.ApplicationValues;
import com.cydetia.util.StringEscapeUtils;
import com.cydetia.web.servlet.IBIFilterBase;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adds response headers to requested files.
 * 
 * Headers come from init parameters named
 * <tt>&lt;filter name&gt;.&lt;header name&gt;</tt>; the
 * <tt>expires</tt> header value is an offset in seconds from now.
 * Files in the exclude list get no extra headers.
 */
public class FileFilter extends IBIFilterBase
									implements ApplicationValueNotificationInterface {
	/**
	 * The debug class logger.
	 */
	protected final transient Log logger = LogFactory.getLog(FileFilter.class);
	
	/**
	 * Entries are matched with contains, so each one matches anywhere in the requested file name,
	 * not only as the whole name.
	 */
	private final List<String> excludeList = new ArrayList<String>();
	/**
	 * Starts empty, so no headers are added until the first reload fills it; reloads replace the
	 * map instead of editing it.
	 */
	private Map<String, String> values;
	private final String dateFormat;

	public FileFilter() {
		excludeList.add("ibigbl.js");
		excludeList.add("extensions/html5chart_extensions.json");
		excludeList.add("lib/proxyInfo.js");
		excludeList.add("lib/layerInfo.js");
		values = new HashMap<String, String>();
		dateFormat = "EEE, d MMM yyyy HH:mm:ss z";
	}

	/**
	 * Add in any file headers to resources request
	 * 
	 * @param req   Servlet Request
	 * @param res   Servlet Response
	 * @param chain Next filter in this instance's list
	 * 
	 * @exception IOException
	 * @exception ServletException
	 */
	@Override
	public void performFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		if (logger.isTraceEnabled())
			logger.trace("FileFilter::performFilter:  enter");

		String fileName = requestedFileName(req);
		// excluded files pass through without extra headers
		for (String str : excludeList) {
			// The first matching entry ends the filter; none of the configured headers are added
			// for that request.
			if (fileName.contains(str)) {
				if (logger.isTraceEnabled())
					logger.trace("FileFilter::performFilter:  chain.doFilter");
				chain.doFilter(req,res);
				if (logger.isTraceEnabled())
					logger.trace("FileFilter::performFilter:  exit 1");
				return;
			}
		}

		HttpServletResponse response = (HttpServletResponse) res;

		String headerValue;
		String headerName;
	    for (Map.Entry<String, String> entry : values.entrySet()) {
	    	headerName = entry.getKey();
	    	if (headerName.equalsIgnoreCase("expires")) {
	    		// The value is read as seconds and throws NumberFormatException if it is not a
	    		// whole number; for example, 3600 becomes 3,600,000 ms, one hour after now.
	    		long offSet = Long.parseLong(entry.getValue());
	    		offSet = offSet * 1000;
	    		Date d = new Date((new Date()).getTime() + offSet);
	    		// Built per entry, so no formatter is shared between requests; the US locale and
	    		// GMT calendar give English day and month names with a GMT zone.
	    		SimpleDateFormat sdt = new SimpleDateFormat(dateFormat, Locale.US);
	    		Calendar cal = Calendar.getInstance(new SimpleTimeZone(0,"GMT"));
	    		sdt.setCalendar(cal);
	    		headerValue = sdt.format(d);
	    	}
	    	else {
	    		headerValue = entry.getValue();
	    	}
			if (logger.isTraceEnabled())
				logger.trace(String.format("%s = '%s'",
						headerName,
						headerValue));
			// addHeader appends, so a header that is already set on the response keeps its earlier
			// value as well.
			response.addHeader(headerName, StringEscapeUtils.replaceCRLF(headerValue));
	    }
		if (logger.isTraceEnabled())
			logger.trace("FileFilter::performFilter:  chain.doFilter 2");
		chain.doFilter(req,res);
		if (logger.isTraceEnabled())
			logger.trace("FileFilter::performFilter:  exit 2");
	}


	/**
	 * Reloads the header settings from the init parameters
	 * prefixed with this filter's name.
	 */	
	@Override
	public void applicationValueStateChange() {
		Map<String, String> localMap = new HashMap<String, String>();
		
		if (logger.isTraceEnabled())
			logger.trace("FileFilter::applicationValueStateChange:  enter");

		logger.debug("applicationValueStateChange called");
		super.applicationValueStateChange();

		String headerValue;
		String headerName;
		String myName = fc.getFilterName() + ".";

		for ( Enumeration<String> e = ApplicationValues.getIBIInitParameterNames();  e.hasMoreElements();){
			String initParmName = e.nextElement();
			String correctedName = getIBIInitParameterCorrectedName(initParmName);
			// For a filter named F, a parameter whose corrected name is F.Cache-Control yields a
			// header named Cache-Control; other parameters are skipped.
			if (!correctedName.startsWith(myName))
				continue;
			headerValue = getIBIInitParameter(initParmName);
			if (headerValue != null) {
				headerName = correctedName.substring(myName.length());
				// The enabled key switches the filter on or off and is never sent as a header.
				if (headerName.equalsIgnoreCase("enabled"))
					continue;
				localMap.put(headerName, headerValue);
			}
		}
		// The new map is built locally and then assigned in one step, so performFilter sees either
		// the old map or the complete new one.
		values = Collections.unmodifiableMap(localMap);
		
		if (logger.isTraceEnabled())
			logger.trace("FileFilter::applicationValueStateChange:  exit");
	}
}
