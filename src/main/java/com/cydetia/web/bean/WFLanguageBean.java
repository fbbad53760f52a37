package com.cydetia.web.bean;

import com.cydetia.ibfs.IBFSService;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.ibfs.languages.IBFSLanguageObject;
import com.cydetia.json.util.JacksonJSONUtil;
import com.cydetia.security.WFNeutralSecurityUtils;
import com.cydetia.util.StringEscapeUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.log4j.Logger;

/**
 * This is the class that is responsible for providing language support to the UI.
 *
 */
public final class WFLanguageBean implements Serializable {
    private static final long serialVersionUID = -2401132897811567291L;
    private static final Logger logger = Logger.getLogger(WFLanguageBean.class);
    private String inLang;
    private String validLang5;
    private String validLang2;
    private Locale locale;
    private String language;

    public WFLanguageBean() {
        inLang = null;
        validLang5 = null;
        validLang2 = null;
        locale = null;
        language = null;
    }

    public final boolean isDynamicLanguagesEnabled() {
        return IBFSService.getIBFSService().isDynamicLanguagesEnabled();
    }

    @SuppressWarnings("boxing")
    public final String getJsonLangList() {
    	// Returns null when serialization fails, so callers must handle a null JSON string.
    	String jsonLangListAsString=null;
    	try{
        	ArrayList<IBFSLanguageObject> langlist = getLanglist();

        	jsonLangListAsString = JacksonJSONUtil.getJSONString(langlist);
    	}catch(IOException e){
    		logger.error(StringEscapeUtils.replaceCRLF(e.getLocalizedMessage()));
    	}
        return jsonLangListAsString;
    }

    /**
     * Set the lang param from the IBFS URL for the portal.
     *
     * @param lang portal language
     */
    public final void setInLang(final String lang) {
        inLang = lang;
        try {
            IBFSService ibfs = IBFSService.getIBFSService();
            // Maps the requested code to a configured one; a code that is not configured still
            // yields a valid code, which the warning below reports.
            validLang5 = ibfs.getValidLangFor(lang);
            validLang2 = ibfs.get5to2LanguageMap().get(validLang5);
            // LocaleUtils.toLocale throws IllegalArgumentException on a malformed code; that is
            // caught below and leaves locale unchanged.
            locale = LocaleUtils.toLocale(validLang5);

            if (logger.isDebugEnabled()) {
                logger.debug("language in=" + inLang + " valid=" + validLang2 + " / " + validLang5);
            }

            // A two-character request is compared with the short mapping and any other length with
            // the full code, so a short code that maps cleanly raises no warning.
            String langcheck = lang.length() == 2 ? validLang2 : validLang5;

            // if given param not equals same as what is has been returned then warn
            if (!langcheck.equals(inLang)) {
                logger.warn("language code " + inLang + " not configured, using " + validLang2 + " ("
                                + validLang5 + ")");
            }

            // set the ibfs set language only if the user has an active session.
            final String sesId = WFNeutralSecurityUtils.getIBFSSessionId();
            // The language is pushed to IBFS only with a live session; otherwise language is
            // cleared so getLanguage reports that no session language is set.
            if (sesId != null) {
                ibfs.setLanguage(sesId, validLang5);
                language = validLang5;
            } else {
                language = null;
            }
        } catch (IBFSException e) {
            logger.error(StringEscapeUtils.replaceCRLF(e.getLocalizedMessage()));
        } catch (IllegalArgumentException i){
            logger.error(StringEscapeUtils.replaceCRLF(i.getMessage()));
        }
    }

    /**
     * This is set by the setInLang method once the validation is completed. If the user has no
     * active session then the language will be set to null. The getLanguage method can be used
     * to determine if user already has a valid language session.
     *
     * @return supported IBFS language code
     */
    public final String getLanguage() {
        return language;
    }

    /**
     * Get the list of enabled languages.
     *
     * @return language list
     */
    public final ArrayList<IBFSLanguageObject> getLanglist() {
    	// Stays null if the service throws, so callers must handle a null list.
    	ArrayList<IBFSLanguageObject> langlist = null;

    	try{
        	langlist = IBFSService.getIBFSService().getEnabledLanguagesForDisplayLang(null);
    	}catch(IBFSException e){
    		logger.error(StringEscapeUtils.replaceCRLF(e.getLocalizedMessage()));
    	}
        return langlist;
    }

    public final String getInLang() {
        return inLang;
    }

    public final String getValidLang5() {
        return validLang5;
    }

    public final String getValidLang2() {
        return validLang2;
    }

    public final Locale getLocale() {
        return locale;
    }
}
