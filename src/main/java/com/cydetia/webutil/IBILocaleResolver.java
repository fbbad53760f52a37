package com.cydetia.webutil;

import com.cydetia.util.StringEscapeUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.util.CookieGenerator;
import org.springframework.web.util.WebUtils;

/**
 * Resolves the request locale in this order: the IBIWF_language session attribute, then the
 * IBIWF_language cookie (exact or upper-case name), then the IBIWF_LANGPERM cookie, then a locale
 * already cached on the request, and finally Accept-Language with "en" as the fallback.
 */
public class IBILocaleResolver extends CookieGenerator
   implements LocaleResolver, Serializable{
	private static final long serialVersionUID = 1L;
private static transient Logger logger = Logger.getLogger(IBILocaleResolver.class);   
   
  public static final String LOCALE_REQUEST_ATTRIBUTE_NAME =
      IBILocaleResolver.class.getName() + ".LOCALE";

  public static final String DEFAULT1_COOKIE_NAME = "IBIWF_language";
  public static final String DEFAULT2_COOKIE_NAME = "IBIWF_LANGPERM";

  // Constants for locale variants config
  private static final String LOCALE_VARIANTS_CFG = "/ibi/intl/ibi-locales.properties";

  /**
   * Shared by all instances and filled by the first constructor whose load succeeds. It stays null
   * if the resource is missing, and each later constructor then tries again.
   */
  private static Properties sLocaleVariantsProps = null;


  /**
   * Default constructor.
   */
  public IBILocaleResolver() {
    super();
    // The same cookie name is used for reading in resolveLocale and for writing in setLocale.
    setCookieName(DEFAULT1_COOKIE_NAME);

    // Read in locale variants configuration
    if (sLocaleVariantsProps == null) {
    	try {
            final InputStream is =
                    getClass().getResourceAsStream(LOCALE_VARIANTS_CFG);
            try{
		        Properties prop = new Properties();
		        // When the resource is absent, getResourceAsStream returns null and load throws.
		        // The catch below turns that into a debug message.
		        prop.load(is);
		        if (logger.isDebugEnabled()) {
		          logger.debug("IBICookieLocaleResolver read in locale variants: "+StringEscapeUtils.replaceCRLF(prop));
		        }
		        // Assigned only after a complete load, so other instances never see a half-filled
		        // table.
		        sLocaleVariantsProps = prop;
            } 
            finally{
            	if(is!=null){
            		is.close();
            	}
            }
          } catch (Exception e) {
            logger.debug("Unable to find ibi-locales.properties. Certain locale variants will be ignored.");
          }
          
    
    }
  }

  /**
   * cachedLocale is read before any setAttribute in this call. It therefore holds a value from an
   * earlier call in the same request or from setLocale. It is used only when no session or cookie
   * value gives a locale.
   */
  public Locale resolveLocale(HttpServletRequest request) {
    // Use already parsed locale if it exists
    Locale cachedLocale =
        (Locale) request.getAttribute(LOCALE_REQUEST_ATTRIBUTE_NAME);

    //Initially, the locale is not set.
    Locale locale = null;
    // Check IBI variable language in session
    HttpSession ses = request.getSession(false);
    String lang = null;
    if (ses != null) {
      lang = (String) ses.getAttribute(DEFAULT1_COOKIE_NAME);
    }

    // A non-null session value skips every cookie check, even when it fails to parse.
    if (lang != null) {
      locale = StringUtils.parseLocaleString(lang);
      if (logger.isDebugEnabled()) {
        logger.debug(StringEscapeUtils.replaceCRLF("CASE 1: Parsed session value ["+lang+"] into locale '"+locale+"'"));
      }
      if (locale != null) {
        request.setAttribute(LOCALE_REQUEST_ATTRIBUTE_NAME, locale);
      }
    }
    else {
      Cookie cookie = WebUtils.getCookie(request, this.getCookieName());
      // Cookie lookup is case-sensitive, so the upper-case form "IBIWF_LANGUAGE" is also accepted.
      if(cookie==null)
    	  cookie = WebUtils.getCookie(request, this.getCookieName().toUpperCase());
      
      if (cookie != null) {
        locale = StringUtils.parseLocaleString(cookie.getValue());
        if (logger.isDebugEnabled()) {
          logger.debug(StringEscapeUtils.replaceCRLF("CASE 2: Parsed cookie value ["+cookie.getValue()+"] into locale '"+locale+"'"));
        }
        if (locale != null) {
          request.setAttribute(LOCALE_REQUEST_ATTRIBUTE_NAME, locale);
        }
      } else {
        // Check BI's permanent cookie in request
        cookie = WebUtils.getCookie(request, DEFAULT2_COOKIE_NAME);
        if(cookie==null)
        	cookie = WebUtils.getCookie(request, DEFAULT2_COOKIE_NAME);
        if (cookie != null) {
          locale = StringUtils.parseLocaleString(cookie.getValue());
          if (logger.isDebugEnabled()) {
            logger.debug("CASE 3: Parsed cookie value ["+StringEscapeUtils.replaceCRLF(cookie+"] into locale '"+locale+"'"));
          }
          if (locale != null) {
            request.setAttribute(LOCALE_REQUEST_ATTRIBUTE_NAME, locale);
          }
        }
        if (logger.isDebugEnabled()) {
          if (cookie != null) {
        	logger.debug(StringEscapeUtils.replaceCRLF("CASE 4: Parsed cookie value ["+cookie.getValue()+"] into locale '"+locale+"'"));
          } else {
            logger.debug("Parsed cookie value is NULL ");
          }
        }
      }
    }
    // Variants are keyed by language only, and property values use ',' as the separator. For
    // example, "pt,BR" becomes "pt_BR", which parses to language pt, country BR.
    if (locale != null) {
      // Convert to a locale variant if one exists
      String language = locale.getLanguage();
      if (sLocaleVariantsProps != null) {
        String variantLocale = sLocaleVariantsProps.getProperty(language);
        if (variantLocale != null) {
          locale = StringUtils.parseLocaleString(variantLocale.replace(',', '_'));
          if (locale != null) {
            // Re-set the variant locale in the request.
            request.setAttribute(LOCALE_REQUEST_ATTRIBUTE_NAME, locale);
          }
        }
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Locale value set is '"+StringEscapeUtils.replaceCRLF(locale)+"'");
      }
      return locale;
    }
    else if (cachedLocale != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("CASE 1 : Use cachedLocale : Found cached locale:"+StringEscapeUtils.replaceCRLF(cachedLocale.getDisplayLanguage()));
      }
      return cachedLocale;
    }
    else {
      // We can't find the locale in the cookie, session, or request.  So, we
      // determine an appropriate locale based on IBI's standard supported
      // languages and the 'Accept-Language' request header.  Default to 'en'
      // if we can't find anything else.
      String language = IBILanguageHelper.getLanguage(request, "en");

      // Convert to a locale variant if one exists
      if (sLocaleVariantsProps != null) {
        String variantLocale = sLocaleVariantsProps.getProperty(language);
        if (variantLocale != null) {
          locale = StringUtils.parseLocaleString(variantLocale.replace(',', '_'));
          if (locale != null) {
            // Re-set the variant locale in the request.
            request.setAttribute(LOCALE_REQUEST_ATTRIBUTE_NAME, locale);
          }
        }
      }
      if (locale == null) {
        // No locale variant - use the standard language
        locale = new Locale(language);
      }
      request.setAttribute(LOCALE_REQUEST_ATTRIBUTE_NAME, locale);
      return locale;
    }
  }
  
  /**
   * IBI specific method for returning the IBI language for the current request.
   */
  public String resolveLanguage(HttpServletRequest request) {
    Locale locale = resolveLocale(request);
    // The resolved locale's language is passed as the fallback value to IBILanguageHelper.
    String language = IBILanguageHelper.getLanguage(request, locale.getLanguage());
    if (logger.isDebugEnabled()) {
      logger.debug(StringEscapeUtils.replaceCRLF("resolveLanguage : locale.getLanguage() value ['"+locale.getLanguage()+"]  IBI's language ["+language+"]"));
    }
    return language;
  }

  /**
   * Set the new locale, which may be null to delete the locale.
   */
  public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) {
    // The cookie value is locale.toString(), for example "fr_CA", which resolveLocale parses back.
    // The session attribute is not changed, so a session value still takes precedence on later
    // requests.
    if (locale != null) {
      request.setAttribute(LOCALE_REQUEST_ATTRIBUTE_NAME, locale);
      addCookie(response, locale.toString());
    } else {
      // When we reset the locale, we make sure to set the request locale with
      // the browser's value if it exists.
      Locale req_locale = request.getLocale();
      if (isValidLocale(req_locale)) {
        request.setAttribute(LOCALE_REQUEST_ATTRIBUTE_NAME, req_locale);
      }
      removeCookie(response);
    }
  }

  /**
   * Rejects locales whose language or country has no three-letter ISO code, because getISO3*
   * throws MissingResourceException for those. An empty country yields "" rather than throwing, so
   * a language-only locale passes.
   */
  private boolean isValidLocale(Locale locale) {
    if (locale == null) {
        return false;
    }
    try {
        return ((locale.getISO3Language() != null) && (locale.getISO3Country() != null));
    }
    catch (MissingResourceException ex) {
        return false;
    }
  }
  
}
