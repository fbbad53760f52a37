package com.cydetia.filters;

import com.cydetia.common.ApplicationValueNotificationInterface;
import com.cydetia.common.ApplicationValues;
import com.cydetia.util.StringEscapeUtils;
import com.cydetia.web.servlet.GZIPResponseWrapper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Filter to gzip all appropriate resources.  If gzipping
 * is not allowed for the request, the resource is returned
 * uncompressed.
 * <p>
 * Subclasses can restrict on the type of resources that
 * they will gzip the output of by over-riding the
 * {@link #getWrapper(HttpServletRequest, HttpServletResponse)}
 * method to return an appropriate GZIPResponseWrapper suitable
 * for the subclass of GZIPFilter
 */
public class GzipFilter implements Filter, ApplicationValueNotificationInterface {

	/**
	 * The debug class logger.
	 */
	protected final transient Log logger = LogFactory.getLog(GzipFilter.class);

	/**
	 * Set in init. applicationValueStateChange dereferences it, so it must not run before init.
	 */
	private FilterConfig fc;

	private boolean enableFilter = true;

    private final Map<String, String> values = new HashMap<String, String>();

	/**
	 * Unregister the GZIPFilter from application value notifications
	 */
	public void destroy() {
		if (logger.isTraceEnabled())
			logger.trace("GzipFilter::destroy:  enter");
		// Without this, ApplicationValues would go on notifying a filter the container has taken
		// out of service.
		ApplicationValues.environmentStateChangeUnregister(this);
		if (logger.isTraceEnabled())
			logger.trace("GzipFilter::destroy:  exit");
	}

	/**
	 * Initialize the GZIPFilter
	 */
	public void init(FilterConfig filterConfig) {
		if (logger.isTraceEnabled())
			logger.trace("GzipFilter::init:  enter");
		fc = filterConfig;
		// Settings are loaded first so the filter is configured before registering for later
		// change notifications.
		applicationValueStateChange();
		ApplicationValues.environmentStateChange(this);
		if (logger.isTraceEnabled())
			logger.trace("GzipFilter::init:  exit");
	}

	/**
	 * Filter the incoming request and if it is acceptable to
	 * zip according to GZIPResponseWrapper.okToGzip then wrap the returned
	 * response in a GZIPResponseWrapper.
	 */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
		throws IOException, ServletException {
		// When disabled, the request passes through with no wrapper at all.
		if (enableFilter == false) {
			if (logger.isTraceEnabled())
				logger.trace("GzipFilter::doFilter:  enter 1 (enabledFilter == false)");
			chain.doFilter(req,res);
			if (logger.isTraceEnabled())
				logger.trace("GzipFilter::doFilter:  exit 1");
			return;
		}

		if (logger.isTraceEnabled())
			logger.trace("GzipFilter::doFilter:  enter 2 (enabledFilter == true)");

		HttpServletRequest request = (HttpServletRequest)req;
		HttpServletResponse response = (HttpServletResponse)res;

		StringBuffer requestURL = request.getRequestURL();
		String contextPath = request.getContextPath();
		int beginningOfPath = requestURL.indexOf(contextPath);
		requestURL.substring(beginningOfPath + contextPath.length());

		// Both the wrapper check and the enabled flag must agree before the response is wrapped.
		boolean doGzip =
			GZIPResponseWrapper.okToGzip(request, response)
			&& enableFilter;

		if (logger.isDebugEnabled())
			logger.debug(StringEscapeUtils.replaceCRLF(String.format("%s %s %s"
					, doGzip ? " " : " no gzip flag ",
						request.getRequestURL(),
						request.getMethod())));

		if (doGzip) {
			logger.trace("creating wrappers");
			GZIPResponseWrapper wrappedResponse =
					getWrapper(request, response);
			if (logger.isTraceEnabled())
				logger.trace("GzipFilter::doFilter:  doGzip chain.doFilter");
			// The wrapper has to reach the rest of the chain so that everything downstream writes
			// through it.
			chain.doFilter(req, wrappedResponse);
			// Called only after the chain returns normally. If the chain throws, this step is
			// skipped.
			wrappedResponse.finishResponse();
			if (logger.isTraceEnabled())
				logger.trace("GzipFilter::doFilter:  exit 2");
			return;
		}

		if (logger.isTraceEnabled())
			logger.trace("GzipFilter::doFilter:  chain.doFilter 3");
		chain.doFilter(req, res);
		if (logger.isTraceEnabled())
			logger.trace("GzipFilter::doFilter:  exit 3");
	}

	/**
	 * Use {@link GZIPResponseWrapper} for the 
	 * response wrapping. Sub-classes should also use an appropriate 
	 * GZIPResponseWrapper in place of {@link GZIPResponseWrapper}
	 */
	protected GZIPResponseWrapper getWrapper(
										HttpServletRequest request,
										HttpServletResponse response) {
		if (logger.isTraceEnabled())
			logger.trace("GzipFilter::getWrapper:");
		// This is the hook subclasses override to limit which resources get compressed.
		return new GZIPResponseWrapper(
								request.getRequestURL().toString(),
								response,
								logger);
	}

	/**
	 * Reloads the filter settings from the application values.
	 */	
	public void applicationValueStateChange() {
		logger.debug("applicationValueStateChange called");
		if (logger.isTraceEnabled())
			logger.trace("GzipFilter::applicationValueStateChange:  enter");

		// The enabled flag is read per filter name, so two declarations of this class can differ.
		enableFilter = ApplicationValues.isFilterEnabled(fc.getFilterName());
		// Cleared and refilled in place, so a reader during a reload can see a partial map.
		values.clear();
		String headerValue;
		String headerName;
		String myName = fc.getFilterName() + ".";

		for ( Enumeration<String> e = ApplicationValues.getIBIInitParameterNames();  e.hasMoreElements();){
			headerName = e.nextElement();
			// This prefix test uses the raw parameter name, unlike FileFilter, which compares the
			// corrected name.
			if (!headerName.startsWith(myName))
				continue;
			headerValue = ApplicationValues.getIBIInitParameter(headerName);
			headerName = headerName.substring(myName.length());
			if (headerName.equalsIgnoreCase("enabled"))
				continue;
			values.put(headerName, headerValue);
		}

		if (logger.isTraceEnabled())
			logger.trace("GzipFilter::applicationValueStateChange:  exit");
	}

	/**
	 * Compare this object to another.
	 * 
	 * @param o   Object to compare
	 * 
	 * @return <tt>int</tt>  0 if this instance equals o, otherwise 1
	 */
	public int compareTo(GzipFilter o) {
		// Only equality is meaningful. Any two unequal filters both report 1, so this gives no
		// usable ordering.
		if (this.equals(o)) return 0;
		return 1;
	}
	
}
