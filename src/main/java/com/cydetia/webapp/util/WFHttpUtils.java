package com.cydetia.webapp.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Utility class dealing with HTTP, along with Http servlet
 */
@SuppressWarnings("ucd")
public class WFHttpUtils {
	private static Logger logger = Logger.getLogger(WFHttpUtils.class);
	
    /**
     * Returns the query string of the request.
     * <br> For a POST request without a query string, it is rebuilt from the request parameters.
     * <br> If it is still blank, the "javax.servlet.forward.query_string" attribute of the
     * request is used.
     */
    public static String getQueryString(HttpServletRequest request) {
        String queryString = request.getQueryString();
        String method = request.getMethod();
        // The query string is rebuilt only for POST with no query string. Other methods go
        // straight to the forwarded attribute.
        if (StringUtils.isBlank(queryString) && method != null && method.equalsIgnoreCase("POST")) {
            String enc = request.getCharacterEncoding();
            if (enc == null) {
                enc = StandardCharsets.UTF_8.name();
            }
            Map<String, String[]> map = request.getParameterMap();
            StringBuilder sb = new StringBuilder();
            Iterator<Map.Entry<String, String[]>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String[]> en = it.next();
                String name = en.getKey();
                String[] values = en.getValue();
                // A parameter with no values still appears, as "name=".
                if (values.length == 0) {
                    sb.append('&').append(name).append('=');
                } else {
                    for (int i = 0; i < values.length; i++) {
                        // Only values are encoded, not names. For example, {a: ["x y", "z"], b:
                        // []} gives "a=x+y&a=z&b=".
                        sb.append('&').append(name).append('=').append(urlEncode(values[i], enc));
                    }
                }
            }
            if (sb.length() > 0) {
                // Drops the leading '&'.
                queryString = sb.toString().substring(1);
            }
        }
        // A POST without parameters also ends up here.
        if (StringUtils.isBlank(queryString)) {
            // fall back to the query string of a forwarded request
            if (logger.isInfoEnabled()) {
                logger.info("To get the query string from javax.servlet.forward.query_string");
            }
            queryString = (String) request.getAttribute("javax.servlet.forward.query_string");
        }
        // Never returns null, only an empty string.
        if (queryString == null) {
            queryString = "";
        }
        return queryString;
    }

    /**
     * URL-encodes the value with the given character set, falling back to the
     * platform default encoding if that character set is not supported.
     * @param value - String to be encoded
     * @param enc - encoding character set
     * @return encoded String
     */
    private static String urlEncode (String value, String enc)  {
        String returnValue = "";
        try {
            returnValue = URLEncoder.encode (value, enc);    
        }catch(UnsupportedEncodingException enc_exception) {
           // The one-argument form encodes with the platform default charset.
           returnValue = URLEncoder.encode(value);
        }
       
        return returnValue;
    }
    
    /**
     * Return String value of parameter in model or HTTP servlet request.
     * <br> When the value of model is null or empty string, return the parameter from HTTP request.
     * @param name - parameter name
     * @param request - HttpServletRequest
     * @param attr_name Name of model object bound to request.
     * @return String value of parameter in model or HTTP servlet request.
     */
    public static String getParameterValue(String name, HttpServletRequest request, String attr_name) {
        @SuppressWarnings("unchecked")
        Map<String, String> model = (Map<String, String>) request.getAttribute(attr_name);
        // Without a model the value is "", so the request parameter is used. A blank model value
        // falls back the same way. The result can be null.
        String value = (model != null ? model.get(name) : "");
        if (StringUtils.isBlank(value)) {
            if (logger.isInfoEnabled()) {
                logger.info("To get the parameter from HttpServletRequest");
            }
            value = request.getParameter(name);
        }
        return value;
    }
    
    /**
     * Return String value of parameter value decoded using UTF-8 encoding. Decoding is
     * required if the client encoded the parameter using UTF-8.
     * @param request - HttpServletRequest
     * @param name - parameter name
     * @return String value of parameter value.
     */
    public static String getParameterValue(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        // Null and blank values are returned unchanged, undecoded.
        if (StringUtils.isBlank(value)) {
            return value;
        }
        try {
            // The value the container gave is decoded once more. For example, "a%2Cb+c" becomes
            // "a,b c". A malformed % sequence leaves the value as read and logs a warning.
            value = URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (IllegalArgumentException e) {
            logger.warn("Failed to use UTF-8 to call URLDecoder.decode", e);
        } catch (UnsupportedEncodingException e) {
            logger.warn("Failed to use UTF-8 to call URLDecoder.decode", e);
        }
        return value;
    }

    /**
     * Return String array of parameter values decoded using UTF-8 encoding. Decoding is
     * required if the client encoded the parameter using UTF-8.
     * <br> For example, if the "key" parameter has 2 values "parm1,parm2 this is a test" and "parm3" URLDecoder will be called on each value
     *      and if the encode is UTF-8 the correct value will be returned.
     * <br> If the client did encode the "key" parameter values "parm1%2Cparm2+this+is+a+test" and "parm3"
     *      both values will be decoded to "parm1,parm2 this is a test" and "parm3".
     * @param request - HttpServletRequest
     * @param name - parameter name
     * @return String value of parameter value.
     */
    public static String[] getParameterValues(HttpServletRequest request, String name) {
        String[] values = request.getParameterValues(name);
        if (values == null || values.length == 0) {
            return values;
        }
        for (int i = 0; i < values.length; i++) {
            try {
                // Decoded in place, in the array the request returned. A value that fails to
                // decode stays as read, and the rest are still decoded.
                values[i] = URLDecoder.decode(values[i], StandardCharsets.UTF_8.name());
            } catch (IllegalArgumentException e) {
                logger.warn("Failed to use UTF-8 to call URLDecoder.decode", e);
            } catch (UnsupportedEncodingException e) {
                logger.warn("Failed to use UTF-8 to call URLDecoder.decode", e);
            }
        }
        return values;
    }

    /**
     * Gets the date and time when the certain resource was last modified.
     * @param srvContext - servlet context
     * @param req - http servlet request
     * @return the date and time when the certain resource was last modified
     * @exception IOException
     */
    public static long getLastModified(ServletContext srvContext, HttpServletRequest req) throws IOException {
        // Keeps the servlet path's folder. For example, "/app/page.jsp" gives "/app/". A path with
        // no '/' is kept whole.
        String path = req.getServletPath();
        int index = path.lastIndexOf('/');
        if (index != -1) {
            path = path.substring(0, index + 1);
        }
        long lastModified = -1;
        Set<String> list = srvContext.getResourcePaths(path);
        if (list == null || list.isEmpty()) {
            return lastModified;
        }
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            path = it.next();
            // Entries ending in '/' are subfolders and are skipped, so only the folder's own files
            // count.
            if (path.endsWith("/")) {
                continue;
            }
            URL url = srvContext.getResource(path);
            URLConnection conn = url.openConnection();
            long tmp = conn.getLastModified();
            // getLastModified connects. Closing its stream releases what the connection opened.
            conn.getInputStream().close();
            // Keeps the newest time. For example, 100 and 250 give 250. The result is -1 when
            // there are no files.
            if (lastModified < tmp) {
                lastModified = tmp;
            }
        }
        return lastModified;
    }

}
