package com.cydetia.webutil;

import com.cydetia.ibfs.IBFSService;
import com.cydetia.ibfs.languages.IBFSLanguageObject;
import com.cydetia.resourceutil.IBILanguageFactoryBase;
import com.cydetia.resourceutil.IbiResourceBundle;
import com.cydetia.util.IBICommonUtilities;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Includes methods related to get the session language for the current user.
 * 
 * <br><br>The following policies describe how to get the language session information.
 * 
 * <li>Language is taken from the following places in this precedence:  
 * <br> 1. Check if the session contains the language parameter, so if isn't null then that is the value.
 * <br> 2. Check if the request parameter "IBIWF_language" is in the request and is not null, so if isn't null then that is the value.
 * <br> 3. Check if the cookie "IBIWF_language" is in the request and is not null, so if isn't null then that is the value.
 * <br> 4. default IBI value by looking on the server resource ibi-common-bundle and the prefered locale language and country for the user.
 * 
 */
public class IBILanguageHelper extends IBILanguageFactoryBase {
	
	/**
	 * The same name serves as session attribute, request parameter and cookie name.
	 */
	public static final String LANGUAGE_HTTP_SERVLET_REQUEST_PARAMETE_NAME = "IBIWF_language";
	public static final String LANGUAGE_HTTP_SERVLET_REQUEST_COOKIE_NAME    = "IBIWF_language";
	/**
	 * Consulted only when no IBIWF_language cookie is present.
	 */
	public static final String LANGUAGE_HTTP_SERVLET_REQUEST_PERMANENT_COOKIE_NAME = "IBIWF_LANGPERM";	


	/**
	 * Returns the language from the session, request parameter, cookie or
	 * preferred locales, if not, then the "Locale.getDefault().getLanguage()" 
	 */
	public static String getLanguage(HttpServletRequest request)
	{
		return getLanguage(request, null);
	}
	
    
    
	/**
	 * Returns the language from the session, request parameter, cookie or
	 * preferred locales, if not, then the given default language
	 */
	public static String getLanguage(HttpServletRequest request, String defaultLanguage)
	{
		String language;
        // getSession(false), so looking up the language never creates a session.
        HttpSession ses = request.getSession(false);
		if (ses!=null)
		{
			// The session value wins and is returned without the five-character limit applied to
			// parameters and cookies.
			language = (String) ses.getAttribute(LANGUAGE_HTTP_SERVLET_REQUEST_PARAMETE_NAME);
			if (language!=null)
			{
				return language;
			}			
		}
		
		language = getHttpServletRequestLanguageParameter(request);
		if (language!=null)
		{
			return language;
		}
		
		language = getHttpServletRequestLanguageCookie(request);
		if (language!=null)
		{
			return language;
		}

		language = getDefaultLanguage(request);
		if (language!=null)
		{
			return language;
		}
		
		return defaultLanguage==null ? Locale.getDefault().getLanguage() : defaultLanguage;
	}
	

    /**
     * Gets the "language-country" in the object Locale of the request.
     * i.e: "en-US".
     * 
     * @return the request locale in "language-country" format. 
     */
    public static String get5Language(HttpServletRequest request)
	{
		return get5Language(request.getLocale());
	}

    
	public static String getHttpServletRequestLanguageParameter(HttpServletRequest request)
	{
		String language = request.getParameter(LANGUAGE_HTTP_SERVLET_REQUEST_PARAMETE_NAME);
		// Values longer than five characters are rejected: "en_US" passes, "en-US-x" gives null.
		// An empty value also gives null.
		if (language!=null && language.length()>5)
		{
			return null;
		}
		return IBICommonUtilities.isEmpty(language)?null:language;
		
	}
    
    /**
     * Gets the language from the language cookie, or else from the permanent
     * language cookie.
     */
	public static String getHttpServletRequestLanguageCookie(HttpServletRequest request)
	{
	    Cookie[] cookies = request.getCookies();
	    String language = null;
	    if(IBICommonUtilities.isEmpty(cookies))
	    {
	        return language;
	    }

	    
		// IBIWF_language ends the scan at once. The permanent cookie only fills in until then. For
		// example, [IBIWF_LANGPERM=fr, IBIWF_language=de] gives "de".
		for(int i=0; i<cookies.length; i++)
        {
            String cookieName = cookies[i].getName();
			if(cookieName.equals(LANGUAGE_HTTP_SERVLET_REQUEST_COOKIE_NAME))
			{
				language = cookies[i].getValue();
				break;
			}
			else if (cookieName.equals(LANGUAGE_HTTP_SERVLET_REQUEST_PERMANENT_COOKIE_NAME))
			{
				language = cookies[i].getValue();
			}
		}
		
    	// An over-long language cookie gives null; it does not fall back to the permanent cookie.
    	if (language!=null && language.length()>5)
		{
			return null;
		}

		return IBICommonUtilities.isEmpty(language)?null:language;
	}
    
    
    
    
    /**
     * Finds the language for the preferred locales of the request that is
     * implemented on the server and enabled.
     * 
     * <br>Supports language and country(-xx) to look in the server destributions.
     * <br>Falls back to the first enabled language, then to "en".
     * 
     * @param request - the client request.
     * @return the found language code.
     */
    public static String getDefaultLanguage(HttpServletRequest request)
    {
        String language = null;
        
        //Gets the prefered locales for this request.
        
        Enumeration<Locale> locales = request.getLocales();

        Locale retrievedLocale = null;
        ResourceBundle bundle = null;

        List<IBFSLanguageObject> iBFSLanguageObjectList;
        try
        {
            // Any failure is treated as no enabled languages. Then no preferred locale can match,
            // and the result is "en".
            iBFSLanguageObjectList = IBFSService.getIBFSService().getEnabledLanguagesForDisplayLang(null);
        }
        catch (Throwable t)
        {
            iBFSLanguageObjectList = null;
        }
    	if(iBFSLanguageObjectList==null)
    	{
    	    iBFSLanguageObjectList = new ArrayList<IBFSLanguageObject>();
    	}
          
        
        // Stops at the first preferred locale whose mapped code is enabled.
        while (locales.hasMoreElements() && language == null)
        {
            
            //Next Prefered locale.
            Locale locale = locales.nextElement();
            try
            {
                // The bundle found may be for another locale; only a bundle with the same language
                // as the preferred locale is used.
                bundle = IbiResourceBundle.GetResourceBundle("ibi.intl.ibi-common-bundle", locale);

                if (bundle==null)
                {
                    continue;
                }
                    
                //The locale of the bundle found for the prefered locale.
                retrievedLocale = bundle.getLocale(); 
                
                //Look only the first two letter of the language code.
                if (locale.getLanguage().equals(retrievedLocale.getLanguage()))
                {
                    //Check the language/country pairs that have their own language code.
                                        
                    //return the matched language.
                    String retrievedLanguage = retrievedLocale.getLanguage();
                    // Country codes apply only when the bundle's country equals the requested
                    // country; otherwise the bare language is used. For example, fr-CA gives "fc",
                    // en-GB gives "uk", pt-BR gives "br", and en-US gives "en".
                    if(
                            locale.getLanguage().equals(retrievedLanguage) &&
                            (
                                retrievedLanguage.equalsIgnoreCase("de") ||  
                                retrievedLanguage.equalsIgnoreCase("fr") ||  
                                retrievedLanguage.equalsIgnoreCase("zh") ||  
                                retrievedLanguage.equalsIgnoreCase("pt") ||  
                                retrievedLanguage.equalsIgnoreCase("sv") ||  
                                retrievedLanguage.equalsIgnoreCase("es") ||  
                                retrievedLanguage.equalsIgnoreCase("in") ||  
                                retrievedLanguage.equalsIgnoreCase("en") 
                            ) &&  
                            locale.getCountry().equals(retrievedLocale.getCountry())
                    )
                    {
                        
                            //Map the language/country pair to its language code
                    		if (retrievedLanguage.equalsIgnoreCase("de") &&  
                    		    retrievedLocale.getCountry().equalsIgnoreCase("at")
                    		)
                            {
                    			retrievedLanguage = retrievedLocale.getCountry().toLowerCase();
                            }
                    		else if (retrievedLanguage.equalsIgnoreCase("fr") &&  
                    				retrievedLocale.getCountry().equalsIgnoreCase("ca")
                    		)
                            {
                    			retrievedLanguage = "fc";
                            }
                            else if (retrievedLanguage.equalsIgnoreCase("zh") &&  
                        			retrievedLocale.getCountry().equalsIgnoreCase("tw")
                        		)
                            {
                                retrievedLanguage = retrievedLocale.getCountry().toLowerCase();
                            }
                            else if (retrievedLanguage.equalsIgnoreCase("pt") &&  
                                	 retrievedLocale.getCountry().equalsIgnoreCase("br")
                                )
                            {
                                retrievedLanguage = retrievedLocale.getCountry().toLowerCase();
                            }
                            else if (retrievedLanguage.equalsIgnoreCase("sv") &&  
                                     retrievedLocale.getCountry().equalsIgnoreCase("fi")
                                )
                            {
                                retrievedLanguage = retrievedLocale.getCountry().toLowerCase();
                            }
                            else if (retrievedLanguage.equalsIgnoreCase("es") &&  
                                     retrievedLocale.getCountry().equalsIgnoreCase("mx")
                                )
                            {
                                retrievedLanguage = retrievedLocale.getCountry().toLowerCase();
                            }
                            else if (retrievedLanguage.equalsIgnoreCase("in") &&  
                                     retrievedLocale.getCountry().equalsIgnoreCase("id")
                                )
                            {
                                retrievedLanguage = retrievedLocale.getCountry().toLowerCase();
                            }
                            else if ("en".equalsIgnoreCase(retrievedLanguage) &&  
                            		 ("au".equalsIgnoreCase(retrievedLocale.getCountry()) || 
                            		  "ca".equalsIgnoreCase(retrievedLocale.getCountry())
                            		 )
                            )
                            {
                                retrievedLanguage = retrievedLocale.getCountry().toLowerCase();
                            }
                            else if ("en".equalsIgnoreCase(retrievedLanguage) &&  
                            		 ("gb".equalsIgnoreCase(retrievedLocale.getCountry())
                            		 )
                            )
                            {
                                retrievedLanguage = "uk";
                            }
                            
                        
                    }
                    
        			//Verify if retrieved language is in the supported (Enabled) languages. 
        			for(IBFSLanguageObject iBFSLanguageObject: iBFSLanguageObjectList)
        			{
        				// Compared case-insensitively with getName2. A code that is not enabled
        				// moves on to the next preferred locale.
        				if(retrievedLanguage.equalsIgnoreCase(iBFSLanguageObject.getName2()))
        				{
        					language = retrievedLanguage; 
        					break;
        				}
        				
        			}
                }
                
            }
            catch (MissingResourceException e)
            {
                //No bundle for this locale; try the next one
            }
        }
        
        //Fall back to the first enabled language
        if (language==null && iBFSLanguageObjectList.size()>0)
        {
            // No preferred locale matched, so the first enabled language in list order is used.
            language = iBFSLanguageObjectList.get(0).getName2();
        }
        
        //Last resort
        if (language==null)
        {
            // Reached only when no languages are enabled, so this method never returns null.
            language = "en";
        }
            
        
        return language;

    }

    
    
}
