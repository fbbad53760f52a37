package com.cydetia.filters;

import com.cydetia.web.servlet.IBIFilterBase;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cookie Filter
 * 
 * This Filter keeps the configured cookies in the session instead of
 * relying on the client to send them back.
 * 
 * When init is called, the cookies we are interested in are parsed out, and
 * put into a set called cookieNames.
 * 
 * The web.xml file should have a filter similar to this:
 * 
 *   <filter>
 *       <filter-name>CookieFilter</filter-name>
 *       <filter-class>com.cydetia.filters.CookieFilter</filter-class>
 *       <init-param>
 *           <param-name>Cookies</param-name>
 *           <param-value>WFSession</param-value>
 *       </init-param>
 *       <init-param>
 *           <param-name>SetCookies</param-name>
 *           <param-value>false</param-value>
 *       </init-param>
 *       <init-param>
 *           <param-name>CookieDummyValue</param-name>
 *           <param-value></param-value>
 *       </init-param>
 *    </filter>
 * 
 * The Cookies parameter is a comma separated list of cookie names.
 * 
 * SetCookies option:
 * 
 * When the option SetCookies is true, the cookies of interest are still
 * added to the response as well as kept in the session.
 * 
 * When SetCookies is false, then it is possible to specify a CookieDummyValue.
 * The cookies of interest are then added to the response with the
 * CookieDummyValue in place of their real value. Without a CookieDummyValue
 * they are not added to the response at all.
 * 
 * When a set is processed with a null value, the cookie is removed from the
 * session map. Else the Cookie is added to the session map.
 * 
 * When the client sends in an incoming request, the cookies of interest it
 * sent are dropped and replaced by the non expired cookies held in the
 * session map.
 *
 */
public class CookieFilter extends IBIFilterBase {
	protected static final transient Log logger = LogFactory.getLog(CookieFilter.class); 
	/**
	 * Session attribute key for the HashMap of cookie name to Cookie, shared by every request in
	 * that session.
	 */
	private static final String CookieName = "com.cydetia.CookieFilter.Cookies";
	private final Set<String> cookieNames = new HashSet<>();
	private boolean setCookiesAlways = false;
	private String cookieDummyValue = null;
	

	@Override
	public void init(FilterConfig filterConfig) {
		super.init(filterConfig);
		if( logger.isTraceEnabled() ) logger.trace("CookieFilter::init:");
		// The split cookies on comma
		String cookieString = getFilterNameVar("Cookies");
		if( cookieString != null ) {
			// Names are trimmed, and duplicates collapse in the set.
			for( String s : cookieString.split(",")) {
				this.cookieNames.add(s.trim());
			}
		}
		// parseBoolean treats a missing value, or anything but "true" in any case, as false.
		this.setCookiesAlways = Boolean.parseBoolean(getFilterNameVar("SetCookies"));
		if( this.setCookiesAlways == false ) {
			// The dummy value is read only when SetCookies is false. A blank value becomes null,
			// which means no dummy.
			this.cookieDummyValue = getFilterNameVar("CookieDummyValue");
			if( this.cookieDummyValue != null ) {
				this.cookieDummyValue = this.cookieDummyValue.trim();
				if( this.cookieDummyValue.length() == 0 ) this.cookieDummyValue = null;
			}
		}
	}
	
	public void performFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		if( logger.isTraceEnabled() ) logger.trace("CookieFilter::performFilter: enter");
		
		// A new manager per request reads the session map once, at construction.
		CookieManager cookieManager = new CookieManager(
									(HttpServletRequest) req,
									this.cookieNames );
		
		// Wrap the request
		HttpServletRequest httpServletRequestWrapper =
			new CookieHttpServletRequestWrapper(
								(HttpServletRequest) req,
								cookieManager );
		
		// Wrap the response
		chain.doFilter(
						httpServletRequestWrapper,
						new CookieHttpServletResponseWrapper(
											(HttpServletResponse) res,
											cookieManager,
											this.setCookiesAlways,
											this.cookieDummyValue) );
		
		if( logger.isTraceEnabled() ) logger.trace("CookieFilter::performFilter: exit");
	}
	
	static class CookieManager {
		private final HttpServletRequest request;
		private final Set<String> cookieNames;
		private HashMap<String,Cookie> map;
		
		@SuppressWarnings("unchecked")
		private CookieManager( HttpServletRequest request, Set<String> cookieNames ) {
			if( logger.isTraceEnabled() )
				logger.trace("CookieFilter$CookieManager::CookieManager: Constructor ");
			this.request = request;
			this.cookieNames = cookieNames;
			// getSession(false) avoids creating a session just to read. A session is created only
			// once a cookie of interest is stored. The cast assumes the attribute holds the map
			// this filter writes.
			this.map = this.request.getSession(false) == null ? null :
				(HashMap<String,Cookie>)
				this.request.getSession(false).getAttribute(CookieFilter.CookieName);
			if( this.map == null ) {
				this.map = new HashMap<>();
			}
		}
		
		private HashMap<String,Cookie> getSessionCookieMap() { return this.map; }
		private void setSessionCookieMap( HashMap<String,Cookie> map) {
			this.map = map;
			// Storing the map again, even when it is the same instance, is what creates the
			// session on the first cookie of interest.
			this.request.getSession().setAttribute(CookieFilter.CookieName,this.map);
		}
		private Set<String> getCookieNames() { return this.cookieNames; }
		
	}
	
	static class CookieHttpServletRequestWrapper extends HttpServletRequestWrapper {
		private final CookieManager cookieManager;
		
		private CookieHttpServletRequestWrapper(
						HttpServletRequest req,
						CookieManager cookieManager) {
			super(req);
			this.cookieManager = cookieManager;

			if( logger.isTraceEnabled() )
				logger.trace("CookieFilter$CookieHttpServletRequestWrapper::CookieHttpServletRequestWrapper: Constructor ");
		}
		
		@Override
		public Cookie[] getCookies() {
			// Client values of managed names are always dropped, even when the session holds none
			// for them. The order of the returned array is not defined.
			Cookie[] reqCookies = super.getCookies();
			HashMap<String,Cookie> reqMap = new HashMap<>();
			if( reqCookies != null ) {
				for( Cookie c : reqCookies ) {
					reqMap.put(c.getName(), c);
				}
			}
			// Remove cookieNames that came in
			for( String removeName : this.cookieManager.getCookieNames() ) {
				reqMap.remove(removeName);
			}
			long now = System.currentTimeMillis();
			// Add the session items not expired
			HashMap<String,Cookie> sessionCookies = this.cookieManager.getSessionCookieMap();
			if( sessionCookies != null ) {
				// A negative MaxAge marks a browser-session cookie, so it is kept as well.
				for( Map.Entry<String,Cookie> entry : sessionCookies.entrySet() ) {
					if( entry.getValue().getMaxAge() != 0 ) { // MaxAge 0 deletes the cookie, else keep it
						reqMap.put(entry.getKey(), entry.getValue());
					}
				}
			}
			Cookie[] cookiesReturn = reqMap.values().toArray(new Cookie[0]);
			if( logger.isTraceEnabled() ) logger.trace("CookieFilter$CookieHttpServletRequestWrapper::getCookies: exit");
			return cookiesReturn;
		}
	}
	
	static class CookieHttpServletResponseWrapper extends HttpServletResponseWrapper {
		private final boolean setCookiesAlways;
		private final String  cookieDummyValue;
		private final CookieManager cookieManager;
		
		private CookieHttpServletResponseWrapper(
								HttpServletResponse res,
								CookieManager cookieManager,
								boolean setCookiesAlways,
								String cookieDummyValue) {
			super(res);
			this.cookieManager = cookieManager;
			this.setCookiesAlways = setCookiesAlways;
			this.cookieDummyValue = cookieDummyValue;

			if( logger.isTraceEnabled() )
				logger.trace("CookieFilter$CookieHttpServletResponseWrapper::CookieHttpServletResponseWrapper: constructor");
		}
			
		@Override
		public void addCookie(Cookie cookie) {
			if( logger.isTraceEnabled() ) logger.trace("CookieFilter$CookieHttpServletResponseWrapper::addCookie:");
			boolean setCookie = true;
			// Is the cookie of interest?
			if( this.cookieManager.getCookieNames().contains(cookie.getName())) {
				// Add the cookie to the session
				HashMap<String,Cookie> sessionCookies = this.cookieManager.getSessionCookieMap();
				// A null value deletes the entry from the session. Whether it still reaches the
				// client is decided below.
				if( cookie.getValue() == null ) {
					sessionCookies.remove(cookie.getName());
				} else {
					sessionCookies.put(cookie.getName(), cookie);
				}
				this.cookieManager.setSessionCookieMap(sessionCookies);
				// The real cookie goes out only with SetCookies true. Otherwise it goes out only
				// in dummy form.
				setCookie = this.setCookiesAlways;
				if( setCookie == false && this.cookieDummyValue != null ) {
					// We want a dummy value set
					cookie = (Cookie)cookie.clone();
					// The clone above keeps the real value in the session copy. A null value stays
					// null, so a deletion is not turned into a dummy.
					if( cookie.getValue() != null ) cookie.setValue(this.cookieDummyValue);
					setCookie = true;
				}
			}
			if( setCookie ) super.addCookie(cookie);
		}
	}
}
