package com.cydetia.webutil.esri;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.util.StringEscapeUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Class implements WebFOCUS ESRI Proxy HTTP servlet
 * it parses, validates HTTP request and returns formatted HTTP response to client
 * 
 */
@SuppressWarnings("rawtypes")
public final class WFESRIProxy extends HttpServlet {

	// Generated serialID
	private static final long serialVersionUID = -1164267965208907587L;
	
	// Logger Object
	private static final Logger logger = Logger.getLogger(WFESRIProxy.class);
	
	/**
	 * Path of this servlet, used to strip nested proxy calls. Falls back to "GisEsriProxy" when
	 * the init parameter is unset or empty, and is read once per servlet instance.
	 */
	private String IbiGisEsriProxyURL = ((ApplicationValueNames.IBI_GIS_ESRIPROXY_URL.getIBIInitParameter() != null) && 
			(ApplicationValueNames.IBI_GIS_ESRIPROXY_URL.getIBIInitParameter().length() > 0)) ? 
					ApplicationValueNames.IBI_GIS_ESRIPROXY_URL.getIBIInitParameter() :
						"GisEsriProxy";	
		
	//======================================================================================
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
		
		// The whole query string is the target URL, not split into parameters. Without one there
		// is no target, so the request is refused as bad.
		String url = request.getQueryString();

		if (logger.isDebugEnabled())
		{
			logger.debug("Method: "+request.getMethod());
			// replaceCRLF keeps client text from starting new log lines.
			logger.debug("Request URL Query String raw: "+StringEscapeUtils.replaceCRLF(url));
		}
		
		// Check Query String is not null
		if (url == null){
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		// Get pathname from the request
		String myPath = request.getContextPath()+'/'+IbiGisEsriProxyURL+'?';
		
		// There is here a user protection from users trying to recursively
		// invoke the proxy page via URL argument.
		while (url.contains(myPath)) url = url.substring(url.lastIndexOf(myPath)+myPath.length());

		// call the WebFOCUS ESRI Proxy
		try {
			
			WFESRIGisService service = WFESRIGisService.getWFESRIGisService();
			WFESRIGisServiceGet get = new WFESRIGisServiceGet(url);
			// A Throwable whose message is "403" is answered 403 Forbidden in the catch below; any
			// other failure becomes 500.
			WFESRIGisServiceResponse gisServiceResponse = service.processGet(get);

		
			// Statuses 400 through 503 are passed on as a plain error page. Every other status,
			// including 504 and up, gets the headers and body copied.
			int httpStatus = gisServiceResponse.getResponseStatus();
			
			if (logger.isDebugEnabled()) {
				logger.debug("Response Code : "+StringEscapeUtils.replaceCRLF(httpStatus));
			}
			
			// Server error. Send error response
			if (httpStatus >=400 && httpStatus <=503) {
				response.sendError(httpStatus);
			}
			else {
				Map<String,String[]> headers = gisServiceResponse.getHeaders();
				
				String headerName = null;
				String[] headerValues = null;
				// setHeader replaces any earlier value, so of several values for one name only the
				// last reaches the client.
				for (Map.Entry<String, String[]>  entry: headers.entrySet())
				{
					headerName = entry.getKey();
					headerValues = entry.getValue();

					for (String sH : headerValues) {
						response.setHeader(headerName, sH);
					}
				}


				// Status is set after the headers and before the body is written, since writing
				// can commit the response.
				response.setStatus(httpStatus);
				byte[] buffer = gisServiceResponse.getContent();
				response.getOutputStream().write(buffer);
			}
		} 
        // Unexpected error
		catch (Throwable t) {
			// Throwable is caught so that even an Error ends in an error status. The 500 is
			// skipped once the response is committed, because sendError would then throw
			// IllegalStateException.
			logger.error("Error processing WebFOCUS ESRI Proxy doGet()",t);
			// a URL no pattern allows is refused; any other failure is an error
			if ("403".equals(t.getMessage())) response.sendError(HttpServletResponse.SC_FORBIDDEN);
			else if (!response.isCommitted()) response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		// Reached on every path except a missing query string, which returned earlier.
		response.flushBuffer();

	}	// End of function

	//====================================================================================
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        // Same target rule as doGet; the request parameters are copied separately below.
        String url = request.getQueryString();
       if (logger.isDebugEnabled())
        {
                logger.debug("Method: "+request.getMethod());
                logger.debug("Request URL Query String raw: "+StringEscapeUtils.replaceCRLF(url));
        }
               // Check Query String is not null
        if (url == null){
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
        }
               // Get pathname from the request
        String myPath = request.getContextPath()+'/'+IbiGisEsriProxyURL+'?';

        // There is here a user protection from users trying to recursively
        // invoke the proxy page via URL argument.
        while (url.contains(myPath)) url = url.substring(url.lastIndexOf(myPath)+myPath.length());
               // call the WebFOCUS ESRI Proxy
        try {

            WFESRIGisService service = WFESRIGisService.getWFESRIGisService();
            	WFESRIGisServicePost post = new WFESRIGisServicePost(url);
    			// Includes parameters parsed from the query string as well as from the form body.
    			// Every value of each name is kept.
    			Enumeration<String> parameterNames = request.getParameterNames();

    			String paramName = null;
    			String[] paramValues = null;
    			while (parameterNames.hasMoreElements()) {
    				paramName = parameterNames.nextElement();
    				paramValues = request.getParameterValues(paramName);
    				post.setParameter(paramName, paramValues);
    			}
    			WFESRIGisServiceResponse gisServiceResponse = service.processPost(post);

            int httpStatus = gisServiceResponse.getResponseStatus();

              if (logger.isDebugEnabled()) {
                                logger.debug("Response Code : "+StringEscapeUtils.replaceCRLF(httpStatus));
                  }

              // Server error. Send error response
              if (httpStatus >=400 && httpStatus <=503) {
                                response.sendError(httpStatus);
                  }
              else {
                  Map<String,String[]> headers = gisServiceResponse.getHeaders();

                  String headerName = null;
                  String[] headerValues = null;
                  for (Map.Entry<String, String[]>  entry: headers.entrySet())
                  {
                          headerName = entry.getKey();
                          headerValues = entry.getValue();

                          for (String sH : headerValues) {
                                          response.setHeader(headerName, sH);
                                          }
                  }


                  response.setStatus(httpStatus);
                  byte[] buffer = gisServiceResponse.getContent();
                  response.getOutputStream().write(buffer);
            }
        }
               // Unexpected error
        catch (Throwable t) {
            logger.error("Error processing WebFOCUS ESRI Proxy doPost()",t);
            // a URL no pattern allows is refused; any other failure is an error
            if ("403".equals(t.getMessage())) response.sendError(HttpServletResponse.SC_FORBIDDEN);
            else if (!response.isCommitted()) response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
               response.flushBuffer();

    } // End of function

	//==================================================================================
	public void init(ServletConfig config)
		throws ServletException {
		// super.init stores the config so getServletConfig works.
		super.init(config);
	}

	//==================================================================================
	public void destroy() {
	}

} // End of Servlet
