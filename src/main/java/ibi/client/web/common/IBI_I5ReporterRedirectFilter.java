/*
 * Redirects every HTTP request to a configured page when the DB2 Web Query component is licensed,
 * and otherwise passes the request down the chain unchanged. init reads the redirect path and the
 * license state once, and doFilter only reads those two fields afterwards.
 */
package ibi.client.web.common;

import com.cydetia.common.ApplicationValues;
import com.cydetia.ibt.WFComponent;
import com.cydetia.ibt.WFLicense;
import com.cydetia.util.StringEscapeUtils;

import ibi.webfoc.WFServlet;
import ibi.webfoc.wfcfgsvc.WFCFGSession;
import ibi.webfoc.wfutil.WFContext;

import java.io.IOException;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IBI_I5ReporterRedirectFilter implements Filter
{
	private static final String REDIRECT_PATH_PARAM_NAME = "redirect-path";	
	private String redirectPath;
	/**
	 * Stays false when init throws, so a failed license check leaves every request unredirected.
	 */
	private Boolean isDB2Queryfori5License = false; 

	public void init(FilterConfig config) throws ServletException
	{
		redirectPath = ApplicationValues.getIBIInitParameter(REDIRECT_PATH_PARAM_NAME);	
		WFContext wfCtx;
		try
		{
			Map<String, String> initParameters;
			initParameters = WFServlet.getWFAPIInitParameters(config.getServletContext());
			wfCtx = new WFContext(initParameters.get("SRVCONF"), null, initParameters, null, null);
			// The context, init script and repository load share one try with the license query,
			// so a failure in any of them skips the query and keeps the flag false.
			wfCtx.runDefaultInitScript();
			WFCFGSession cfgSess = new WFCFGSession(wfCtx);
			cfgSess.getRepository();
			isDB2Queryfori5License = WFLicense.isLicensed(WFComponent.DB2WEBQUERY);
		}
		catch (Exception ex)
		{
			System.out.println("ERROR: Unable to determine WFClientLicense");
			ex.printStackTrace();
		}
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		if (request instanceof HttpServletRequest && response instanceof HttpServletResponse && isDB2Queryfori5License)
		{
			// For a context path "/app" and a redirect path "/home.jsp" this gives
			// "/app/home.jsp"; after the redirect the method returns without calling the chain.
			String _redirectPath = ((HttpServletRequest) request).getContextPath() + redirectPath;
			((HttpServletResponse)response).sendRedirect(StringEscapeUtils.replaceCRLF(_redirectPath));
			return;
		}
		
		chain.doFilter(request, response);
	}
	
	public void destroy()
	{
		redirectPath = null;
		isDB2Queryfori5License = null;
	}
}
