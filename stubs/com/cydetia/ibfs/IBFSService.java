package com.cydetia.ibfs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.cydetia.common.ApplicationValues;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.ibfs.languages.IBFSLanguageObject;
import com.cydetia.ibfs.languages.IBFSLanguages;
import com.cydetia.security.WFNeutralSecurityUtils;

import ibi.webfoc.wfutil.WFContext;

/**
 * Stand-in for the repository service (IBFS). Its repository session is the HTTP session of
 * the request: the service keeps, per session id, what it was told about that session, and
 * forgets it on sign-off.
 */
public final class IBFSService {
    private static final IBFSService INSTANCE = new IBFSService();

    /** session id to what the service holds for the session */
    private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<String, Map<String, Object>>();

    private IBFSService() {
    }

    public static IBFSService getIBFSService() {
        return INSTANCE;
    }

    /**
     * @return what the service holds for the session, created on first use
     */
    Map<String, Object> getSessionData(String sessionId) {
        return sessions.computeIfAbsent(sessionId, k -> new ConcurrentHashMap<String, Object>());
    }

    /**
     * Signs the repository session off: the service forgets it.
     */
    public void signOff(String sessionId) {
        if (sessionId != null) {
            sessions.remove(sessionId);
        }
    }

    /**
     * A copy of the service's reporting-server context: its variables are the settings of the
     * web tier (ApplicationValues). The arguments (session, request, extension) are not used by
     * the stand-in.
     */
    public WFContext getContextCopy(Object session, Object request, Object extension) {
        Map<String, String> values = new HashMap<String, String>();
        for (String name : Collections.list(ApplicationValues.getIBIInitParameterNames())) {
            String value = ApplicationValues.getIBIInitParameter(name);
            if (value != null) {
                values.put(name, value);
            }
        }
        return new WFContext(values);
    }

    /**
     * The service as seen from a repository session; the stand-in has one service for all.
     */
    public static IBFSService getIBFSService(String sessionId) {
        return INSTANCE;
    }

    /**
     * @return the value of a reporting-server variable: the web tier's setting of that name
     */
    public String getVarValue(String name) {
        return ApplicationValues.getIBIInitParameter(name);
    }

    /**
     * @param displayLang the language of the descriptions (the stand-in gives each in its own)
     * @return the languages the repository has enabled: all it knows
     */
    public ArrayList<IBFSLanguageObject> getEnabledLanguagesForDisplayLang(String displayLang) throws IBFSException {
        return new ArrayList<IBFSLanguageObject>(IBFSLanguages.getLanguages());
    }

    /**
     * @return whether users may pick among more than one language
     */
    public boolean isDynamicLanguagesEnabled() {
        return IBFSLanguages.getLanguages().size() > 1;
    }

    /**
     * @return the enabled 5-letter language that fits the given one (2 or 5 letters), else the default
     */
    public String getValidLangFor(String lang) throws IBFSException {
        return IBFSLanguages.getValidLangFor(lang);
    }

    /**
     * @return each enabled 5-letter language to its 2-letter code
     */
    public Map<String, String> get5to2LanguageMap() throws IBFSException {
        Map<String, String> map = new HashMap<String, String>();
        for (IBFSLanguageObject language : IBFSLanguages.getLanguages()) {
            map.put(language.getName(), language.getName2());
        }
        return map;
    }

    /**
     * Sets the language of the repository session.
     */
    public void setLanguage(String sessionId, String lang5) throws IBFSException {
        getSessionData(sessionId).put("language", getValidLangFor(lang5));
    }

    /**
     * @return the language of the repository session, else the default language
     */
    public String getLanguage(String sessionId) throws IBFSException {
        Object language = sessionId == null ? null : getSessionData(sessionId).get("language");
        return language == null ? IBFSLanguages.DEFAULT_LANGUAGE : language.toString();
    }

    /**
     * @return whether the user of the session may change their own password: a signed-in user may
     */
    public boolean canChangeOwnPassword(String sessionId) throws IBFSException {
        return sessionId != null && !WFNeutralSecurityUtils.isAnonymousUser();
    }
}
