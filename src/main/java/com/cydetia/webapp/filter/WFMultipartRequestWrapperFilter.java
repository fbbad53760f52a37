/*
 * Wraps multipart HTTP requests in WFMultipartRequestWrapper for the rest of the chain and closes
 * the wrapper afterwards, but only while enforcement is on. Before wrapping, the declared content
 * length is checked against IBI_MAX_CONTENT_SIZE, which is re-read in megabytes on every request;
 * -1 means no limit. A body that is too large gets 403, and a failure to wrap gets 400; in both
 * cases the chain is not called. Enforcement comes from an init parameter read at init and again
 * on each application-value change notification, which destroy unregisters.
 */
package com.cydetia.webapp.filter;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.common.ApplicationValueNotificationInterface;
import com.cydetia.common.ApplicationValues;
import com.cydetia.webapp.security.request.WFMultipartRequestWrapper;
import com.cydetia.webapp.security.util.WFSecurityLogger;

import ibi.client.web.common.util.IBIMultipartRequestHandler;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WFMultipartRequestWrapperFilter implements Filter, ApplicationValueNotificationInterface {
	private boolean bMRWEnforce = true;
	/**
	 * Fallback limit in bytes (1024 * 1024 * 1024) used when the configured value cannot be
	 * parsed.
	 */
	private long IBI_MAX_CONTENT_SIZE = 1073741824L;
	private static final Logger logger = WFSecurityLogger.SECLOG.getLogger();
	
	public WFMultipartRequestWrapperFilter() {}
	
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
		ServletRequest currentRequest = request;
		WFMultipartRequestWrapper multipartRequestWrapper = null;
		if( currentRequest instanceof HttpServletRequest && bMRWEnforce){
			if(IBIMultipartRequestHandler.isMultipartRequest(currentRequest))
			{	
				long maxContentSize = IBI_MAX_CONTENT_SIZE;
				try
				{
					maxContentSize = Long.parseLong(ApplicationValues.getIBIInitParameter(ApplicationValueNames.IBI_MAX_CONTENT_SIZE));
					// Converts megabytes to bytes; for example, 50 becomes 52428800, while -1 is
					// kept as "no limit".
					maxContentSize = maxContentSize == -1L ? -1L : maxContentSize * 1024 * 1024;
				}
				catch(Throwable t)
				{
					logger.error("Error parsing IBI_MAX_CONTENT_SIZE value.  Using default value.");
				}
				// getContentLength returns -1 when the length is unknown, which never exceeds a
				// non-negative limit, so such requests are not rejected here.
				int iContLength = currentRequest.getContentLength();
				if(logger.isDebugEnabled())
				{
					logger.debug("Request Content Length:" + iContLength);
					logger.debug("IBI_MAX_CONTENT_SIZE:" + maxContentSize);
				}
				// -1 means no size limit
				if (maxContentSize != -1L && maxContentSize < iContLength)
				{
					logger.error("Request Content Length is larger than allowed.");
					((HttpServletResponse) response).setStatus(HttpServletResponse.SC_FORBIDDEN);
					// Only the status is set; no body is written and the chain stops.
					return;
				}
				
				try
				{
					multipartRequestWrapper = new WFMultipartRequestWrapper((HttpServletRequest)currentRequest);
					currentRequest = multipartRequestWrapper;
					
					if(logger.isDebugEnabled())
					{
						logger.debug("Multipart Request wrapped successfully.");
					}
				}
				catch(Throwable t)
				{
					logger.error("Error wrapping Multipart Request.", t);
					((HttpServletResponse) response).setStatus(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
								
				try
				{
					// The chain runs inside try so the finally block closes the wrapper even when
					// a later filter or servlet throws.
					chain.doFilter(currentRequest, response);
				}
				finally
				{
					try
					{
						multipartRequestWrapper.close();
						if(logger.isDebugEnabled())
						{
							logger.debug("Multipart Request closed successfully.");
						}
					}
					catch(Throwable t)
					{
						// Close errors are only logged, so they cannot replace an exception thrown
						// by the chain.
						logger.error("Error closing Multipart Request.", t);
					}
					multipartRequestWrapper = null;
				}
		}
		else
		{
			chain.doFilter(currentRequest, response);
		}
	}
	else
	{
			chain.doFilter(currentRequest, response);
		}
	}
	
	public void init(FilterConfig filterConfig) throws ServletException {
		setConfigParameters();
		// Registers the filter so that applicationValueStateChange re-reads the setting when
		// application values change.
		ApplicationValues.environmentStateChange(this);
	}
	
	private void setConfigParameters() {
		String mrwenforce = ApplicationValueNames.IBI_MULTIPART_REQUEST_WRAPPER.getIBIInitParameter();
		if (mrwenforce != null){
			// Boolean.parseBoolean treats anything but "true" (ignoring case) as false; an absent
			// parameter leaves the current value unchanged.
			bMRWEnforce = Boolean.parseBoolean(mrwenforce);
		}
		if (logger.isInfoEnabled()) {
			logger.info("MRW Enforce: " + ((bMRWEnforce==true)?"is active":"disabled"));
		}
	}
	
	public void applicationValueStateChange() {
		setConfigParameters();
	}
	
	public void destroy() {
		ApplicationValues.environmentStateChangeUnregister(this);
	}
}
