package ibi.webfoc;

import ibi.webfoc.wfutil.WFContext;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the reporting server client's servlet helpers.
 */
public class WFServletUtil
{
	/**
	 * Returns a context made from the WF API init parameters, after the
	 * default init script, with the request's remote user (REMOTE_USER) as a
	 * variable.
	 */
	public static WFContext returnInitializedServletContext(HttpServletRequest request, ServletContext servletContext,
		Object extension)
	{
		Map<String, String> initParameters = WFServlet.getWFAPIInitParameters(servletContext);
		WFContext wfContext = new WFContext(initParameters.get("SRVCONF"), null, initParameters, null, null);
		wfContext.runDefaultInitScript();
		if (request.getRemoteUser() != null)
			wfContext.putValue("REMOTE_USER", request.getRemoteUser());
		return wfContext;
	}
}
