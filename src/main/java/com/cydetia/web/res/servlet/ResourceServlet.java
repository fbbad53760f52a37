/*
 * Serves resource bundles by forwarding to one of three JSPs. Both doGet and doPost call
 * doResource, which reads lang, varname, resource and the js and json flags from query parameters,
 * and lets segments of the path info override them. It then strips a trailing .res and hands the
 * resolved values to the chosen page through a ForwardRequestWrapper. Any exception in that work
 * resets the response and answers 403.
 */
package com.cydetia.web.res.servlet;

import com.cydetia.logging.SessionLogger;
import com.cydetia.web.bean.WFDetectBrowserBean;
import com.cydetia.webutil.ForwardRequestWrapper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resource Servlet.
 *
 */
 public class ResourceServlet extends HttpServlet
 {

	private static final long serialVersionUID = 900801873861390886L;

	private static final transient Log logger = LogFactory
			.getLog(ResourceServlet.class);
	
	static transient SessionLogger sessionLogger= SessionLogger
			.getLog(ResourceServlet.class);
	

	/**
	 * The four type strings below serve as leading path segments. The js and json strings are also
	 * query parameter names and forwarded parameter names.
	 */
	public static final String ResExtention = ".res";
	public static final String BindowsType = "bindows";
	public static final String JsType = "js";
	public static final String JsonType = "json";
	public static final String IbxType = "ibx";
	

	

	/**
	 * Process request for url.
	 * 
	 * @param request
	 *            a <code>HttpServletRequest</code> value
	 * @param response
	 *            a <code>HttpServletResponse</code> value
	 * @exception ServletException
	 *                if an error occurs
	 * @exception IOException
	 *                if an error occurs
	 * 
	 *                <br>
	 *                Comments: forward to the resource bundle page
	 */
	private void doResource(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			String lang = request.getParameter("lang");
			String varname = request.getParameter("varname");
			String resource = request.getParameter("resource");
			boolean json = false;
			boolean js = false;
			boolean bindows = false;
			boolean ibx=false;
			
			String jsStr=request.getParameter(JsType);
			String jsonStr=request.getParameter(JsonType);
			// A query flag counts only for the exact string true, so json=TRUE leaves it off. A
			// type segment in the path below overrides both flags.
			json = jsonStr != null && jsonStr.equals("true"); 
			js = jsStr != null && jsStr.equals("true");
			
			String orgPathInfo = request.getPathInfo();

			if (orgPathInfo != null)
			{
				// Example: the path info /json/en/messages.res splits into "", json, en,
				// messages.res. The empty first part moves the index to 1, json sets its flag and
				// moves the index to 2, en becomes lang, and messages.res becomes the resource.
				String[] parts = orgPathInfo.split("\\/");
				int currentIndex = -1;
				if (parts.length > 0 && parts[0].length() == 0)
				{
					currentIndex = 1;
				}
					if (parts.length > currentIndex)
					{
						// Only the first segment is tested for a type, ignoring case. A match
						// turns the other flags off and is consumed.
						if(parts[currentIndex].equalsIgnoreCase(BindowsType))
						{
							currentIndex++;
							bindows = true;
							js = false;
							json = false;
						}
						else if(parts[currentIndex].equalsIgnoreCase(JsType))
						{
							js = true;
							json = false;
							bindows = false;
							currentIndex++;
						}
						else if(parts[currentIndex].equalsIgnoreCase(JsonType))
						{
							json = true;
							js = false;
							bindows = false;
							currentIndex++;
						}
						else if(parts[currentIndex].equalsIgnoreCase(IbxType))
						{
							json = false;
							js = false;
							bindows = false;
							ibx = true;
							currentIndex++;
						}
					}

					// A language segment is taken only when another part follows it, so the last
					// part is always left for the resource name.
					if(ibx || bindows || json)
					{
						if (parts.length > currentIndex+1)
						{
							lang = parts[currentIndex++];
						}
					}
					else
					{
						if (parts.length > currentIndex+1)
						{
							lang = parts[currentIndex++];
						}
					}
				
					if (parts.length > currentIndex)
					{
						resource = parts[currentIndex++];
						// A resource named in the path drops any varname taken from the query.
						varname=null;
					}
					

			}
			// Responses with no language from either the query or the path get a 300-second (5 *
			// 60) cache period.
			if (lang == null)
			{
				//last 5 minutes
				WFDetectBrowserBean.cacheForSeconds(response, 5 * 60 /*seconds*/);
			}
			// resource must be non-null by now. With neither a query value nor a path segment,
			// this line throws and the catch answers 403.
			if (resource.endsWith(ResExtention))
			{
				resource = resource.substring(0, resource.length() - ResExtention.length());
				
			}
			
			// The wrapper's map carries the resolved values to the forwarded page. The ibx flag
			// itself is never stored; only the choice of JSP reflects it.
			ForwardRequestWrapper httpServletRequestWrapper = new ForwardRequestWrapper(request);
			httpServletRequestWrapper.putIntoMap("resource",resource);
			if(json)
			{
				httpServletRequestWrapper.putIntoMap(JsonType,"true");
			}
			if(js)
			{
				httpServletRequestWrapper.putIntoMap(JsType,"true");
			}
			if(bindows)
			{
				httpServletRequestWrapper.putIntoMap(BindowsType,"true");
			}
			if(lang != null)
			{
				httpServletRequestWrapper.putIntoMap("lang",lang);
			}
			if(varname != null)
			{
				httpServletRequestWrapper.putIntoMap("varname",varname);
			}
			// ibx takes precedence over json. The js, bindows and no-type cases all share the
			// bindows bundle page.
			if (ibx)
			{
				httpServletRequestWrapper.doforward(response,
						"/WEB-INF/jsp/resourcebundle/ibx.jsp");
			}
			else if (json)
			{
				httpServletRequestWrapper.doforward(response,
						"/WEB-INF/jsp/resourcebundle/json.jsp");
			}
			else
			{
				httpServletRequestWrapper.doforward(response,
						"/WEB-INF/jsp/resourcebundle/bindowsBundle.jsp");
				
			}
			return;
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			// Resetting first discards any partly written output and headers, such as the cache
			// header, before the 403 status is set.
			response.reset();
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
		}
	}

	/**
	 * Process GET request for url.
	 * 
	 * @param request
	 *            a <code>HttpServletRequest</code> value
	 * @param response
	 *            a <code>HttpServletResponse</code> value
	 * @exception ServletException
	 *                if an error occurs
	 * @exception IOException
	 *                if an error occurs
	 */
	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException
	{
		// The trace lines bracket the whole resource handling, including the forward.
		if (sessionLogger.isTraceEnabled())
		{
			sessionLogger.trace("start resource bundle");
		}
		doResource(request, response);
		if (sessionLogger.isTraceEnabled())
		{
			sessionLogger.trace("end resource bundle");
		}
	}

	/**
	 * Process POST request for url.
	 * 
	 * @param request
	 *            a <code>HttpServletRequest</code> value
	 * @param response
	 *            a <code>HttpServletResponse</code> value
	 * @exception ServletException
	 *                if an error occurs
	 * @exception IOException
	 *                if an error occurs
	 */
	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException
	{
		// POST follows the same path as GET.
		doGet(request, response);
	}

	
}
