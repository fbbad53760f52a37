/*
 * Forwards GET, raw POST and form POST requests from callers to registered GIS URLs, adding an
 * OAuth access token fetched with the client-credentials grant when the caller did not supply one.
 * The constructor loads configuration into static fields that every request reads: URL patterns,
 * OAuth profiles, the token endpoint, an optional forward proxy and the names of response headers
 * to copy back. Each request is matched against the patterns, its profile's cached token is reused
 * or refetched under a lock on the profile map, and the upstream status, body and (for GET)
 * selected headers are copied into a response object. An application-value change stops the
 * instance, clears the static state and builds a fresh instance from reloaded configuration.
 * Callers obtain the instance through getWFESRIGisService; after a stop the static fields are null
 * until the next successful start.
 */
package com.cydetia.webutil.esri;

import com.cydetia.common.ApplicationValueNotificationInterface;
import com.cydetia.common.ApplicationValues;
import com.cydetia.json.JSONObject;
import com.cydetia.util.StringEscapeUtils;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * WebFOCUS ESRI GIS Proxy Service
 */
public class WFESRIGisService implements ApplicationValueNotificationInterface {
  /**
   * Single shared instance; stays null until a start succeeds and is reset to null by a failed
   * start or by stopWFESRIGisService.
   */
  private static volatile WFESRIGisService gisService;
  private static final Logger logger = Logger.getLogger(WFESRIGisService.class);

  /**
   * Static configuration shared by all requests, filled by loadEsriArcGISConfig and cleared by
   * stopWFESRIGisService. The pattern list is scanned in order and the first match wins; the
   * profile map is keyed by a pattern's profile id and also serves as the lock for token refresh.
   */
  private static List<WFESRIUrlPattern> lUrlPatterns;
  private static Map<String, WFESRIOauthProfile> lOauthProfiles;
  private static WFESRIOAuthConfig oAuthConfig;
  private static WFESRIForwardProxyConfig forwardProxyConfig = null;
  /**
   * One client for all outgoing calls, including token requests; built in the constructor
   * (directly or through setExternalForwardProxy) and closed on stop.
   */
  private static volatile CloseableHttpClient httpClient = null;
  /**
   * Names of upstream response headers that processGet copies back to the caller.
   */
  private static String[] MarshalledHeaders;

  /**
   * Query parameter name used both to detect a caller's token and to append a server token.
   */
  private static final String TOKEN_STRING = "token";

  /* Private constructor */
  private WFESRIGisService() {
    if(logger.isDebugEnabled()) { logger.debug("Initializing WF ESRI GIS Service ..."); }
    // Configuration must be loaded first because oAuthConfig and forwardProxyConfig decide below
    // whether a client is built and whether the instance registers for change notifications.
    loadEsriArcGISConfig();
    // A null oAuthConfig means loading failed; no client is built and no listener registered, and
    // getWFESRIGisService then discards this instance.
    if (oAuthConfig != null) {
      if (forwardProxyConfig == null) {
        httpClient = HttpClientBuilder.create().build();
      } else {
        setExternalForwardProxy();
      }
      // WF ESRI GIS Service needs to be restarted on Application Values change
      ApplicationValues.environmentStateChange(this);
    }
  }

  /**
   * Access single instance of the WF ESRI GIS Service
   * @return WFESRIGisService
   */
  public static synchronized WFESRIGisService  getWFESRIGisService() {
    // Synchronized creation keeps concurrent first calls from building two instances and two
    // clients.
    if (gisService == null) {
      gisService = new WFESRIGisService();
      // The constructor cannot signal failure, so the missing OAuth configuration is checked here;
      // null is returned and the next call attempts a full reload.
      if (oAuthConfig == null) {
        logger.error("Fail to start WF ESRI GIS Service. Service is not running.");
        gisService = null;
      }
    }
    return gisService;
  }

  /**
   * Returns status of the WF ESRI GIS Service
   * @return true or false
   */
  public static boolean isRunning() {
    // True only between a successful start and the next stop or failed restart.
    return gisService != null;
  }

    /**
     * Process WebFOCUS ESRI Proxy GET request
     * @param get GET request parameters
     * @return WFESRIGisServiceResponse of the request
     * @throws Exception 
     */
  public WFESRIGisServiceResponse processGet(WFESRIGisServiceGet get) throws Exception {
    String sUrl = get.getUrl();
    WFESRIGisServiceResponse gisServiceResponse = new WFESRIGisServiceResponse();

    int httpStatus = HttpURLConnection.HTTP_OK;

    // validateUrl returns the first matching pattern or null; an unregistered URL raises a
    // RuntimeException carrying "403" before any upstream call, so callers must map that exception
    // themselves.
    WFESRIUrlPattern urlPattern = validateUrl(sUrl);
    if (urlPattern == null) {
      httpStatus = HttpURLConnection.HTTP_FORBIDDEN;
      throw new RuntimeException("403");
    }

    // Check if the incoming request has Token
    // Get access Token from WebFOCUS ESRI token service
    if (!hasClientToken(sUrl)) {
      // Only URLs without a token parameter are enriched; the matched pattern's profile id selects
      // the OAuth credentials.
      WFESRIOauthProfile oauthProfile = lOauthProfiles.get(urlPattern.getPatternProfileId());
      if (oauthProfile != null) {
        WFESRIOAuthToken accessToken = oauthProfile.getPatternUrlToken();
        // The lock on the shared profile map serializes token fetches across all profiles and all
        // three request methods.
        synchronized (lOauthProfiles) {
          if (accessToken == null) {
            accessToken = getAccessToken(oauthProfile);
          } else if (oauthProfile.getTokenRefresh() && 
                     (accessToken.getIsExpired() || 
                      (accessToken.getExpiresIn() <= oauthProfile.getTokenRefreshThreshold()))) {
            accessToken = getAccessToken(oauthProfile);
          }
          // getAccessToken returns null on failure, and that null is stored, so the next request
          // tries the fetch again while this one proceeds with an unchanged URL.
          oauthProfile.setPatternUrlToken(accessToken);
        }
        sUrl = enrichUrlWithServerToken(accessToken, sUrl);
      } else {
        // Without a profile for the pattern, a token placed after a comma in the caller's URL is
        // moved into a token query parameter.
        sUrl = enrichUrlWithClientToken(sUrl);
      }
    }

    HttpGet httpGet = new HttpGet(sUrl);

    HttpEntity entity = null;

    try {
      if (forwardProxyConfig != null) {
        if(logger.isDebugEnabled()) { 
          if (forwardProxyConfig.getForwardProxySecure()) {
            logger.debug("External secure Forward Proxy is enabled."); 
          } else {
            logger.debug("External public Forward Proxy is enabled."); 
          }
        }
      }
      // A new context per call keeps per-exchange attributes from being carried over between
      // requests on the shared client.
      HttpResponse httpResponse = httpClient.execute(httpGet, new BasicHttpContext());
      httpStatus = httpResponse.getStatusLine().getStatusCode();
      if(logger.isDebugEnabled()) { logger.debug("Response Code : " + StringEscapeUtils.replaceCRLF(Integer.valueOf(httpStatus))); }

      // return content only if response code is outside the 400-503 error range
      if ((httpStatus < HttpURLConnection.HTTP_BAD_REQUEST) || (httpStatus > HttpURLConnection.HTTP_UNAVAILABLE)) {
        entity = httpResponse.getEntity();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The entire upstream body is buffered in memory before being handed to the response
        // object.
        entity.writeTo(baos);
        byte[] arr = baos.toByteArray();
        gisServiceResponse.setContent(arr);

        Map<String, String[]> headers = new HashMap<String, String[]>();
        String[] sValues = null;
        Header[] hValues = null;
        int iValuesLength = 0;
        // Only the configured header names are copied; every value of a repeated header is kept in
        // order, and headers absent from the response are left out of the map.
        for (String headerName : MarshalledHeaders) {
          hValues = httpResponse.getHeaders(headerName);
          if ((hValues != null) && (hValues.length > 0)) {
            iValuesLength = hValues.length;
            sValues = new String[iValuesLength];
            for (int i = 0; i < iValuesLength; i++) {
              sValues[i] = hValues[i].getValue();
            }
            headers.put(headerName, sValues);
          }
        }
        gisServiceResponse.setHeaders(headers);
      }    
    } catch (Throwable t) {
      logger.error("Error processing WebFOCUS ESRI Proxy processGet()", t);
      // Any failure during the upstream exchange, including I/O errors, is reported to the caller
      // as 502 rather than thrown.
      httpStatus = HttpURLConnection.HTTP_BAD_GATEWAY;
    } finally {
      // The status is recorded on every path, and releasing the request frees the pooled
      // connection even when the exchange failed.
      gisServiceResponse.setResponseStatus(httpStatus);
      if (httpGet != null) {
        httpGet.releaseConnection();
      }
    }
    return gisServiceResponse;
  }

    /**
     * Process WebFOCUS ESRI Proxy POST request. Post data data streaming - same as GET, used for API iteraction.
     * @param post streaming POST request parameters
     * @return WFESRIGisServiceResponse of the request
     */
  public WFESRIGisServiceResponse processStreamingPost(WFESRIGisServiceStreamingPost post) {
    String sUrl = post.getUrl();

    WFESRIGisServiceResponse gisServiceResponse = new WFESRIGisServiceResponse();

    int httpStatus = HttpURLConnection.HTTP_OK;

    // Validation and token handling match processGet, except that a pattern without a profile
    // leaves the URL unchanged rather than extracting a token after a comma.
    WFESRIUrlPattern urlPattern = validateUrl(sUrl);
    if (urlPattern == null) {
      httpStatus = HttpURLConnection.HTTP_FORBIDDEN;
      throw new RuntimeException("403");
    }

    // Check if the incoming request has Token
    // Get access Token from WebFOCUS ESRI token service
    if (!hasClientToken(sUrl)) {
      WFESRIOauthProfile oauthProfile = lOauthProfiles.get(urlPattern.getPatternProfileId());
      if (oauthProfile != null) {
        WFESRIOAuthToken accessToken = oauthProfile.getPatternUrlToken();
        synchronized (lOauthProfiles) {
          if (accessToken == null) {
            accessToken = getAccessToken(oauthProfile);
          } else if (oauthProfile.getTokenRefresh() && 
                     (accessToken.getIsExpired() || 
                      (accessToken.getExpiresIn() <= oauthProfile.getTokenRefreshThreshold()))) {
            accessToken = getAccessToken(oauthProfile);
          }
          oauthProfile.setPatternUrlToken(accessToken);
        }
        sUrl = enrichUrlWithServerToken(accessToken, sUrl);
      }
    }

    HttpPost httpPost = new HttpPost(sUrl);

    HttpEntity entity = null;

    try {
      byte[] bytes = post.getBytes();
      if(logger.isDebugEnabled()) { 
        logger.debug("Request Content length:" + StringEscapeUtils.replaceCRLF(Integer.valueOf(post.getContentLength()))); 
        logger.debug("Request Content type:" + StringEscapeUtils.replaceCRLF(post.getContentType())); 
        // The debug copy decodes the body as ISO-8859-1, which maps every byte to a character, so
        // arbitrary binary bodies can be logged without decoding errors.
        logger.debug("Request body raw: " + StringEscapeUtils.replaceCRLF(new String(bytes, "8859_1")));
      }
      // The caller's bytes are forwarded unchanged; no content type is set on the entity here.
      httpPost.setEntity(new ByteArrayEntity(bytes));

      if (forwardProxyConfig != null) {
        if(logger.isDebugEnabled()) { 
          if (forwardProxyConfig.getForwardProxySecure()) {
            logger.debug("External secure Forward Proxy is enabled."); 
          } else {
            logger.debug("External public Forward Proxy is enabled."); 
          }
        }
      }

      HttpResponse httpResponse = httpClient.execute(httpPost, new BasicHttpContext());
      httpStatus = httpResponse.getStatusLine().getStatusCode();
      if(logger.isDebugEnabled()) { logger.debug("Response Code : " + StringEscapeUtils.replaceCRLF(Integer.valueOf(httpStatus))); }

				// return content only if response code is outside the 400-503 error range
      if ((httpStatus < HttpURLConnection.HTTP_BAD_REQUEST) || (httpStatus > HttpURLConnection.HTTP_UNAVAILABLE)) {
          entity = httpResponse.getEntity();

          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          entity.writeTo(baos);
          byte[] arr = baos.toByteArray();
          if(logger.isDebugEnabled()) { logger.debug("Response raw: " + StringEscapeUtils.replaceCRLF(new String(arr, "8859_1"))); }
          gisServiceResponse.setContent(arr);
      }
    } catch (Throwable t) {
      logger.error("Error processing WebFOCUS ESRI Proxy processStreamingPost()", t);
      httpStatus = HttpURLConnection.HTTP_BAD_GATEWAY;
    } finally {
      gisServiceResponse.setResponseStatus(httpStatus);
      if (httpPost != null) {
        httpPost.releaseConnection();
      }
    }
    return gisServiceResponse;
  }

    /**
     * Process WebFOCUS ESRI Proxy POST request
     * @param post POST request parameters
     * @return WFESRIGisServiceResponse of the request
     */
	public WFESRIGisServiceResponse processPost(WFESRIGisServicePost post) {
		String sUrl = post.getUrl();
		// Form parameters as a name-to-values map; a name with several values becomes several
		// fields.
		Map<String, String[]> postData = post.getPostData();
		WFESRIGisServiceResponse gisServiceResponse = new WFESRIGisServiceResponse();

		int httpStatus = HttpURLConnection.HTTP_OK;

		// Validation and token handling follow processStreamingPost: a pattern without a profile
		// leaves the URL unchanged.
		WFESRIUrlPattern urlPattern = validateUrl(sUrl);
		if (urlPattern == null) {
			httpStatus = HttpURLConnection.HTTP_FORBIDDEN;
			throw new RuntimeException("403");
		}

		// Check if the incoming request has Token
		// Get access Token from WebFOCUS ESRI token service
		if (!hasClientToken(sUrl)) {
			WFESRIOauthProfile oauthProfile = lOauthProfiles.get(urlPattern.getPatternProfileId());
			if (oauthProfile != null) {
				WFESRIOAuthToken accessToken = oauthProfile.getPatternUrlToken();
				synchronized (lOauthProfiles) {
					if (accessToken == null) {
						accessToken = getAccessToken(oauthProfile);
					} else if (oauthProfile.getTokenRefresh() &&
							(accessToken.getIsExpired() || (accessToken.getExpiresIn() <= oauthProfile.getTokenRefreshThreshold()))) {
						accessToken = getAccessToken(oauthProfile);
					}
					oauthProfile.setPatternUrlToken(accessToken);
				}
				sUrl = enrichUrlWithServerToken(accessToken, sUrl);
			}
		}

		HttpPost httpPost = new HttpPost(sUrl);

		HttpEntity entity = null;

    try {
 			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			String paramName = null;
			String[] paramValues = null;
      // Flattens the map into repeated pairs; for example, a name "outFields" with values "a" and
      // "b" becomes outFields=a&outFields=b in the form body, following the map's iteration order.
      for (Map.Entry<String, String[]> entry : postData.entrySet()) {
        paramName = entry.getKey();
        paramValues = entry.getValue();
        for (String sPV : paramValues) {
          nvps.add(new BasicNameValuePair(paramName, sPV));
        }
      }
      // The form is URL-encoded with the caller's encoding, so non-ASCII values are
      // percent-encoded in that charset.
      httpPost.setEntity(new UrlEncodedFormEntity(nvps, post.getEncoding()));

			if (forwardProxyConfig != null) {
				if (logger.isDebugEnabled()) {
					if (forwardProxyConfig.getForwardProxySecure()) {
						logger.debug("External secure Forward Proxy is enabled.");
					} else {
						logger.debug("External public Forward Proxy is enabled.");
					}
				}
			}

			HttpResponse httpResponse = httpClient.execute(httpPost, new BasicHttpContext());
			httpStatus = httpResponse.getStatusLine().getStatusCode();
			if (logger.isDebugEnabled()) {
				logger.debug("Response Code : " + StringEscapeUtils.replaceCRLF(Integer.valueOf(httpStatus)));
			}

			// return content only if response code is outside the 400-503 error range
      if ((httpStatus < HttpURLConnection.HTTP_BAD_REQUEST) || (httpStatus > HttpURLConnection.HTTP_UNAVAILABLE)) {
          entity = httpResponse.getEntity();

          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          entity.writeTo(baos);
          byte[] arr = baos.toByteArray();
          gisServiceResponse.setContent(arr);
      }
    } catch (Throwable t) {
      logger.error("Error processing WebFOCUS ESRI Proxy processPost()", t);
      httpStatus = HttpURLConnection.HTTP_BAD_GATEWAY;
    } finally {
      gisServiceResponse.setResponseStatus(httpStatus);
      if (httpPost != null) {
        httpPost.releaseConnection();
      }
    }
    return gisServiceResponse;
  }

  /**
   * List configured WebFOCUS ESRI Proxy Urls 
   * @return String list of WebFOCUS ESRI Proxy Urls
   */
  public List<String> getURLs() {
    // Returns a new list in pattern order; it is empty before loading or after a stop because the
    // pattern list is then null.
    List<String> lURLs = new ArrayList<String>();

    if ((lUrlPatterns != null) && (!lUrlPatterns.isEmpty())) {
      for (WFESRIUrlPattern urlPattern : lUrlPatterns) {
        lURLs.add(urlPattern.getPatternUrl());
      }
      if (logger.isDebugEnabled()) { logger.debug(Integer.toString(lURLs.size()) + " URLs registered with WebFOCUS ESRI Proxy."); }
    } else {
     if (logger.isDebugEnabled()) { logger.debug("No URLs registered with WebFOCUS ESRI Proxy."); }
    }

    return lURLs;
  }

  /**
   * List configured public (non-secure) WebFOCUS ESRI Proxy Urls 
   * @return String list of public WebFOCUS ESRI Proxy Urls
   */
  public List<String> getPublicURLs() {
    // Keeps only patterns whose secure flag is false; together with getRestrictedURLs this splits
    // getURLs into two disjoint lists.
    List<String> lURLs = new ArrayList<String>();

    if ((lUrlPatterns != null) && (!lUrlPatterns.isEmpty())) {
      for (WFESRIUrlPattern urlPattern : lUrlPatterns) {
        if (!urlPattern.getIsSecure()) { 
          lURLs.add(urlPattern.getPatternUrl());
        }
      }
      if (logger.isDebugEnabled()) { logger.debug(Integer.toString(lURLs.size()) + " public URLs registered with WebFOCUS ESRI Proxy."); }
    } else {
     if (logger.isDebugEnabled()) { logger.debug("No public URLs registered with WebFOCUS ESRI Proxy."); }
    }

    return lURLs;
  }

  /**
   * List configured restricted (secure) WebFOCUS ESRI Proxy Urls 
   * @return String list of restricted WebFOCUS ESRI Proxy Urls
   */
  public List<String> getRestrictedURLs() {
    // Keeps only patterns whose secure flag is true.
    List<String> lURLs = new ArrayList<String>();

    if ((lUrlPatterns != null) && (!lUrlPatterns.isEmpty())) {
      for (WFESRIUrlPattern urlPattern : lUrlPatterns) {
        if (urlPattern.getIsSecure()) { 
          lURLs.add(urlPattern.getPatternUrl());
        }
      }
      if (logger.isDebugEnabled()) { logger.debug(Integer.toString(lURLs.size()) + " restricted URLs registered with WebFOCUS ESRI Proxy."); }
    } else {
     if (logger.isDebugEnabled()) { logger.debug("No restricted URLs registered with WebFOCUS ESRI Proxy."); }
    }

    return lURLs;
  }

  /**
   * Check if specified URL is registered with the WebFOCUS ESRI Proxy service 
   * @param sUrl URL String
   * @return true or false
   */
  public boolean isValidateUrl(String sUrl) {
    // Applies the same matching rules as the request methods, so a false result is also logged as
    // a rejection.
    return validateUrl(sUrl) != null;
  }

  /**
   * Initialize WebFOCUS ESRI Proxy with authenticated External Forward Proxy
   */
  private void setExternalForwardProxy() {
    if(logger.isDebugEnabled()) { logger.debug("Setting external Forward Proxy ..."); }

    // The proxy route is set whether or not the proxy is secure; credentials are configured only
    // for a secure proxy.
    HttpHost myProxy = new HttpHost(forwardProxyConfig.getForwardProxyHost(), forwardProxyConfig.getForwardProxyPort());
    HttpClientBuilder clientBuilder = HttpClientBuilder.create();
    clientBuilder.setProxy(myProxy);
    if (forwardProxyConfig.getForwardProxySecure()) {
      if(logger.isDebugEnabled()) { logger.debug("Initializing external Forward Proxy authemtication Scheme ..."); }
      try {
        BasicCredentialsProvider provider = new BasicCredentialsProvider();
        Credentials cCredentials = null;
        AuthScope aScope = null;

        // An empty origin host or a port of -1 widens the credential scope to any host or port;
        // the realm is always unrestricted.
        String sOriginHost = forwardProxyConfig.getForwardProxyOriginHost().isEmpty() ? AuthScope.ANY_HOST : forwardProxyConfig.getForwardProxyOriginHost();
        int iOriginPort = forwardProxyConfig.getForwardProxyOriginPort() == -1 ? AuthScope.ANY_PORT : forwardProxyConfig.getForwardProxyOriginPort();
        String sRealm = AuthScope.ANY_REALM;

        // Scheme codes select the credential type and the single scheme factory registered for
        // this client.
        int iScheme = forwardProxyConfig.getForwardProxyAuthScheme();

        RegistryBuilder<AuthSchemeProvider> authSchemeRegistryBuilder = RegistryBuilder.create();

        // 1 - Basic, 2 - Digest, 3 - NTLM
        switch (iScheme) {
          case 1:
            cCredentials = new UsernamePasswordCredentials(forwardProxyConfig.getForwardProxyUser(), forwardProxyConfig.getForwardProxyPass());
            aScope = new AuthScope(sOriginHost, iOriginPort, sRealm, "Basic");
            // A configured credentials encoding is passed to the Basic factory; an unknown charset
            // name throws, which the catch below only logs.
            if (!forwardProxyConfig.getForwardProxyCredentialsEncoding().isEmpty()) {
              Charset cCredentialsEncoding = Charset.forName(forwardProxyConfig.getForwardProxyCredentialsEncoding());
              authSchemeRegistryBuilder.register("Basic", new BasicSchemeFactory(cCredentialsEncoding));
            } else {
              authSchemeRegistryBuilder.register("Basic", new BasicSchemeFactory());
            }
            break;
          case 2:
            cCredentials = new UsernamePasswordCredentials(forwardProxyConfig.getForwardProxyUser(), forwardProxyConfig.getForwardProxyPass());
            aScope = new AuthScope(sOriginHost, iOriginPort, sRealm, "Digest");
            if (!forwardProxyConfig.getForwardProxyCredentialsEncoding().isEmpty()) {
              Charset cCredentialsEncoding = Charset.forName(forwardProxyConfig.getForwardProxyCredentialsEncoding());
              authSchemeRegistryBuilder.register("Digest", new DigestSchemeFactory(cCredentialsEncoding));
            } else {
              authSchemeRegistryBuilder.register("Digest", new DigestSchemeFactory());
            }
            break;
          case 3:
            // NTLM credentials also carry the workstation and domain, and no credentials encoding
            // applies.
            cCredentials = new NTCredentials(forwardProxyConfig.getForwardProxyUser(), forwardProxyConfig.getForwardProxyPass(), 
                                             forwardProxyConfig.getForwardProxyWorkstation(), forwardProxyConfig.getForwardProxyDomain());
            aScope = new AuthScope(sOriginHost, iOriginPort, sRealm, "NTLM");
            authSchemeRegistryBuilder.register("NTLM", new NTLMSchemeFactory());
            break;
          default:
            // Any other scheme value supplies username/password credentials for every scope but
            // registers no scheme factory.
            cCredentials = new UsernamePasswordCredentials(forwardProxyConfig.getForwardProxyUser(), forwardProxyConfig.getForwardProxyPass());
            aScope = AuthScope.ANY;
        }
        clientBuilder.setDefaultAuthSchemeRegistry(authSchemeRegistryBuilder.build());
        provider.setCredentials(aScope, cCredentials);
        // ProxyAuthenticationStrategy has the client answer the proxy's authentication challenges
        // with the provider's credentials.
        clientBuilder.setDefaultCredentialsProvider(provider).setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
        if(logger.isDebugEnabled()) {
          logger.debug("----------------------------------------------------------------");
          logger.debug("External Forward Proxy authemtication Scheme configured and initialized."); 
          logger.debug("AuthScope Host="+ StringEscapeUtils.replaceCRLF(aScope.getHost()));
          logger.debug("AuthScope Port="+ StringEscapeUtils.replaceCRLF(Integer.valueOf(aScope.getPort())));
          logger.debug("AuthScope Realm="+ StringEscapeUtils.replaceCRLF(aScope.getRealm()));
          logger.debug("AuthScope Scheme="+ StringEscapeUtils.replaceCRLF(aScope.getScheme()));
          if (!forwardProxyConfig.getForwardProxyCredentialsEncoding().isEmpty()) {
            logger.debug("Credentials Encoding="+ StringEscapeUtils.replaceCRLF(forwardProxyConfig.getForwardProxyCredentialsEncoding()));
          }
          logger.debug("----------------------------------------------------------------");
        }
      } catch (Throwable t) {
        logger.error("Error initializing external Forward Proxy authemtication Scheme", t);
      }
    }
    // The client is built on every path, so a secure-proxy setup error does not prevent the
    // service from starting.
    httpClient = clientBuilder.build();
  }

  /**
   * Check if URL is registered with WebFOCUS ESRI Proxy per prespecified matching criteria
   * @param sUrl target URL
   * @return WFESRIUrlPattern URL registration object
   */
  private WFESRIUrlPattern validateUrl(String sUrl) {
    WFESRIUrlPattern urlPattern = null;

    if(logger.isDebugEnabled()) { logger.debug("Validating WebFOCUS ESRI URL:" + StringEscapeUtils.replaceCRLF(sUrl)); }

    // A null URL is rejected immediately without the rejection log entry.
    if(sUrl == null) { return urlPattern; }

		boolean isValid = false;

		// 1 - starts with, 2 - contains, 3 - exact match
		for (WFESRIUrlPattern urlp : lUrlPatterns) {
		  switch (urlp.getPatternValidationCreteria()) {
		    case 1:
		      isValid = sUrl.toLowerCase().startsWith(urlp.getPatternUrl().toLowerCase())
		                && hasPatternHost(sUrl, urlp.getPatternUrl());
		      break;
		    case 2:
		      // A URL that merely contains the pattern text, for example inside its query string,
		      // still fails when its own host differs from the pattern's host.
		      isValid = sUrl.toLowerCase().indexOf(urlp.getPatternUrl().toLowerCase()) > -1
		                && hasPatternHost(sUrl, urlp.getPatternUrl());
		      break;
		    case 3:
		      isValid = sUrl.toLowerCase().equals(urlp.getPatternUrl().toLowerCase());
		      break;
		    default:
		      // An unknown criterion value ends the whole scan with null, even if a later pattern
		      // would have matched.
		      return urlPattern;
		  }
			if (isValid) {
				urlPattern = urlp;
				break;
			}
		}
  
    if(urlPattern == null) { logger.error("WebFOCUS ESRI URL rejected as \"Not allowed\":" + StringEscapeUtils.replaceCRLF(sUrl)); }
    return urlPattern;
  }

  /**
   * Check that the target URL is addressed to the host named in the pattern, if the pattern names one
   * @param sUrl target URL
   * @param sPattern registered URL pattern
   * @return true or false
   */
  private static boolean hasPatternHost(String sUrl, String sPattern) {
    String sPatternHost;
    try {
      // A pattern that does not parse as a URL or has no host places no host restriction on the
      // target.
      sPatternHost = new URL(sPattern).getHost();
    } catch (MalformedURLException e) {
      return true;
    }
    if (sPatternHost == null || sPatternHost.isEmpty()) {
      return true;
    }
    try {
      // Hosts are compared case-insensitively and ports are ignored; a target URL that does not
      // parse is rejected.
      return sPatternHost.equalsIgnoreCase(new URL(sUrl).getHost());
    } catch (MalformedURLException e) {
      return false;
    }
  }
  
  /**
   * Get Token from WebFOCUS ESRI token service per Oauth Client credentials method
   * @param oauthProfile Oauth Profile object
   * @return WFESRIOAuthToken Token
   */
  private WFESRIOAuthToken getAccessToken(WFESRIOauthProfile oauthProfile) {
    WFESRIOAuthToken accessToken = null;

    // The token endpoint is the configured OAuth base URL followed by the token suffix.
    String sURL = oAuthConfig.getOauthUrl() + oAuthConfig.getOauthUrlTokenSuffix();
    if(logger.isDebugEnabled()) { logger.debug("Processing WebFOCUS ESRI Proxy \"client_credentials\" request to URL:" + StringEscapeUtils.replaceCRLF(sURL)); }

    HttpPost httpPost = new HttpPost(sURL);
    try {  
      if (forwardProxyConfig != null) {
        if(logger.isDebugEnabled()) { 
          if (forwardProxyConfig.getForwardProxySecure()) {
            logger.debug("External secure Forward Proxy is enabled."); 
          } else {
            logger.debug("External public Forward Proxy is enabled."); 
          }
        }
      }
      // Client-credentials grant form; "f" asks the endpoint for the configured response format,
      // and the form is encoded as UTF-8.
      List<NameValuePair> nvps = new ArrayList <NameValuePair>();
      nvps.add(new BasicNameValuePair("client_id", oauthProfile.getClientId()));
      nvps.add(new BasicNameValuePair("client_secret", oauthProfile.getClientSecret()));
      nvps.add(new BasicNameValuePair("grant_type", "client_credentials"));
      nvps.add(new BasicNameValuePair("f", oAuthConfig.getSignonResponseFormat()));
      httpPost.setEntity(new UrlEncodedFormEntity(nvps,StandardCharsets.UTF_8));

      HttpResponse httpResponse = httpClient.execute(httpPost, new BasicHttpContext());
      int httpStatus = httpResponse.getStatusLine().getStatusCode();

      if(logger.isDebugEnabled()) { logger.debug("Response Code to \"client_credentials\" call: " + StringEscapeUtils.replaceCRLF(Integer.valueOf(httpStatus))); }
      
      // process only responses outside the 400-503 error range
      if ((httpStatus < HttpURLConnection.HTTP_BAD_REQUEST) || (httpStatus > HttpURLConnection.HTTP_UNAVAILABLE)) {
        HttpEntity entity = httpResponse.getEntity();
        String jsonText = EntityUtils.toString(entity, StandardCharsets.UTF_8);
        try {
          JSONObject jsonObject = new JSONObject(jsonText);
          accessToken = new WFESRIOAuthToken();
          // access_token is required and refresh_token is optional, defaulting to empty;
          // expires_in is read as seconds and stored in milliseconds, so "7200" becomes 7200000,
          // with the creation time in epoch milliseconds.
          accessToken.setAccessTokenValue(jsonObject.getString("access_token"));
          accessToken.setRefreshTokenValue(jsonObject.getString("refresh_token",""));
          accessToken.setTokenDuration(Long.parseLong(jsonObject.getString("expires_in")) * 1000);
          accessToken.setTokenCreated(new Date().getTime());
          if(logger.isDebugEnabled()) { 
            logger.debug("Response " + oAuthConfig.getSignonResponseFormat() + " object to \"client_credentials\" request parsed successfully."); 
            logger.debug("WebFOCUS ESRI Proxy \"client_credentials\" request processed successfully."); };
        } catch (Throwable t) {
          // the response body may carry token values, so it is not logged
          logger.error("Error parcing " + oAuthConfig.getSignonResponseFormat() + " response object", t);
          // The rethrown error is caught by the outer handler, so callers never see an exception
          // and always receive a token or null.
          throw new RuntimeException("Error parsing " + oAuthConfig.getSignonResponseFormat() + " response object");
        }
      } else {
        logger.error("Error processing WebFOCUS ESRI Proxy \"client_credentials\" request");
      }
    } catch (Throwable t) {
      logger.error("Error processing WebFOCUS ESRI Proxy \"client_credentials\" request", t);
      accessToken = null;
    } finally {
        // Runs on every path so the pooled connection is returned after both success and failure.
        httpPost.releaseConnection();
    }
    return accessToken;
  }

  /**
   * Validate Client Token appended to URL
   * @param sUrl URL String 
   * @return boolean
   */
  private boolean hasClientToken (String sUrl) {
    // Detects token= only directly after ? or &, and case-sensitively; "&token=abc" counts, while
    // "&mytoken=abc" or "&TOKEN=abc" does not.
    boolean hasClientToken = (sUrl.contains("?" + TOKEN_STRING + "=") || sUrl.contains("&" + TOKEN_STRING + "="));
    if(hasClientToken && logger.isDebugEnabled()) { logger.debug("WebFOCUS ESRI URL contains client Token and let through unaltered"); }
    return hasClientToken;
  }

  /**
   * Modify URL using server Token
   * @param accessToken server access Token
   * @param sUrl URL String 
   * @return String URL
   */
  private String enrichUrlWithServerToken (WFESRIOAuthToken accessToken, String sUrl) {
    if (accessToken != null) {
      // Chooses & when the URL already has a query and ? otherwise; for example, a URL ending in
      // "?f=json" gains "&token=" plus the value, which is appended without URL encoding.
      sUrl += (sUrl.indexOf('?') > -1)? "&" + TOKEN_STRING + "=" + accessToken.getAccessTokenValue() : "?" + TOKEN_STRING + "=" + accessToken.getAccessTokenValue();
      if(logger.isDebugEnabled()) { logger.debug("WebFOCUS ESRI URL enriched with server Token"); }
    }
    return sUrl;
  }

  /**
   * Modify URL using client Token passed in request paramete
   * @param sUrl URL String 
   * @return String URL
   */
  private String enrichUrlWithClientToken (String sUrl) {
    // Splits on commas with surrounding whitespace; for example, "base?f=json , abc" becomes
    // "base?f=json&token=abc", and "base,abc" becomes "base?token=abc".
    String[] stokens = sUrl.split("\\s*,\\s*");
    // Without a comma, or with an empty second piece, the URL is returned unchanged; any pieces
    // after the second are dropped.
    if (stokens.length >= 2 && stokens[1].length() > 0) {
      // The separator is chosen from the whole input, including any text after the comma.
      String sPrefix = (sUrl.indexOf('?') > -1)?"&":"?";
      String token = sPrefix + TOKEN_STRING + "=" + stokens[1];
      sUrl = stokens[0] + token;
      if(logger.isDebugEnabled()) { logger.debug("WebFOCUS ESRI URL enriched with client Token"); }
    }
    return sUrl;
  }

  /**
   * Load the ESRI proxy configuration through WFESRIProxyDataLoader
   */
  private void loadEsriArcGISConfig() {
    if(logger.isDebugEnabled()) { logger.debug("Loading ESRI URL data..."); }
    WFESRIProxyDataLoader loader = new WFESRIProxyDataLoader();
    // All five settings are replaced only when the data source parses; otherwise the static fields
    // keep their previous values, which are null on first start and after a stop.
    if (loader.parseDatasourse()) {
      oAuthConfig = loader.loadWFESRIOAuthConfig();
      forwardProxyConfig = loader.loadWFESRIForwardProxyConfig();
      lOauthProfiles = loader.loadOauthProfiles();
      lUrlPatterns = loader.loadEsriArcGISUrlTable();
      MarshalledHeaders = loader.loadProxyConfigHeadersMarshalled();
    }
		if(logger.isDebugEnabled()) { logger.debug("End loading ESRI URL data."); }
  }

  /**
   * WebFOCUS ESRI GIS Service termination
   */
  public void stopWFESRIGisService() {
    try {
      if(logger.isDebugEnabled()) { logger.debug("Terminating WF ESRI GIS Service ..."); }

      if (httpClient != null) {
        try {
          // Close errors are ignored, and the field is nulled regardless so later code never
          // reuses a closed client.
          httpClient.close();
        } catch (Throwable t) {
        } finally {
          httpClient = null;
        }
      }
      // Unregistering first keeps this instance from receiving further change notifications while
      // it is being dismantled.
      ApplicationValues.environmentStateChangeUnregister(this);
      forwardProxyConfig = null;
      oAuthConfig = null;
      lOauthProfiles = null;
      MarshalledHeaders = null;
      lUrlPatterns = null;
      // Clearing the singleton makes isRunning false and lets the next getWFESRIGisService call
      // build a fresh instance from reloaded configuration.
      gisService = null;
      if(logger.isDebugEnabled()) { logger.debug("WF ESRI GIS Service terminated."); }
     } catch (Throwable t) {
      logger.error("Error terminating WF ESRI GIS Service", t);
    }
  }
  
  /**
   * Reaction of the WF ESRI GIS service on Application Values change notification
   */
  @Override
  public void applicationValueStateChange() {
    try {
      if(logger.isDebugEnabled()) { logger.debug("Re-initializing WF ESRI GIS Service ..."); }
      // The stop clears all static state first, so the following call reloads configuration and
      // the new instance registers itself for future changes.
      stopWFESRIGisService();
      gisService = getWFESRIGisService();
    	// A failed reload leaves the service stopped; the exception is caught just below and only
    	// logged, so the notifier never sees it.
    	if (gisService == null) {
    		throw new RuntimeException("Error initiating WF ESRI GIS Service. Service is not running.");
    	}
      if(logger.isDebugEnabled()) { logger.debug("WF ESRI GIS Service re-initialized."); }
    } catch (Throwable t) {
      logger.error("Error re-initializing WF ESRI GIS Service", t);
    }
  }

}
