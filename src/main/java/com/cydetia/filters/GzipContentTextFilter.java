package com.cydetia.filters;

import com.cydetia.web.servlet.GZIPResponseWrapper;
import com.cydetia.web.servlet.GzipContentTextResponseWrapper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Filter for gzipping content of text responses,
 * using a {@link GzipContentTextResponseWrapper}.
 * Use {@link GzipFilter} for general gzipping.
 */
public class GzipContentTextFilter extends GzipFilter {

	/**
	 * The debug class logger.
	 */
	protected final transient Log logger = LogFactory.getLog(GzipContentTextFilter.class);


	/**
	 * Use {@link GzipContentTextResponseWrapper} for the 
	 * response wrapping.
	 */
	@Override
	protected GZIPResponseWrapper getWrapper(HttpServletRequest request,
			HttpServletResponse response) {
		// The trace check skips the logging call when tracing is off.
		if (logger.isTraceEnabled())
			logger.trace("GzipContentTextFilter::getWrapper:");
		// The wrapper gets this filter's logger, so its messages log under GzipContentTextFilter's
		// category; each call builds a new wrapper, never shared between responses.
		return new GzipContentTextResponseWrapper(response, logger);
	}
}
