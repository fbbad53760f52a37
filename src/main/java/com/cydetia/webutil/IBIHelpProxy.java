/*
 * Forwards GET requests to a configured help server and copies the reply back to the browser, so
 * pages on that server can be reached through this web application's own address. Each request's
 * path and query are rebuilt into a help server URL. The browser's language cookie and cookies
 * saved earlier in the HTTP session are sent along, and any cookies the help server returns are
 * stored back in the session for the next request. The target host, scheme and context are read
 * from application values in init, reread when those values change, and the listener is
 * unregistered in destroy. POST requests are refused.
 */
package com.cydetia.webutil;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.common.ApplicationValueNotificationInterface;
import com.cydetia.common.ApplicationValues;
import com.cydetia.logging.LogNames;
import com.cydetia.util.StringEscapeUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Allows redirects to link locally to non-local
 */
public final class IBIHelpProxy extends HttpServlet implements
		ApplicationValueNotificationInterface {
	/**
	 * Auto generated
	 */
	private static final long serialVersionUID = -1650410431766398823L;
	
	/**
	 * Name of the cookie copied from the browser request to the help server; the browser's value
	 * wins over a copy saved in the session.
	 */
	private static final String IBIWF_LANGUAGE_COOKIE_NAME = "IBIWF_language";

	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(IBIHelpProxy.class);
	/**
	 * Separate logger that receives the configuration summary printed whenever the settings are
	 * loaded.
	 */
	private static final Logger stdout = LogNames.stdout.getLogger();

	/**
	 * Session attribute key for the cookies returned by the help server
	 */
	private static final String SESATTR = IBIHelpProxy.class.getSimpleName() + "-Set-cookie";

	/**
	 * Raw application values as last read; applicationValueStateChange compares fresh values
	 * against these to decide whether to reload.
	 */
	private String config_IBI_HELP_CONTEXT = null;
	private String config_IBI_HELP_PROXY_HOST = null;
	private String config_IBI_HELP_PROXY_CONTEXT = null;
	private String config_IBI_HELP_PROXY_SECURE = null;

	private String IBIHelpProxyHost = null;
	private String host;
	private String IBIHelpProxyContext;
	private String IBIHelpContext;
	private boolean isSecure = false;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// A 0 status is returned if execution failed before the status line was read; a transport
		// failure during execute yields 502, which falls inside the error range below.
		int httpStatus = httpProxyClient(request, response);

		// Statuses from 400 to 503 are sent as errors
		if (httpStatus >= 400 && httpStatus <= 503) {
			response.sendError(httpStatus);
		} else {
			response.setStatus(httpStatus);
		}
		// Commits the status, headers and any body that httpProxyClient wrote.
		response.flushBuffer();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// Only GET is proxied; any POST gets 405 with no call to the help server.
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/**
	 * Returns the help server's status code and writes its body to hResponse only for statuses
	 * from 200 to 399 that carry an entity; IOExceptions from execute or close turn into 502.
	 */
	private int httpProxyClient(HttpServletRequest hRequest,
			HttpServletResponse hResponse) throws ClientProtocolException,
			IOException {
		int statusCode = 0;
		if (logger.isTraceEnabled())
			logger.trace("[Request begin]");

		ServletOutputStream output = null;
		// getSession() creates a session when none exists, because the help server's cookies are
		// kept there between requests.
		HttpSession session = hRequest.getSession();

		String url = getUrlFromRequest(hRequest);

		HttpGet request = new HttpGet(url);

		// Only these two browser headers are forwarded; the help server sees no other client
		// header.
		request.addHeader("User-Agent", hRequest.getHeader("User-Agent"));
		request.addHeader("Accept-Language",
				hRequest.getHeader("Accept-Language"));

		// Building cookie store with active cookies.
		CookieStore cookieStore = new BasicCookieStore();
		// The browser's language cookie is added first, with path "/" and the configured host as
		// domain.
		String ckValue = getValueFromCookie(hRequest.getCookies(),
				IBIWF_LANGUAGE_COOKIE_NAME);
		if (ckValue != null) {
			addToCookieStore(cookieStore, IBIWF_LANGUAGE_COOKIE_NAME, ckValue,
					"/", host);
		}

		// Cookies saved from an earlier help server reply; the language cookie is skipped so the
		// browser's value above stays, and every other one is re-added with its domain reset to
		// the configured host.
		List<?> cookies = (List<?>) session.getAttribute(SESATTR);
		if (cookies != null) {
			for (Object cookie : cookies) {
				String cookieName = ((BasicClientCookie) cookie).getName();
				if (IBIWF_LANGUAGE_COOKIE_NAME.equals(cookieName)) {
					continue; // IBIWF_language is already set
				}
				addToCookieStore(cookieStore, cookieName,
						((BasicClientCookie) cookie).getValue(),
						((BasicClientCookie) cookie).getPath(), host);
			}
		}

		CloseableHttpClient httpclient = null;
		CloseableHttpResponse response = null;

		try {
			HttpClientBuilder clientBuilder = HttpClientBuilder.create();
			clientBuilder.setDefaultCookieStore(cookieStore);
			// Any failure building the SSL context is logged and ignored, so the client is then
			// built without the custom socket factory.
			try
			{
				/**
				 * THE HELP SERVER'S CERTIFICATE MUST BE SIGNED BY AN AUTHORITY THAT THE JVM TRUSTS
				 */
				if (request.getURI().getScheme().toLowerCase().startsWith("https")) {
					SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
					// A null key store and null strategy load the JVM's default trusted
					// certificates.
					sslContextBuilder.loadTrustMaterial((KeyStore) null, null);
					SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContextBuilder.build());
					clientBuilder.setSSLSocketFactory(sslsf);
				}			
			}
			catch(Throwable t) {
				logger.error("Error creating SSL connection", t);
			}
			httpclient = clientBuilder.build();

			HttpClientContext localContext = HttpClientContext.create();

			// The local context exposes the cookie store after execution, so cookies set by this
			// reply can be read back below.
			response = httpclient.execute(request, localContext);
			try {
				statusCode = response.getStatusLine().getStatusCode();
				if (logger.isTraceEnabled())
					logger.trace("HTTP Status="
							+ StringEscapeUtils.replaceCRLF(statusCode));
				// Statuses of 400 and above return at once with no body; doGet then sends them as
				// errors.
				if (statusCode >= 400) {
					if (logger.isInfoEnabled())
						logger.info(StringEscapeUtils.replaceCRLF(url + " "
								+ statusCode));
					response.close();
					return statusCode;
				}
				HttpEntity entity = response.getEntity();
				// The >= 200 check leaves out 1xx replies, which get no body.
				if (entity != null && statusCode >= 200) {
					ContentType contentType = ContentType
							.getOrDefault(entity);
					String mimeType = contentType.getMimeType();
					// The whole body is buffered in memory so its exact length can be set on the
					// servlet response.
					byte[] content = EntityUtils.toByteArray(entity);
					int contentLength = (content != null) ? content.length : 0;
					if (logger.isInfoEnabled())
						logger.info(StringEscapeUtils.replaceCRLF("URL:" + url
								+ " Status Code:" + statusCode
								+ " Content Length:" + contentLength));
					if (logger.isDebugEnabled()) {
						logger.debug("MimeType="
								+ StringEscapeUtils.replaceCRLF(mimeType));
						Charset charset = contentType.getCharset();
						if (charset != null) {
							logger.debug("Charset="
									+ StringEscapeUtils.replaceCRLF(charset));
						}
						Header[] headers = response.getAllHeaders();
						for (Header hdr : headers) {
							logger.debug(StringEscapeUtils
									.replaceCRLF("Response HEADER:["
											+ hdr.getName() + "] "
											+ hdr.getValue()));
						}
					}

					// Saving cookie for later use.
					if (response.containsHeader("Set-Cookie")) {
						// The store holds both the cookies sent and those just received, and the
						// whole list replaces the session attribute.
						List<Cookie> rCookies = localContext.getCookieStore()
								.getCookies();
						if (!rCookies.isEmpty()) {
							session.setAttribute(SESATTR, rCookies);
							if (logger.isDebugEnabled())
								for (Cookie rck : rCookies) {
									logger.debug(StringEscapeUtils
											.replaceCRLF("[Set-Cookie] "
													+ rck.getName() + "="
													+ rck.getValue() + "; Path="
													+ rck.getPath()));
								}
						}
					}
					// Discards anything already buffered before the headers and body are set.
					hResponse.resetBuffer();
					hResponse.setContentType(mimeType);
					hResponse.setContentLength(contentLength);
					hResponse.setBufferSize(contentLength);
					hResponse.setHeader("Cache-Control",
							"no-store, no-cache, must-revalidate");
					hResponse.setHeader("Pragma", "no-cache");
					// Expires 0 is the epoch date, so the page is already stale when it arrives.
					hResponse.setDateHeader("Expires", 0L);
					if (logger.isTraceEnabled() && mimeType.contains("text"))
						logger.trace("Response:"
								+ StringEscapeUtils.replaceCRLF(new String(
										content, StandardCharsets.UTF_8)));
					if (contentLength > 0) {
						output = hResponse.getOutputStream();
						// Writes every byte except the last, and the next line writes the last
						// one, so together they send the whole array.
						output.write(content, 0, contentLength - 1);
						output.write(content, contentLength - 1, 1);
					}
				}
			} catch (IOException e) {
				logger.error("transport error: "
						+ StringEscapeUtils.replaceCRLF(e.getMessage()));
			} catch (RuntimeException ex) {
				logger.error(StringEscapeUtils.replaceCRLF(ex.getMessage()));
				// A runtime failure aborts the upstream request so its connection is not reused.
				if (request != null) {
					request.abort();
				}
			} finally {
				if (logger.isTraceEnabled())
					logger.trace("release resources");
				// Releases the reply, connection and client; the client is closed again in the
				// outer finally.
				if (response != null)
					response.close();
				if (request != null)
					request.releaseConnection();
				if (httpclient != null)
					httpclient.close();
				if (output != null) {
					try {
						output.flush();
						output.close();
					} catch (IOException ioe) {
					}
				}
			}
		} catch (IOException ioe) {
			// Transport errors from execute or from closing resources are reported to the browser
			// as 502 Bad Gateway.
			logger.error("transport error: "
					+ StringEscapeUtils.replaceCRLF(ioe.getMessage()));
			statusCode = HttpServletResponse.SC_BAD_GATEWAY;
		} finally {
			if (httpclient != null)
				httpclient.close();
		}
		return statusCode;
	}

	/**
	 * Builds a URL string from request. Re-maps the contextPath to
	 * context_root.
	 * 
	 * @param hRequest
	 *            : HTTP request
	 * @return A string corresponding to a URL
	 */
	private String getUrlFromRequest(HttpServletRequest hRequest) {
		// The path after the first occurrence of ctxRoot becomes the file part, e.g. URI
		// "/help/doc/index.htm" with root "/help" gives "/doc/index.htm".
		String ctxRoot = (IBIHelpProxyContext == null) ? hRequest
				.getContextPath() : IBIHelpContext;
		String reqURI = hRequest.getRequestURI(); // Includes context path
		int ctxLength = reqURI.indexOf(ctxRoot) + ctxRoot.length();
		String appFileName = reqURI.substring(ctxLength);
		String sParam = hRequest.getQueryString();

		// Initial capacity hint for the URL buffer
		int bufferlen = IBIHelpProxyHost != null ? IBIHelpProxyHost.length()
				: 0 + appFileName.length() + sParam != null ? sParam.length()
				: 0 + IBIHelpProxyContext != null ? IBIHelpProxyContext.length() : 1;
		if (logger.isTraceEnabled())
			logger.trace(StringEscapeUtils.replaceCRLF("ctxRoot=" + ctxRoot
					+ " reqURI=" + reqURI + " appFileName=" + appFileName));
		// The capacity is only a hint; StringBuilder grows as needed.
		StringBuilder fullPath = new StringBuilder(bufferlen);
		fullPath.append(IBIHelpProxyHost);
		if (IBIHelpProxyContext != null)
			fullPath.append(IBIHelpProxyContext);
		fullPath.append(appFileName.trim());
		if (sParam != null) {
			String sParmTrim = sParam.trim();
			if (sParmTrim.length() > 0) {
				fullPath.append('?');
				fullPath.append(sParmTrim);
			}
		}
		String urlRequest = fullPath.toString();
		if (logger.isTraceEnabled())
			logger.trace(StringEscapeUtils.replaceCRLF("Proxy URL="
					+ urlRequest));
		return urlRequest;
	}

	/**
	 * This method obtains a cookie value from an array of Cookies.
	 * 
	 * @param cookies
	 *            Array of cookies to search
	 * @param cookieName
	 *            Cookie name.
	 * @return Cookie value or null if no value is found.
	 */
	private final String getValueFromCookie(javax.servlet.http.Cookie[] cookies, String cookieName) {
		// Returns null for a null or empty array; on duplicate names the first match wins.
		if (cookies != null && cookies.length > 0) {
			for (javax.servlet.http.Cookie inc : cookies) {
				if (cookieName.equals(inc.getName())) {
					return inc.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Adds a cookie to the active cookie storage.
	 * 
	 * @param cookieStore
	 *            Cookie storage to add the cookie to.
	 * @param cookieName
	 *            Cookie name.
	 * @param cookieValue
	 *            Cookie value.
	 * @param cookiePath
	 *            Cookie path.
	 * @param cookieDomain
	 *            Cookie domain.
	 */
	private final void addToCookieStore(CookieStore cookieStore,
			String cookieName, String cookieValue, String cookiePath,
			String cookieDomain) {
		// Builds a cookie with the given domain and path; BasicCookieStore replaces an existing
		// cookie with the same name, domain and path.
		BasicClientCookie cookie = new BasicClientCookie(cookieName,
				cookieValue);
		cookie.setDomain(cookieDomain);
		cookie.setPath(cookiePath);
		if (logger.isDebugEnabled())
			logger.debug(StringEscapeUtils.replaceCRLF("Request COOKIE: ["
					+ cookieName + "] " + cookieValue + " [" + cookiePath
					+ "]"));
		cookieStore.addCookie(cookie);
	}

	/** Set up config parameters from the application values */
	private void setConfigParameters() {
		// Save cached versions of environment values
		config_IBI_HELP_CONTEXT = ApplicationValueNames.IBI_HELP_CONTEXT.getIBIInitParameter();
		// Kept unchanged so later change checks compare like with like.
		config_IBI_HELP_PROXY_HOST = ApplicationValueNames.IBI_HELP_PROXY_HOST.getIBIInitParameter();
		config_IBI_HELP_PROXY_CONTEXT = ApplicationValueNames.IBI_HELP_PROXY_CONTEXT.getIBIInitParameter();
		config_IBI_HELP_PROXY_SECURE = ApplicationValueNames.IBI_HELP_PROXY_SECURE.getIBIInitParameter();

		// Temporarily force INFO level while reporting the configuration
		Level sLogLevel = logger.getLevel();
		// The level is forced to INFO while the settings are reported and restored to the saved
		// level at the end of this method.
		logger.setLevel(Level.INFO);
		stdout.info("Initializing WebFOCUS Help Proxy: ");
		IBIHelpContext = config_IBI_HELP_CONTEXT;

		IBIHelpProxyHost = config_IBI_HELP_PROXY_HOST;
		IBIHelpProxyContext = config_IBI_HELP_PROXY_CONTEXT;
		// Only "true", in any case, enables https; null or any other text means http.
		isSecure = Boolean.parseBoolean(config_IBI_HELP_PROXY_SECURE);

		String sScheme = (isSecure) ? "https://" : "http://";

		if (StringUtils.isBlank(IBIHelpProxyHost)) {
			// A blank host falls back to localhost on the scheme's usual servlet port.
			IBIHelpProxyHost = (isSecure) ? "localhost:443"
					: "localhost:8080";
			stdout.info("    Proxy host not found, using default");
		}

		// The scheme is always prepended, so the configured host value should hold only host and
		// optional port.
		IBIHelpProxyHost = sScheme.concat(IBIHelpProxyHost);
		// Save the domain for use in cookies
		int start = IBIHelpProxyHost.lastIndexOf('/') + 1;
		int end = IBIHelpProxyHost.indexOf(':', start);
		if (end != -1)
			host = IBIHelpProxyHost.substring(start, end);
		else
			host = IBIHelpProxyHost.substring(start);
		stdout.info("    IBI Proxy Help Host: "
				+ StringEscapeUtils.replaceCRLF(IBIHelpProxyHost));
		// A blank context becomes null, so getUrlFromRequest uses the container's context path as
		// ctxRoot and adds no context prefix.
		if (StringUtils.isBlank(IBIHelpProxyContext)) {
			IBIHelpProxyContext = null;
		} else {
			stdout.info("    IBI Proxy Help Context: "
					+ StringEscapeUtils.replaceCRLF(IBIHelpProxyContext));
		}
		logger.setLevel(sLogLevel);
	}

	@Override
	/** Implement specific init method */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		// Settings are loaded before registering, so a change notification always finds fields
		// already set.
		setConfigParameters();

		// Register ourself so we can receive updates when an application property
		// has changed due to an environment change
		ApplicationValues.environmentStateChange(this);
	}

	@Override
	/**
	 * Called when the application values change; reloads the configuration
	 * if any of the help proxy values differ from the cached ones.
	 **/
	public void applicationValueStateChange() {
		// Rereads all four values; a reload happens only if at least one differs.
		String new_IBI_HELP_CONTEXT = ApplicationValueNames.IBI_HELP_CONTEXT.getIBIInitParameter();
		String new_IBI_HELP_PROXY_HOST = ApplicationValueNames.IBI_HELP_PROXY_HOST.getIBIInitParameter();
		String new_IBI_HELP_PROXY_CONTEXT = ApplicationValueNames.IBI_HELP_PROXY_CONTEXT.getIBIInitParameter();
		String new_IBI_HELP_PROXY_SECURE = ApplicationValueNames.IBI_HELP_PROXY_SECURE.getIBIInitParameter();

		if (newIsNotOld(new_IBI_HELP_CONTEXT, config_IBI_HELP_CONTEXT) ||
			newIsNotOld(new_IBI_HELP_PROXY_HOST, config_IBI_HELP_PROXY_HOST) ||
			newIsNotOld(new_IBI_HELP_PROXY_CONTEXT, config_IBI_HELP_PROXY_CONTEXT) ||
			newIsNotOld(new_IBI_HELP_PROXY_SECURE, config_IBI_HELP_PROXY_SECURE)) {
			setConfigParameters();
		}
	}
	
	/** Given 2 strings, will return if the new is not the same as old value */
	private boolean newIsNotOld(String newValue, String oldValue) {
		// Two nulls count as equal, and a non-null old value against a null new one counts as a
		// change.
		return (((oldValue == null) && (newValue != null)) || ((oldValue != null) && (!oldValue.equals(newValue)))); 
	}
	
	
	/**
	 * Unregisters the listener so this servlet stops receiving application value notifications
	 * after shutdown.
	 */
	@Override
	public void destroy()
	{
		// Now unregister
		ApplicationValues.environmentStateChangeUnregister(this);

	}

}
