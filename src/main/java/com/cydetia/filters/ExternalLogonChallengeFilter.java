package com.cydetia.filters;

import com.cydetia.util.IBIRandom;
import com.cydetia.util.StringEscapeUtils;
import com.cydetia.web.bean.WFDetectBrowserBean;
import com.cydetia.web.servlet.IBIFilterBase;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the <tt>loggedOnElgReturn</tt> page. When
 * <tt>logonElgReturn</tt> is also configured, an internal test mode
 * switches between the two pages based on a request counter.
 */
public class ExternalLogonChallengeFilter extends IBIFilterBase
{
	private final SecureRandom random = IBIRandom.getSecureRandom();
	/**
	 * Starting at 30 lets the first 30 other requests pass through in test mode before the logon
	 * page is served.
	 */
	private final AtomicInteger counter = new AtomicInteger(30);
	private String logonElgReturn;
	private String loggedOnElgReturn;
	/**
	 * Stays true until applicationValueStateChange runs. After that it is true only when
	 * logonElgReturn is non-empty.
	 */
	private boolean internaltest = true;


	/**
	 * Filter the request, writing the <tt>loggedOnElgReturn</tt> page
	 * or running the internal test when it is enabled
	 * 
	 * @param req   Servlet Request
	 * @param res   Servlet Response
	 * @param chain Next filter in this instance's list
	 * 
	 * @throws IOException
	 * @throws ServletException
	 * @throws IllegalArgumentException Thrown when <tt>loggedOnElgReturn</tt>'s filter attribute is <tt>null</tt> or empty string.
	 */
	@Override
	public void performFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		if (logger.isDebugEnabled())
			logger.debug(StringEscapeUtils.replaceCRLF("performFilter for : " + fc.getFilterName()));
		if (logger.isTraceEnabled())
			logger.trace("ExternalLogonChallengeFilter::performFilter:  enter");

		// Checked on every request rather than at load, so a missing setting fails each request
		// with IllegalArgumentException.
		if (loggedOnElgReturn == null || loggedOnElgReturn.length() == 0) {
			IllegalArgumentException ex = new IllegalArgumentException ("loggedOnElgReturn");
			if (logger.isTraceEnabled())
				logger.trace("ExternalLogonChallengeFilter::performFilter:  throw exception", ex);
			throw ex;
		}
		if (internaltest) {
			internalTest(req, res, chain);
			return;
		}

		html(req, res, loggedOnElgReturn);
	}

	private void internalTest(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		if (logger.isTraceEnabled())
			logger.trace("ExternalLogonChallengeFilter::internalTest:  enter");

		// Requests for loggedOn.elc get loggedOnElgReturn (and a new counter)
		// unless the counter has run out without testlogon=true; other
		// requests pass through while the counter lasts.

		String fileName = requestedFileName(req);

		// Other requests get this page once the counter has run out.
		String forwardTo = logonElgReturn;
		if (fileName.endsWith("loggedOn.elc")){
			// testlogon=true forces the logged-on page and refills the counter, even when the
			// counter is at zero.
			if (!"true".equals(req.getParameter("testlogon")) &&
					(counter.get() <= 0)) {
				forwardTo = logonElgReturn;
			}
			else {
				// nextInt(10) gives 0 to 9, so 10 to 19 further requests may pass through before
				// the logon page returns.
				counter.set(10 + random.nextInt(10));
				forwardTo = loggedOnElgReturn;
			}
		}
		else if (fileName.endsWith("logon.elc")) {
			forwardTo = logonElgReturn;
		}
		else if (counter.getAndUpdate(c -> c > 0 ? c - 1 : c) > 0) {
			chain.doFilter(req,res);
			if (logger.isTraceEnabled())
				logger.trace("ExternalLogonChallengeFilter::internalTest:  exit 1");
			return;
		}
		
		html(req, res, forwardTo);
		if (logger.isTraceEnabled())
			logger.trace("ExternalLogonChallengeFilter::internalTest:  exit 2");
	}

	/**
	 * Reloads the filter settings from the application values.
	 */	
	@Override
	public void applicationValueStateChange() {
		logger.debug(StringEscapeUtils.replaceCRLF("applicationValueStateChange called"));

		if (logger.isTraceEnabled())
			logger.trace("ExternalLogonChallengeFilter::applicationValueStateChange:  enter");
		super.applicationValueStateChange();
		logonElgReturn = getFilterNameVar("logonElgReturn");
		loggedOnElgReturn = getFilterNameVar("loggedOnElgReturn");
		// Test mode depends only on whether logonElgReturn is set. loggedOnElgReturn is validated
		// per request instead.
		internaltest = (logonElgReturn != null && logonElgReturn.length() != 0);
		logger.debug(StringEscapeUtils.replaceCRLF("this.logonElgReturn = " + logonElgReturn));
		logger.debug(StringEscapeUtils.replaceCRLF("this.loggedOnElgReturn = " + loggedOnElgReturn));
		logger.debug(StringEscapeUtils.replaceCRLF("this.internaltest = " + internaltest));
		if (logger.isTraceEnabled())
			logger.trace("ExternalLogonChallengeFilter::applicationValueStateChange:  exit");
	}
	
	
	/**
	 * Writes the text of the supplied HTML file 
	 * to the response
	 * 
	 * @param req Servlet Request
	 * @param res Servlet Response
	 * @param fileName HTML file to write
	 * 
	 * @throws IOException
	 * @throws ServletException
	 */
	protected void html(ServletRequest req, ServletResponse res,
			final String fileName) throws IOException, ServletException  {
		HttpServletResponse response = (HttpServletResponse) res;
		if (logger.isTraceEnabled())
			logger.trace("ExternalLogonChallengeFilter::html:  enter");

		// Drops earlier headers and buffered output, so only the cache headers and the page go
		// out. Fails if the response is already committed.
		response.reset();
		WFDetectBrowserBean.clearBrowserCache(response);

		String text = getFileText(fileName);

		response.setContentType("text/html");
		res.getWriter().write(text);

		if (logger.isTraceEnabled())
			logger.trace("ExternalLogonChallengeFilter::html:  exit");
	}
}
