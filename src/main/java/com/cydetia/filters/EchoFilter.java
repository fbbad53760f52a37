/*
 * Answers every request it receives by itself and never calls the chain. doFilter resets the
 * response, calls WFDetectBrowserBean.clearBrowserCache, and writes the path that follows the
 * context path as escaped plain text. init and destroy only log.
 */
package com.cydetia.filters;

import com.cydetia.util.StringEscapeUtils;
import com.cydetia.web.bean.WFDetectBrowserBean;

import java.io.IOException;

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
 * 
 * Echo filter
 * 
 * Writes back, as plain text, the part of the request URL that follows
 * the context path. The request is not passed on down the chain.
 *
 */
public class EchoFilter implements Filter {
	protected static final transient Log logger = LogFactory.getLog(EchoFilter.class); 

	@Override
	public void destroy() { logger.info("destroy"); } 
	@Override
	public void doFilter(ServletRequest req, ServletResponse res,
			FilterChain chain) throws IOException, ServletException {
		logger.info("doFilter");
		if( logger.isTraceEnabled() ) logger.trace("EchoFilter::doFilter: doFilter enter");
		HttpServletRequest request = (HttpServletRequest)req;		
		String requestURI = request.getRequestURI();
		String contextPath = request.getContextPath();
		// Find the content path in this string
		int beginningOfPath = requestURI.indexOf(contextPath);
		String filename = requestURI.substring(beginningOfPath+contextPath.length());
		logger.info(StringEscapeUtils.replaceCRLF(filename));
		HttpServletResponse response = (HttpServletResponse)res;
		// Discards any headers and buffered output set earlier, so the reply holds only this text;
		// per the servlet API it throws IllegalStateException if the response is already
		// committed.
		response.reset();
		WFDetectBrowserBean.clearBrowserCache(response);
		response.setContentType("text/plain");
		// The path comes straight from the client's URI, so it is escaped before it is written
		// back.
		response.getWriter().write(StringEscapeUtils.escapeHtml(filename));
		if( logger.isTraceEnabled() ) logger.trace("EchoFilter::doFilter: doFilter exit");
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		logger.info("init");
		if( logger.isTraceEnabled() ) logger.trace("EchoFilter::init:");
		
		}
}
