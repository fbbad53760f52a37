/*
 * Relays each servlet request to a remote server as a POST made with Apache HttpClient, then
 * copies the answer back to the caller. init reads a properties file path from an init parameter
 * and loads the target address and an optional outbound proxy. processRequest picks one of three
 * paths: a REFRESH that reloads configuration, an action request whose form fields are limited by
 * CSWFAction, or a plain forward that copies every parameter and most headers. Cookies set by the
 * target go into a cookie store kept on the HTTP session and are replayed on that session's later
 * calls, not passed to the browser.
 */
package com.cydetia.applications.csapp;

import com.cydetia.util.StringEscapeUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpCookie;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class CSApplication extends HttpServlet {
	
	private static final long serialVersionUID = 8605215836505062040L;

	/**
	 * Path of the configuration properties file handed to CSConfig.loadValues; it is null when
	 * neither the servlet nor the context defines APP_ROOT.
	 */
	private String appRoot = null;
	
    /**
     * Name of the target cookie that prepareResponse looks for; it is null when the key is absent
     * from the file, and equals(null) then never matches.
     */
    private String sessionIDName = "";
	/**
	 * Outbound proxy for every target call, set only when both host and port are configured; null
	 * means a direct connection.
	 */
	private HttpHost proxyHost = null;
	
	/**
	 * Session attribute key under which each session's cookie store lives, the class's canonical
	 * name plus ".CookieStore".
	 */
	private static final String sessionAttribute = CSApplication.class.getCanonicalName() + ".CookieStore";
	/**
	 * Leading path-info prefix that getPathInfo strips before building the target path.
	 */
	private static final String clientPathExt = "/c_p_e";
	
	private CSConfig cSConfig;
	private CSLog csLog;

	/**
	 * A REFRESH action calls this again, so every field below is recomputed from the file as it
	 * stands at that moment.
	 */
	public void init() {
		appRoot = getInitParameter("APP_ROOT");
		if (appRoot == null) {
			appRoot = getServletContext().getInitParameter("APP_ROOT");
		}

		cSConfig = CSConfig.loadValues(appRoot);
		
		csLog = new CSLog(cSConfig.getLogLevel());
		sessionIDName = cSConfig.getSessionIDName();
		String strProxyHost = cSConfig.getProxyHost();
		String strProxyPort = cSConfig.getProxyPort();
		
		if (strProxyHost != null && strProxyPort != null) {
			// A port that is not a plain integer throws NumberFormatException here.
			int proxyPort = Integer.parseInt(strProxyPort);
			proxyHost = new HttpHost(strProxyHost, proxyPort);
			
		} else {
			proxyHost = null;
		}
	}

	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpPost postTargetRequest =  null;
		HttpResponse responseFromTarget = null;
 
		// The session is created up front so the cookie store used by the prepare and response
		// steps always has a session to live on.
		HttpSession httpSession = request.getSession(true);
        CSProxyInfo cSProxyEntry = new CSProxyInfo(request, cSConfig);
		String csAction = request.getParameter("CSAction");
		if (csAction != null) {
			// Handle IBFS requests
			
			if ("REFRESH".equals(csAction)) {
				// REFRESH never contacts the target; it only reloads configuration and answers
				// with a plain-text line.
				init();
				createCSResponse(response, "Configuration reloaded");
				
			} else {	
				// A fresh client is made for each call, and the finally block shuts its
				// connections down even when execute or prepareResponse throws.
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					// prepare request from parms & cookiestore on session
					postTargetRequest = prepareRWSRequest(csAction, httpClient, request, cSProxyEntry);
				    
					// execute request to the target:
				    responseFromTarget = httpClient.execute(postTargetRequest);
			        // set response to client
				    prepareResponse(postTargetRequest, responseFromTarget, request, response, httpSession, cSProxyEntry);
				} finally {
				    httpClient.getConnectionManager().shutdown();
				}
			}
		} else {
			// forward all other requests 
            
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				// prepare request
				postTargetRequest = prepareClientRequest(httpClient, request, cSProxyEntry);
			    
				// execute request to the target:
			    responseFromTarget = httpClient.execute(postTargetRequest);
			    
		        // set response to client
			    prepareResponse(postTargetRequest, responseFromTarget, request, response, httpSession, cSProxyEntry);
			} finally {
			    httpClient.getConnectionManager().shutdown();
			}
		}
	}
	
	/**
	 * Builds the action POST: only the form fields CSWFAction lists for this action are copied
	 * from the request, plus fixed service and action fields. An unknown action makes valueOf
	 * throw; the client is shut down and the error is rethrown as ServletException.
	 */
	private HttpPost prepareRWSRequest(String action, DefaultHttpClient httpClient, HttpServletRequest request, CSProxyInfo cSProxyEntry) throws ServletException {
		HttpPost postTargetRequest;
		// prepare request to the target
		final String reqPath = getPathInfo(request, cSProxyEntry);
		csLog.debug("reqPath = " + StringEscapeUtils.replaceCRLF(reqPath));
		// The + binds only inside the else branch, so "signOn" goes to the sign-on URL with no
		// path info, while another action such as "get" with path info "/x" goes to the RWS path
		// plus getPathInfo's result.
		postTargetRequest = new HttpPost(("signOn".equals(action)) ? cSProxyEntry.getRwsSignOnPath() : cSProxyEntry.getRwsPath() + reqPath);
		if (proxyHost != null) {
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
		}
		String[] wfParams;
		try {
			wfParams = CSWFAction.getParams(action);
		} catch (IllegalArgumentException e) {
			httpClient.getConnectionManager().shutdown();
			throw new ServletException(e);
		}

		List <NameValuePair> formParams = new ArrayList <NameValuePair>();
		formParams.add(new BasicNameValuePair("IBIRS_service", "ibfs"));
		formParams.add(new BasicNameValuePair("IBIRS_action", action));
		
		// Actions declared with no parameters, such as signOff, get an empty array and send only
		// the service and action fields, with no random field.
		if (wfParams.length != 0) {
			for (String param: wfParams) {
				String paramValue = request.getParameter(param);
				// Parameters the caller did not send are left out rather than sent empty.
				if (paramValue != null) {
					formParams.add(new BasicNameValuePair(param, request.getParameter(param)));
				}
			}
			formParams.add(new BasicNameValuePair("IBIRS_rand", getRand()));
		}
		
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams, StandardCharsets.UTF_8);
		// A non-chunked entity makes the body go out with a Content-Length header.
		entity.setChunked(false);
		postTargetRequest.setEntity(entity);
		
		// The session already exists because processRequest created it, so this reuses that
		// session's stored cookies.
		httpClient.setCookieStore(getHttpSessionCookieStore(request.getSession()));
		return postTargetRequest;
	}

	/**
	 * Forwards any non-action call: an empty path goes to the RWS base URL, anything else to
	 * scheme, host and port plus the normalized path. Every request parameter, including
	 * query-string ones, is re-encoded into the POST body.
	 */
	private HttpPost  prepareClientRequest(DefaultHttpClient httpClient, HttpServletRequest request, CSProxyInfo cSProxyEntry) throws ServletException {
		HttpPost postTargetRequest;
		// prepare request to the target
		final String reqPath = getPathInfo(request, cSProxyEntry);
		postTargetRequest = new HttpPost(reqPath.equals("") ? cSProxyEntry.getRwsPath() : cSProxyEntry.getForwardPath() + reqPath);
		if (proxyHost != null) {
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxyHost);
		}

		List <NameValuePair> formParams = new ArrayList <NameValuePair>();
		
		Map<String, String[]> map = request.getParameterMap();
		for (Map.Entry<String, String[]> entry : map.entrySet()) {
			for (String value : entry.getValue()) {
				formParams.add(new BasicNameValuePair(entry.getKey(), value));
			}
		}
		formParams.add(new BasicNameValuePair("IBIRS_rand", getRand()));
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams, StandardCharsets.UTF_8);
		entity.setChunked(false);
		postTargetRequest.setEntity(entity);

		// request headers
		for (Enumeration<String> headerNames = request.getHeaderNames(); headerNames.hasMoreElements();) {
			String headerName = headerNames.nextElement();
			// Browser cookies are dropped because the session cookie store supplies the cookies,
			// and Content-Length is dropped because the re-encoded body has its own length.
			if ("cookie".equalsIgnoreCase(headerName)) {
				continue;
			}
			if ("content-length".equalsIgnoreCase(headerName)) {
				continue;
			}
			
			String headerString = request.getHeader(headerName);
			// getHeader returns only the first value of a repeated header, and setHeader replaces
			// any earlier header with the same name.
			postTargetRequest.setHeader(new BasicHeader(headerName, headerString));
		}
		
		httpClient.setCookieStore(getHttpSessionCookieStore(request.getSession()));
		CookieStore cs = httpClient.getCookieStore();
		csLog.debug("cookies to send count = " + cs.getCookies().size());
		for (org.apache.http.cookie.Cookie cookie: cs.getCookies()) {
			csLog.debug("cookies sent to m/t (name)  = " + StringEscapeUtils.replaceCRLF(cookie.getName()));
			csLog.debug("cookies sent to m/t (value) = <hidden>");
			csLog.debug("cookies sent to m/t (path)  = " + StringEscapeUtils.replaceCRLF(cookie.getPath()));
		}

		return postTargetRequest;
	}
	
	/**
	 * Copies status, headers and body back to the caller. Any Set-Cookie header from the target is
	 * stored in the session cookie store instead of being sent on.
	 */
	private void prepareResponse(HttpPost postTargetRequest, HttpResponse responseFromTarget,
			HttpServletRequest request, HttpServletResponse response,  HttpSession httpSession, CSProxyInfo cSProxyEntry) throws IOException {
		// copy response headers: status
		StatusLine statusLine = responseFromTarget.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		response.setStatus(statusCode);
		// For 500 and above the status is already set, but no headers or body are copied before
		// the exception.
		if (statusLine.getStatusCode() >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
			throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
		}
		
		// copy response headers: headers
		for (Header header : responseFromTarget.getAllHeaders()) {
			String headerName = header.getName();
			if ("Set-Cookie".equalsIgnoreCase(headerName)) {
				String cookieHeader = header.getValue();
				if (cookieHeader != null) {
                    // HttpCookie.parse throws IllegalArgumentException on a malformed header, and
                    // that exception leaves this method uncaught.
                    List<HttpCookie> cookiesFromTarget = HttpCookie.parse(cookieHeader);
                    for (HttpCookie cookieFromTarget: cookiesFromTarget) {
                        String cookieName = cookieFromTarget.getName();
                    	org.apache.http.impl.cookie.BasicClientCookie cookie = new org.apache.http.impl.cookie.BasicClientCookie(cookieFromTarget.getName(), cookieFromTarget.getValue());
                    	// A cookie with no domain gets the configured target host, so the store
                    	// sends it back on later calls to that host.
                    	cookie.setDomain(cookieFromTarget.getDomain() != null ? cookieFromTarget.getDomain() : cSConfig.getWebFOCUS_Host());
                        if(cookieName.equals(sessionIDName)) {
                            csLog.debug(sessionIDName + " received");
                            javax.servlet.http.Cookie c = new javax.servlet.http.Cookie(cookieName, cookieFromTarget.getValue());
                            c.setPath(cSProxyEntry.getWfCooiePath() + '/');
                        }
                    	cookie.setPath(cookieFromTarget.getPath());
                    	setCookieIntoHttpSessionCookieStore(httpSession, cookie);
                    }
                }
			} else {
				// Transfer-Encoding is skipped because the body is fully buffered below and
				// written out again by the container.
				if (!"Transfer-Encoding".equalsIgnoreCase(headerName)) {
					response.addHeader(header.getName(), header.getValue());
				}
			}
		}
		// copy content body
		HttpEntity entity = responseFromTarget.getEntity();
		if (null == entity) {
			return;
		}
		
		// A 3xx or 4xx body is discarded and turned into an exception, after its headers were
		// added; with no entity, the method returns normally whatever the status.
		if (statusLine.getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES) { // Redirect, Not Found, etc.
			EntityUtils.consume(entity);
			throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
		}

		ServletOutputStream outStream = null;
		try {
			// The whole body is read into memory before being written out.
			byte[] content = EntityUtils.toByteArray(entity);
			ByteArrayInputStream inStream = new ByteArrayInputStream(content);
			outStream = response.getOutputStream();
			IOUtils.copy(inStream, outStream);
		} catch (IOException ex) {
			// On a read or write failure the target request is aborted, and the exception text
			// goes into the response only if the output stream was already obtained.
			postTargetRequest.abort();
			if (null != outStream) {
				outStream.print(ex.toString());
			}
		} catch (RuntimeException ex) {
			postTargetRequest.abort();
			if (null != outStream) {
				outStream.print(ex.toString());
			}
		}
	}
	
	
	private HttpServletResponse createCSResponse(HttpServletResponse response, String strResponse) {
		return createCSResponse(response, "text/plain", strResponse);
	}
	
	/**
	 * Write failures are logged and not thrown, so the caller always gets the response back.
	 */
	private HttpServletResponse createCSResponse(HttpServletResponse response, String mimeType, String strResponse) {
		ServletOutputStream out = null;
		try {
			response.setContentType(mimeType);
			out = response.getOutputStream();
			out.print(strResponse);
			out.flush();
		} catch (IOException e) {
			csLog.error(e.getMessage());
		}
		return response;
	}
	
	/**
	 * Normalizes path info. With a proxy path "/p", the input "/c_p_e/foo" becomes "/foo" and then
	 * "/p/foo"; "/c_p_e" alone and null both become "", and a path already starting with "/p" is
	 * kept as is.
	 */
	private String getPathInfo(HttpServletRequest request, CSProxyInfo cSProxyEntry) {
		String reqPath = request.getPathInfo();
		if (reqPath == null)  {
			reqPath = "";
		} else {
			if (reqPath.startsWith(clientPathExt)) {
				reqPath = reqPath.substring(clientPathExt.length());
			}
			if (!reqPath.equals("") && !reqPath.startsWith(cSProxyEntry.getWfProxyPath())) {
				reqPath = cSProxyEntry.getWfProxyPath() +  reqPath;
			}

		}

		return reqPath;
	}

	/**
	 * Creates the store lazily and also replaces any attribute under the key that is not a
	 * BasicCookieStore. BasicCookieStore.addCookie first removes an existing cookie with the same
	 * name, domain and path.
	 */
	private BasicCookieStore setCookieIntoHttpSessionCookieStore(HttpSession httpSession, org.apache.http.impl.cookie.BasicClientCookie cookie) {
		BasicCookieStore cookieStore;
		Object o = httpSession.getAttribute(sessionAttribute);
		if (o != null && o instanceof BasicCookieStore) {
			cookieStore = (BasicCookieStore)o;
		} else {
			cookieStore = new BasicCookieStore();
			httpSession.setAttribute(sessionAttribute, cookieStore);
		}
		if (cookie != null) {
			cookieStore.addCookie(cookie);
			httpSession.setAttribute(sessionAttribute, cookieStore);
		}
		return cookieStore;
	}
	
	/**
	 * Passing null only makes sure the store exists and returns it.
	 */
	private BasicCookieStore getHttpSessionCookieStore(HttpSession httpSession) {
		return setCookieIntoHttpSessionCookieStore(httpSession, null);
	}

	private static final SecureRandom  random = new SecureRandom();
    /**
     * Example: nextDouble 0.4271 gives "04271". Very small values print in exponent form, so
     * "1.0E-5" becomes "10E-5".
     */
    private String getRand() {
    	String rand = String.valueOf(random.nextDouble());
    	return rand.replace(".", "");
	}

	public String requestToString(HttpPost req) {
		StringBuilder sb = new StringBuilder();
		RequestLine rl = req.getRequestLine();
		sb.append(rl.getMethod())
		  .append(' ').append(rl.getUri()).append(' ')
		  .append(rl.getProtocolVersion().toString());
		return sb.toString();
	}
    
    // HttpServlet methods.
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET and POST both take the same path, and the target always receives a POST.
		processRequest(request, response);
	}
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}
    public String getServletInfo() {
        return "IBFS Proxy Servlet";
    }
}
