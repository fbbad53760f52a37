/*
 * Wraps requests that carry a proxy URL, as found by WFProxyRequestWrapper.getProxyRequestWrapper,
 * so that everything further down the chain sees the proxied context path and request URI. Those
 * requests are paired with a WFProxyResponseWrapper that rewrites Location headers. Requests
 * without a proxy URL pass through unchanged. ServletException and IOException from the chain are
 * rethrown, while any other Throwable is logged and answered with a fixed HTTP 500 page.
 */
package com.cydetia.filters;

import com.cydetia.web.servlet.IBIFilterBase;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/* Filter that wraps requests carrying a proxy URL so the rest of the chain sees the proxied context path.
 */
public class WFProxyFilter extends IBIFilterBase {

    private static final boolean debug = false;
    /**
     * Set by init; getFilterConfig, toString and log read it.
     */
    private FilterConfig filterConfig = null;

    public void performFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
                                                                                                           ServletException {

        if(logger.isTraceEnabled()) {
            logger.trace("WFProxyFilter::performFilter enter");
        }

        ServletRequest useRequest = request;
        ServletResponse useResponse = response;

        // Null when neither the header, the parameter nor a REST proxy parameter supplies a proxy
        // URL; the original request and response are then used.
        WFProxyRequestWrapper wrappedRequest = WFProxyRequestWrapper.getProxyRequestWrapper((HttpServletRequest) request);
        if (wrappedRequest != null) {
            // setup wrapper for the proxied request
            useRequest = wrappedRequest;
            // Built with the unwrapped request, so its servlet path check sees the container's own
            // value.
            WFProxyResponseWrapper wrappedResponse = new WFProxyResponseWrapper((HttpServletResponse) response,
                    (HttpServletRequest) request);
            useResponse = wrappedResponse;
        }

        Throwable problem = null;

        try {
            if(logger.isTraceEnabled()) {
                logger.trace("WFProxyFilter::performFilter chain.doFilter");
            }
            chain.doFilter(useRequest, useResponse);
        }
        catch (Throwable t) {
            problem = t;
            if(logger.isTraceEnabled()) {
                logger.trace("WFProxyFilter::performFilter Throwable ", t);
            }
        }

        // If there was a problem, we want to rethrow it if it is
        // a known type, otherwise send an error page.
        if (problem != null) {

            if (problem instanceof ServletException)
                throw (ServletException) problem;
            if (problem instanceof IOException)
                throw (IOException) problem;
            // Runtime exceptions and Errors end here instead of propagating; the error page goes
            // to the original response, not to the wrapper.
            logger.error("WFProxyFilter::performFilter Throwable ", problem);
            sendProcessingError(problem, response);
        }
        if(logger.isTraceEnabled()) {
            logger.trace("WFProxyFilter::performFilter exit");
        }
    }

    public FilterConfig getFilterConfig() {
        return (this.filterConfig);
    }

    public void setFilterConfig(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }

    public void destroy() {
    }

    @Override
    public void init(FilterConfig filterConfig) {

        this.filterConfig = filterConfig;
        super.init(filterConfig);

        if(logger.isTraceEnabled()) {
            logger.trace("WFProxyFilter::init ");
        }
    }

    @Override
    public String toString() {

        if (this.filterConfig == null) {
            return ("WFProxyFilter()");
        }
        StringBuilder sb = new StringBuilder("WFProxyFilter(");
        sb.append(this.filterConfig);
        sb.append(')');
        return (sb.toString());
    }

    /**
     * Send a error message back to the browser.
     *
     * @param t
     *            The error to report
     * @param response
     *            The response to use
     */
    private void sendProcessingError(Throwable t, ServletResponse response) {

        if(logger.isTraceEnabled()) {
            logger.trace("WFProxyFilter::sendProcessingError enter ", t);
        }

        // Any failure while writing, such as getOutputStream throwing IllegalStateException after
        // getWriter was used, is swallowed so the caught problem is not replaced by a new one.
        try {
            ((HttpServletResponse) response).setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("text/html");
            // Closing the writer in try-with-resources flushes the page and closes the underlying
            // servlet output stream; the page carries no detail from t.
            try (PrintStream ps = new PrintStream(response.getOutputStream());
                    PrintWriter writer = new PrintWriter(ps)) {
                writer.print("<html>\n<head>\n<title>Error</title>\n</head>\n<body>\n");
                writer.print("<h1>The resource did not process correctly</h1>\n<pre>\n");
                writer.print("</pre></body>\n</html>");
            }
            response.getOutputStream().close();
        }
        catch (Exception ex) {
            // do nothing
        }
        if(logger.isTraceEnabled()) {
            logger.trace("WFProxyFilter::sendProcessingError exit");
        }
    }


    /**
     * Requires init to have run, since filterConfig is null before that.
     */
    public void log(String msg) {
        filterConfig.getServletContext().log(msg);
    }

}
