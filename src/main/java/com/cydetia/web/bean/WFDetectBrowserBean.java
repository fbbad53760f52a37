package com.cydetia.web.bean;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.common.ApplicationValueNotificationInterface;
import com.cydetia.common.ApplicationValues;
import com.cydetia.ibfs.IBFSService;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.security.WFNeutralSecurityUtils;
import com.cydetia.util.StringEscapeUtils;
import com.cydetia.util.ua.UserAgentBean;
import com.cydetia.util.ua.UserAgentFactory;
import com.cydetia.webutil.IBILocaleResolver;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.client.utils.DateUtils;
import org.apache.log4j.Logger;
import org.springframework.web.util.WebUtils;

/**
 * Class to manage detection of browser version
 */
public class WFDetectBrowserBean implements Serializable {
	private static final long serialVersionUID = 4240748996921362794L;

	private static final Logger logger = Logger.getLogger(WFDetectBrowserBean.class);

	private static final String HTML5DOCTYPE = "<!DOCTYPE html>";
	private static final String EMULATEIEEDGE = "IE=Edge";
	private static final String EMULATEIE11 = "IE=EmulateIE11";
	private static final String EMULATEIE10 = "IE=EmulateIE10";
	private static final String EMULATEIE9 = "IE=EmulateIE9";
	private static final String EMULATEIE8 = "IE=EmulateIE8";
	private static final String EMULATEIE7 = "IE=EmulateIE7";

	private static final String DEFAULT_USERAGENT = "";

	/**
	 * setForceIeEmulate accepts only these five values. IE=Edge is not among them, so it cannot be
	 * forced.
	 */
	private static final Set<String> setOfIeEmulates;
	static {
		setOfIeEmulates = new TreeSet<String>();
		setOfIeEmulates.add(EMULATEIE11);
		setOfIeEmulates.add(EMULATEIE10);
		setOfIeEmulates.add(EMULATEIE9);
		setOfIeEmulates.add(EMULATEIE8);
		setOfIeEmulates.add(EMULATEIE7);
	}
	public static final String ACCESSIBILITY_ONSHOW = "onshow";
	public static final String IBIWF_accessibility = "IBIWF_accessibility";
	public static final String LICENSEEXPIRE_COOKIENAME = "IBIWF_LicenseExpire";
	public static final String FORCE_IE_EMULATE = "forceIeEmulate";

	/**
	 * Shared by all instances; -1 means not yet set. The first getLastCacheFlush sets it and
	 * registers for later refreshes.
	 */
	private static long lastCacheFlush = -1;
	/**
	 * All four numeric parts are needed. A Chrome agent with fewer does not match and goes on to
	 * the etag handling.
	 */
	static final Pattern ChromeVersionPattern = Pattern.compile("Chrome/([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)");

	/**
	 * Lower-case entries; validateAccessibility lower-cases the input before looking it up.
	 */
	Set<String> IBIWF_accessibility_Values = new HashSet<String>(Arrays.asList("on", "off", ACCESSIBILITY_ONSHOW));

	private String userAgent = DEFAULT_USERAGENT;
	private boolean browserSupported = true;
	private boolean ie11OrGreater = false;
	private String accessibility = null;
	boolean isAccessibilityModeChanged = false;
	boolean isLangModeChanged = false;
	private String docType;
	private String ieEmulate;
	private String forceIeEmulate;
	private boolean ieStrict = true;
	private String prefLanguage = null;
	private String selLanguage = null;
	private int servletMajorVersion = 2;

	private HttpServletRequest request;
	private HttpServletResponse response;
	private HttpSession session;
	private IBILocaleResolver localeResolver;
	private WFLanguageBean wfLanguage;
	private WFLicenseRedirectBean wflicense;
	private final String wfLangBeanName = WFLanguageBean.class.getSimpleName();
	private final UserAgentFactory uaf = UserAgentFactory.getInstance();

	/**
	 * Default Constructor
	 */
	public WFDetectBrowserBean() {
		// Makes sure the shared flush time is set, and the refresh listener registered, before any
		// etag is built.
		getLastCacheFlush();
	}

	/**
	 * Constructor to call in non-request/response thread.
	 * 
	 * @param req
	 *            - request object
	 * @param res
	 *            - response object
	 */
	public WFDetectBrowserBean(HttpServletRequest req, HttpServletResponse res) {
		this();
		// Request before response: setRequest decides whether the accessibility or language cookie
		// is due, and setResponse writes them.
		setRequest(req);
		setResponse(res);
	}

	/*
	 * Get the first listed locale requested by the browser.
	 * 
	 * Header may look like one of the following:
	 * 
	 * en-US en-US, en et-EE, et en-US,de;q=0.7,ga;q=0.3 en-US,en;q=0.7,et;q=0.3
	 * 
	 * Therefore, we grab the first locale in the list.
	 */
	private void setPrefLanguage(String prefLanguage) {
		if (prefLanguage != null) {
			// Keeps the first entry with any quality part: "en-US,de;q=0.7" gives "en-US", and
			// "de;q=0.7,en" gives "de;q=0.7".
			this.prefLanguage = prefLanguage.split(",")[0];
		}
	}

	/**
	 * Handle setting the default document/sending parameters to html5 or
	 * document/emulate to IE=Edge
	 * 
	 * @param ieStrict
	 *            - String to set ieStrict. Null disables it.
	 */
	public void setIeStrict(final String ieStrict) {
		// toBoolean is true only for words such as "true", "on" or "yes". Null or anything else
		// turns strict mode off.
		this.ieStrict = BooleanUtils.toBoolean(ieStrict);
		if (logger.isDebugEnabled()) {
			logger.debug(ApplicationValueNames.IBI_IE_Strict + ": " + (this.ieStrict ? "enabled" : "disabled"));
		}
	}

	public void setResponse(final HttpServletResponse res) {
		response = res;
		// Cookies flagged while the request was read are written here, because writing needs the
		// response.
		if (isAccessibilityModeChanged) {
			setAccessibilityCookie();
		}
		if (isLangModeChanged) {
			setLanguageCookie();
		}
	}

	public static long getLastCacheFlush() {
		// On first use this sets the time at once and registers a listener that moves it forward
		// on later application value changes.
		if (lastCacheFlush == -1) {
			MonitorRefresh monitorRefresh = new MonitorRefresh();
			monitorRefresh.applicationValueStateChange();
			ApplicationValues.environmentStateChange(monitorRefresh);
		}
		return lastCacheFlush;
	}

	/**
	 * Set the http request object. Initializes the following attributes based
	 * on request parameters; accessibility isIbiForceIeEmulate
	 * 
	 * @param req
	 *            - request
	 */
	public void setRequest(final HttpServletRequest req) {
		request = req;
		// getSession(false) never creates a session. With none, all the session reads and writes
		// below are skipped.
		session = req.getSession(false);
		if (session != null && session.getServletContext() != null) {
			servletMajorVersion = session.getServletContext().getMajorVersion();
		}
		setPrefLanguage(req.getHeader("Accept-Language"));
		// The resolver must exist before the language and accessibility are set, since setCookie
		// and removeCookie use it.
		localeResolver = new IBILocaleResolver();
		String language = localeResolver.resolveLanguage(request);
		isLangModeChanged = false;
		// containsKey tells an absent parameter from an empty one, and an empty one is still
		// passed on as the new language.
		if (request.getParameterMap().containsKey("IBIWF_language")) {
			String newLanguage = request.getParameter("IBIWF_language");
			isLangModeChanged = setLanguage(language, newLanguage);
		} else {
			// Without the parameter, the resolved language is applied and no cookie is due.
			setLanguage(language, null);
		}
		String accessibility = req.getParameter(IBIWF_accessibility);
		setAccessibility(accessibility);
		// A request parameter wins over the init parameter of the same name.
		String IBI_IE_Strict = req.getParameter(ApplicationValueNames.IBI_IE_Strict.getDisplayName());
		if (IBI_IE_Strict == null) {
			IBI_IE_Strict = ApplicationValueNames.IBI_IE_Strict.getIBIInitParameter();
		}
		// ieStrict must be set before setIe runs below, because IE11 is supported only in strict
		// mode.
		setIeStrict(IBI_IE_Strict);
		String forceIeEnulate = req.getParameter(FORCE_IE_EMULATE);
		// invocation type 32 without an explicit emulation: emulate IE10
		if (forceIeEnulate == null && NumberUtils.toInt(req.getParameter("invocationType")) == 32) {
			forceIeEnulate = WFDetectBrowserBean.EMULATEIE10;
		}
		setForceIeEmulate(forceIeEnulate);
		userAgent = req.getHeader("User-Agent");
		if (userAgent == null) {
			userAgent = DEFAULT_USERAGENT;
		} else {
			// Lower-cased before lookup, so getUserAgent and every later isXxx check see this
			// form.
			userAgent = userAgent.toLowerCase();
		}
		UserAgentBean uab = uaf.getUserAgentBean(userAgent);
		if (logger.isDebugEnabled()) {
			logger.debug(StringEscapeUtils.replaceCRLF(uab.getBrowserBeanDebugMsg()));
		}
		// Non-IE agents always get the HTML5 doc type.
		if (uab.isIE()) {
			setIe(uab);
		} else {
			// Phones/tablets do not seem to use X-UA-Compatible
			if (!uab.isMobileFaves()) {
				// Mobile faves agents get no emulation, and ieEmulate stays null for them.
				ieEmulate = EMULATEIEEDGE;
			}
			docType = HTML5DOCTYPE;
		}
	}

	/**
	 * Each of these checks looks the user agent up through the factory again instead of reading a
	 * stored result.
	 */
	public boolean isIe() {
		return uaf.getUserAgentBean(userAgent).isIE();
	}

	/**
	 * Returns whether the request comes from mobile faves, either flagged in
	 * the session or detected from the user agent.
	 * 
	 * @return Return whether the request comes from mobile faves
	 */
	public boolean isMobileFaves() {
		boolean isMobileFaves = false;
		// A session flag of "true" wins; otherwise the user agent decides.
		if (session != null) {
			isMobileFaves = BooleanUtils.toBoolean((String) session.getAttribute("isMobileFaves"));
		}
		if (!isMobileFaves) {
			isMobileFaves = uaf.getUserAgentBean(userAgent).isMobileFaves();
		}
		return isMobileFaves;
	}

	/**
	 * @return true if user agent is IE 11
	 */
	public boolean isIe11() {
		return ie11OrGreater;
	}

	private void setIe(final UserAgentBean uab) {
		int ieVer = uab.getBrowserVersion();
		// Only version 11 sets ie11OrGreater; every other version leaves it false.
		boolean isIE11 = ieVer == 11;
		ie11OrGreater = isIE11;
		if (isIE()) {
			if (logger.isDebugEnabled()) {
				logger.debug("IE Version=" + ieVer);
			}
			// IE11 is supported only with ieStrict. Any other IE, or IE11 with strict off, gets an
			// empty doc type and is marked unsupported.
			if (isIE11 && ieStrict) {
				ieEmulate = EMULATEIEEDGE;
				docType = HTML5DOCTYPE;
				browserSupported = true;
			} else {
				docType = DEFAULT_USERAGENT;
				browserSupported = false;
				if (logger.isDebugEnabled()) {
					logger.debug("Attempted to use unsupported browser");
				}
			}
		}
	}

	public final void setForceIeEmulate(String forceIeEmulate) {
		// Records whether the caller gave a value, before the session fallback can fill it in.
		boolean isForceIeEmulate = forceIeEmulate != null;
		// Without a new value, the one saved in the session earlier is used.
		if (session != null && !isForceIeEmulate) {
			String tForceIeEmulate = (String) session.getAttribute(FORCE_IE_EMULATE);
			if (tForceIeEmulate != null) {
				forceIeEmulate = tForceIeEmulate;
			}
		}
		if (forceIeEmulate != null) {
			// Values outside setOfIeEmulates are dropped. A bad new value is stored as null, which
			// removes any earlier forced emulation from the session.
			if (!setOfIeEmulates.contains(forceIeEmulate)) {
				forceIeEmulate = null;
			}
			// Only a value from the caller is saved; one taken from the session is not written
			// back.
			if (session != null && isForceIeEmulate) {
				session.setAttribute(FORCE_IE_EMULATE, forceIeEmulate);
			}
		}
		this.forceIeEmulate = forceIeEmulate;
	}

	/**
	 * @return isIe11OrGreater
	 */
	public boolean isIe9OrGreater() {
		return ie11OrGreater;
	}

	/**
	 * @return Returns the docType.
	 */
	public String getDocType() {
		return docType;
	}

	/**
	 * @return Return whether doc type supports HTML5
	 */
	public boolean supportsHTML5() {
		// A non-IE agent always counts as supporting HTML5. IE also needs ie11OrGreater and a
		// non-empty doc type.
		return !isIe() || (isIe9OrGreater() && getDocType().length() > 0);
	}

	public String getForceIeEmulate() {
		return forceIeEmulate;
	}

	public Set<String> getSetOfIeEmulates() {
		return setOfIeEmulates;
	}

	/**
	 * @return Return the ieEmulate.
	 */
	public String getIeEmulate() {
		String emulate = ieEmulate;
		// A forced emulation, when set and not blank, wins over the detected one.
		if (StringUtils.isNotBlank(getForceIeEmulate())) {
			emulate = getForceIeEmulate();
		}
		return emulate;
	}

	/**
	 * Get the ie emulation for portal pages; IE11 emulation is lowered to
	 * IE10.
	 * 
	 * @return String
	 */
	public String getIePortalEmulate() {
		// Uses only the detected value; a forced emulation is not applied here.
		if (EMULATEIE11.equals(ieEmulate)) {
			return EMULATEIE10;
		}
		return ieEmulate;
	}

	/**
	 * @return prefered language
	 */
	public String getPrefLanguage() {
		return prefLanguage;
	}

	/**
	 * @return selLanguage
	 */
	public String getSelLanguage() {
		return selLanguage;
	}

	/**
	 * @return user agent
	 */
	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * @return accessibility flag [on,off,onshow]
	 */
	public String getAccessibility() {
		return accessibility;
	}

	/*
	 * Set (and save in session) the language, or clear it when blank.
	 */
	public void setLangModeChanged(final String language) {
		if (StringUtils.isBlank(language)) {
			// Clears the session value, the cached language bean and the cookie, so the next
			// setLanguage finds no bean and updates.
			session.removeAttribute("IBIWF_language");
			session.removeAttribute(wfLangBeanName);
			removeCookie("IBIWF_language", "/");
		} else {
			// The cookie is written at once instead of through isLangModeChanged, since the
			// response may already be set.
			setLanguage(language, null);
			setLanguageCookie();
		}
	}
	
	private boolean setLanguage(final String curLanguage, final String newLanguage) {
		// The return says whether a language cookie is due. It is due only for a language from the
		// request that differs from the session bean's.
		boolean updateLanguage = true;
		String language;
		boolean setLangCookie;

		if (newLanguage != null) {
			language = newLanguage;
			setLangCookie = true;
		} else {
			language = curLanguage;
			setLangCookie = false;
		}
		if (logger.isDebugEnabled()) {
			logger.debug(StringEscapeUtils.replaceCRLF("set language: " + language + " (" + curLanguage + "/" + newLanguage + ")"));
		}
		WFLanguageBean wfLangBean = null;

		if (session != null) {
			wfLangBean = (WFLanguageBean) session.getAttribute(wfLangBeanName);
			if (wfLangBean != null) {
				// The session's bean is adopted even when the language changes, so setInLang below
				// updates that same shared bean.
				setWfLanguage(wfLangBean);
				// A match with either form of the session bean's language means no update and no
				// cookie.
				if (wfLangBean.getLanguage() != null && (language.equals(wfLangBean.getValidLang5()) || language.equals(wfLangBean.getValidLang2()))) {
					updateLanguage = false;
					setLangCookie = false;
					if (logger.isDebugEnabled()) {
						logger.debug("language unchanged");
					}
				}
			}
		}

		// equals is case-sensitive
		if (updateLanguage) {
			getWfLanguage().setInLang(language);
			if (session != null) {
				session.setAttribute("IBIWF_language", getWfLanguage().getValidLang5()); // set IBIWF_language value
				session.setAttribute(wfLangBeanName, getWfLanguage());
				if (logger.isDebugEnabled()) {
					logger.debug("language updated");
				}
			}
		}
		// Takes getValidLang5 of the bean, not the raw input.
		selLanguage = getWfLanguage().getValidLang5();
		return setLangCookie;
	}

	/**
	 * serve to user agent
	 * 
	 * @return language-country tag
	 */
	public String getLanguageTag() {
		return getWfLanguage().getLocale().toLanguageTag();
	}

	/**
	 * Called to clear the WebBrowser Cache.
	 * 
	 * @param res
	 *            - options for HTTP request headers to manage browser caching
	 */
	public static void clearBrowserCache(final HttpServletResponse res) {
		res.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		res.setHeader("Pragma", "no-cache");
		res.setDateHeader("Expires", 0);
	}

	/**
	 * Creates a etag value for the specified parms while preserving the
	 * createTime
	 * 
	 * @param createTime
	 * @return etag
	 */
	private static String createEtagValue(HttpServletRequest req, long createTime, long crsfTime) {
		String LanguageCode = (String) req.getSession().getAttribute("IBIWF_language");
		String accessibility = (String) req.getSession().getAttribute(IBIWF_accessibility);
		// -1 means no CSRF part. A positive time is negated, giving 16 hex digits: 1 gives
		// ffffffffffffffff.
		String key = crsfTime != -1 ? Long.toHexString(crsfTime * -1) : null;
		// A change in page time, cache flush, CSRF time, language or accessibility gives a new
		// etag. A language that is not set appears as "null": times 255 and 4096 with en_US give
		// "ff-1000-en_US".
		return Long.toHexString(createTime) + "-" + Long.toHexString(getLastCacheFlush()) + (key != null ? "-" + key : "") + "-" + LanguageCode + (accessibility != null ? "-" + accessibility : "");
	}

	/**
	 * Add etag for all iBI pages server out by FWA servlet
	 * 
	 * @param req
	 * @param res
	 * @param createTime
	 *            - time the page was created.
	 * @return true if cache items should generate the full page request, false
	 *         if you should just have retured after an http304 operation
	 */
	public static boolean addIbiEtagCacheHeaders(final HttpServletRequest req, final HttpServletResponse res, final long createTime) {
		// -1 leaves the CSRF part out of the etag.
		return addIbiEtagCacheHeaders(req, res, createTime, -1);
	}

	public static boolean addIbiSessionEtagCacheHeaders(final HttpServletRequest req, final HttpServletResponse res, final long createTime) {
		// Adds the current CSRF time to the etag, so a new CSRF time makes cached pages stale.
		long crsfTime = WFNeutralSecurityUtils.getCSRFTimeStamp();
		return addIbiEtagCacheHeaders(req, res, createTime, crsfTime);
	}

	// caching is disabled for safari, iPad/iPhone and some chrome versions
	private static boolean addIbiEtagCacheHeaders(final HttpServletRequest req, final HttpServletResponse res, final long createTime, final long crsfTime) {
		// The raw header is used here, not a lower-cased one, so the case-sensitive "Chrome/"
		// pattern can match.
		String userAgent = req.getHeader("User-Agent");
		UserAgentFactory uaf = UserAgentFactory.getInstance();
		UserAgentBean uab = uaf.getUserAgentBean(userAgent);
		// The agents caught below get no-cache headers and true, without an etag, so they always
		// receive the full page.
		if (uab != null) {
			if (uab.isChrome()) {
				Matcher matcher = ChromeVersionPattern.matcher(userAgent);
				if (matcher.find()) {
					int chromeMajor = NumberUtils.toInt(matcher.group(1));
					int chromeMinor = NumberUtils.toInt(matcher.group(2));
					int chromeBuild = NumberUtils.toInt(matcher.group(3));
					int chromePatch = NumberUtils.toInt(matcher.group(4));
					// The three branches match two exact versions and every version from
					// 53.0.2785.116 up.
					if (chromeMajor == 48 && chromeMinor == 0 && chromeBuild == 2564 && chromePatch == 97) { // CHROME_BROWSER_VERSION_WRONG
						clearBrowserCache(res);
						return true;
					} else if (chromeMajor == 52 && chromeMinor == 0 && chromeBuild == 2743 && chromePatch == 116) { // CHROME_BROWSER_VERSION_WRONG
						clearBrowserCache(res);
						return true;
					} else if ((chromeMajor > 53) || (chromeMajor == 53 && chromeMinor > 0) || (chromeMajor == 53 && chromeMinor == 0 && chromeBuild > 2785) || (chromeMajor == 53 && chromeMinor == 0 && chromeBuild == 2785 && chromePatch >= 116)) { // CHROME_BROWSER_MIN_VERSION
						clearBrowserCache(res);
						return true;
					}
				}
			} else {
				// Only agents not taken as Chrome reach this check.
				if (uab.isSafari() || uab.isIPad() || uab.isIPhone()) {
					clearBrowserCache(res);
					return true;
				}
			}
		}
		String eTagValue = createEtagValue(req, createTime, crsfTime);
		// This is the later of the page time and the last cache flush, so a flush makes older
		// pages count as modified. HTTP dates hold whole seconds, so it is cut to the second
		// before comparing: 12345678 ms becomes 12345000.
		long lastModifiedTime = Math.max(lastCacheFlush, createTime);
		String If_None_Match = req.getHeader("If-None-Match");
		// A 304 needs an exact etag match and an If-Modified-Since date that is not older. Without
		// that header, the full response goes out.
		if (eTagValue.equals(If_None_Match)) {
			String If_Modified_Since = req.getHeader("If-Modified-Since");
			if (If_Modified_Since != null) {
				Date date = DateUtils.parseDate(If_Modified_Since);
				// an unparsable If-Modified-Since header is ignored
				if (date != null && date.getTime() >= lastModifiedTime / 1000 * 1000) {
					try {
						res.sendError(HttpServletResponse.SC_NOT_MODIFIED, "same");
						// false tells the caller the 304 was sent and no page should be written.
						// If sending fails, the full headers below are set instead.
						return false;
					} catch (IOException e) {
					}
				}
			}
		}
		// Expires 0 with must-revalidate and private makes the browser check back every time, and
		// only private caches keep a copy.
		res.setDateHeader("Date", System.currentTimeMillis());
		res.setDateHeader("Last-Modified", lastModifiedTime);
		res.setDateHeader("Expires", 0);
		res.setHeader("Cache-Control", "must-revalidate, private");
		res.setHeader("Etag", eTagValue);
		return true;
	}
	
	public static void cacheForSeconds(javax.servlet.http.HttpServletResponse httpResponse, int seconds) {
		// Allow caching
		long endTime = System.currentTimeMillis() + (seconds * 1000L);

		// endTime is computed in long through 1000L, so 30 days (2,592,000,000 ms) does not
		// overflow int.
		httpResponse.setDateHeader("Expires", endTime);
		httpResponse.setHeader("Cache-Control", "max-age=" + seconds);
	}

	public static void cacheForDays(final HttpServletResponse httpResponse, final int days) {
		// days * 86400 is int arithmetic: 7 gives 604800. Up to 24855 days fits, and more
		// overflows.
		cacheForSeconds(httpResponse, days * 86400);
	}

	public void setClearCache() {
		// Writes to the stored response, so setResponse must come first.
		clearBrowserCache(response);
	}

	private void setLanguageCookie() {
		// Path "/", not HttpOnly and not secure. A positive expire means about a year, as set in
		// setCookie.
		setCookie("IBIWF_language", getWfLanguage().getValidLang5(), 1, "/", false, false); // persistent language cookie
	}

	private void setAccessibilityCookie() {
		// set cookie for ie only
		if (accessibility == null || !isIE()) {
			return;
		}
		String cookieValue = accessibility;
		if (ACCESSIBILITY_ONSHOW.equals(cookieValue)) {
			// convert onshow to on value for cookie
			cookieValue = "on";
		}
		int cookieExpire = 1;
		if ("off".equals(cookieValue)) {
			// Delete cookie
			cookieExpire = 0;
		}
		setCookie(IBIWF_accessibility, cookieValue, cookieExpire);
	}

	/**
	 * @return show licenseExpired
	 */
	public boolean isShowMessages() {
		boolean showLicenseExpiredMessage;
		// Once the message is shown, the session flag suppresses it, so it appears at most once
		// per session.
		if (BooleanUtils.toBoolean((String) session.getAttribute(LICENSEEXPIRE_COOKIENAME))) {
			showLicenseExpiredMessage = false;
		} else {
			showLicenseExpiredMessage = StringUtils.isNotBlank(getSigninMessages());
			if (showLicenseExpiredMessage) {
				session.setAttribute(LICENSEEXPIRE_COOKIENAME, BooleanUtils.toStringTrueFalse(showLicenseExpiredMessage));
			}
		}
		return showLicenseExpiredMessage;
	}

	public WFLicenseRedirectBean getWflicense() {
		if (wflicense == null) {
			wflicense = new WFLicenseRedirectBean();
		}
		return wflicense;
	}

	public void setWflicense(WFLicenseRedirectBean wflicense) {
		this.wflicense = wflicense;
	}

	public String getSigninMessages() {
		return WFNeutralSecurityUtils.getLicenseMessages();
	}

	/**
	 * Set a cookie in the CLIENT
	 * 
	 * @param cookieName
	 *            -- name of cookie to be created
	 * @param cookieValue
	 *            -- value of cookie to be created
	 * @param cookieExpire
	 *            -- 0 deletes the cookie, a positive value keeps it for about
	 *            a year, a negative value makes it a browser session cookie
	 */
	public void setCookie(final String cookieName, final String cookieValue, final int cookieExpire) {
		setCookie(cookieName, cookieValue, cookieExpire, "/", true, false);
	}

	public void setCookie(final String cookieName, final String cookieValue, final int cookieExpire, final String cookiePath, final boolean cookieHttpOnly, final boolean cookieSecure) {
		// Without a response, or without a resolver (created in setRequest), nothing is written
		// and only a warning is logged.
		if (response != null && localeResolver != null) {
			int expiryTime = cookieExpire;
			// A positive expire becomes 31,536,000 seconds plus the current second of the minute,
			// so 31,536,000 to 31,536,059. Zero and negative values pass through unchanged.
			if (cookieExpire > 0) {
				Calendar calendar = new GregorianCalendar();
				int second = calendar.get(Calendar.SECOND);
				int oneYear = 365 * 24 * 60 * 60;
				expiryTime = second + oneYear;
			}
			// HttpOnly only with servlet containers newer than 2.x
			localeResolver.setCookieHttpOnly(cookieHttpOnly && servletMajorVersion > 2);

			// The resolver is shared and reconfigured on each call, so its cookie settings are
			// those of the last cookie set.
			localeResolver.setCookieName(cookieName);
			localeResolver.setCookieMaxAge(expiryTime);
			localeResolver.setCookiePath(cookiePath);
			localeResolver.setCookieSecure(cookieSecure);

			localeResolver.addCookie(response, cookieValue);
			if (logger.isDebugEnabled()) {
				logger.debug("Added cookie with name [" + StringEscapeUtils.replaceCRLF(localeResolver.getCookieName()) + "] and value [" + StringEscapeUtils.replaceCRLF(cookieValue) + "]");
			}
		} else {
			logger.warn("Unable to set cookie, response object NULL");
		}
	}

	public void removeCookie(String cookieName, String cookiePath) {
		// Uses the resolver's current settings, and the resolver exists only after setRequest.
		localeResolver.setCookieName(cookieName);
		localeResolver.setCookiePath(cookiePath);
		localeResolver.removeCookie(response);
		if (logger.isDebugEnabled()) {
			logger.debug("Removed cookie with name [" + StringEscapeUtils.replaceCRLF(cookieName) + "]");
		}
	}

	/**
	 * Get a value from a Cookie
	 * 
	 * @param cookieName
	 *            - cookie name to get
	 * @return cookie value.
	 */
	public String getValueFromCookie(final String cookieName) {
		String cookieValue = null;
		if (request != null) {
			// Without a request, null is returned.
			Cookie cookie = WebUtils.getCookie(request, cookieName);
			if (cookie != null) {
				cookieValue = cookie.getValue();
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug(StringEscapeUtils.replaceCRLF("Cookie: [" + cookieName + "] " + cookieValue));
		}
		return cookieValue;
	}

	public boolean showAccessibilityDescription() {
		boolean isAccessibilityShow = false;
		if (session != null) {
			String accessibility = (String) session.getAttribute(IBIWF_accessibility);
			if (accessibility != null) {
				if (ACCESSIBILITY_ONSHOW.equals(accessibility)) {
					isAccessibilityShow = true;
				}
				// Removed after the first check, so onshow shows the description only once.
				session.removeAttribute(IBIWF_accessibility);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("isAccessibilityShow=" + isAccessibilityShow);
		}
		return isAccessibilityShow;
	}

	public boolean is508User() {
		boolean is508user = false;
		// Only an IE agent with an accessibility value other than "off" counts here.
		if (isIE() && accessibility != null && !"off".equals(accessibility)) {
			is508user = true;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("is508user=" + is508user);
		}
		return is508user;
	}

	public boolean isCanChangePassword() {
		// true for a user who can change their own password
		boolean canChangePassword = false;
		String sesId = WFNeutralSecurityUtils.getIBFSSessionId();
		if (sesId != null) {
			try {
				// An IBFS failure is taken as no right to change the password.
				canChangePassword = IBFSService.getIBFSService().canChangeOwnPassword(sesId);
			} catch (IBFSException e) {
				canChangePassword = false;
			}
		}
		return canChangePassword;
	}

	/**
	 * @return redirect url
	 */
	public final String getSignoutRedirectUrl() {
		return ApplicationValueNames.IBI_SIGNOUT_REDIRECT_URL.getIBIInitParameter();
	}

	/**
	 * @param accessibility
	 * @return accessibility string
	 */
	private String validateAccessibility(String accessibility) {
		if (accessibility != null) {
			accessibility = accessibility.trim();
			// The trimmed value keeps its case: " On " becomes "On" and is accepted.
			if (!IBIWF_accessibility_Values.contains(accessibility.toLowerCase().trim())) {
				accessibility = null;
			}
		}
		return accessibility;
	}

	/**
	 * @param accessibility
	 */
	private final void setAccessibility(String accessibility) {
		accessibility = validateAccessibility(accessibility);
		// A missing or invalid parameter falls back to the cookie and does not count as a change.
		// Only a valid parameter is saved to the session and flagged for a cookie.
		if (accessibility == null) {
			accessibility = validateAccessibility(getValueFromCookie(IBIWF_accessibility));
			isAccessibilityModeChanged = false;
		} else {
			isAccessibilityModeChanged = true;
			if (session != null) {
				session.setAttribute(IBIWF_accessibility, accessibility);
			}
		}
		this.accessibility = accessibility;
	}

	/**
	 * @return browser support (always true if user agent is not IE)
	 */
	public final boolean isBrowserSupported() {
		return browserSupported;
	}
	
	private static class MonitorRefresh implements ApplicationValueNotificationInterface {
		public void applicationValueStateChange() {
			// Runs once from getLastCacheFlush and then on every application value change, which
			// moves Last-Modified for all pages.
			lastCacheFlush = System.currentTimeMillis();
		}
	}

	/**
	 * Replaced by isIPad to deal with capitalization.
	 * 
	 * @return true if the user agent is an iPad
	 * @deprecated use isIPad()
	 */
	@Deprecated
	public boolean isIpad() {
		return isIPad();
	}

	public final boolean isIPad() {
		return uaf.getUserAgentBean(userAgent).isIPad();
	}

	public boolean isIPhone() {
		return uaf.getUserAgentBean(userAgent).isIPhone();
	}

	/**
	 * @return show signin page links
	 */
	public final boolean isIbiSigninPageLinksEnabled() {
		return ApplicationValueNames.IBI_SIGNIN_PAGE_LINKS.getIBIInitParameterBoolean();
	}

	/**
	 * @return language bean
	 */
	public WFLanguageBean getWfLanguage() {
		// Created on first use; setLanguage may replace it with the bean held in the session.
		if (wfLanguage == null) {
			wfLanguage = new WFLanguageBean();
		}
		return wfLanguage;
	}

	/**
	 * @param wfLanguage
	 */
	public void setWfLanguage(WFLanguageBean wfLanguage) {
		this.wfLanguage = wfLanguage;
	}

	/**
	 * @return browser name
	 */
	public String getBrowserName() {
		return uaf.getUserAgentBean(userAgent).getBrowserName();
	}

	/**
	 * @return browser version number
	 */
	public int getBrowserVersion() {
		return uaf.getUserAgentBean(userAgent).getBrowserVersion();
	}

	/**
	 * @return Return whether uses a mobile device
	 */
	public boolean isMobile() {
		return uaf.getUserAgentBean(userAgent).isMobile();
	}

	/**
	 * @return Return whether uses Internet Explorer
	 */
	public boolean isIE() {
		return uaf.getUserAgentBean(userAgent).isIE();
	}

	public boolean isIE11CompatibleMode() {
		return uaf.getUserAgentBean(userAgent).isIE11CompatibleMode();
	}

	public boolean isEdge() {
		return uaf.getUserAgentBean(userAgent).isEdge();
	}

	/**
	 * @return Return whether uses Chrome
	 */
	public boolean isChrome() {
		return uaf.getUserAgentBean(userAgent).isChrome();
	}

	/**
	 * @return Return whether uses FireFox
	 */
	public boolean isFireFox() {
		return uaf.getUserAgentBean(userAgent).isFireFox();
	}

	/**
	 * @return Return whether uses Safari
	 */
	public boolean isSafari() {
		return uaf.getUserAgentBean(userAgent).isSafari();
	}
}
