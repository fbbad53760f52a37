/*
 * Stand-in for the repository service's language topic: the languages enabled (setting
 * IBFS_ENABLED_LANGUAGES, five-letter names separated by commas; all known languages when unset)
 * and the language of a session.
 */
package com.cydetia.ibfs;

import com.cydetia.common.ApplicationValues;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.ibfs.languages.IBFSLanguageObject;
import com.cydetia.ibfs.languages.IBFSLanguages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IBFSLangTopic {

    static final String ENABLED_SETTING = "IBFS_ENABLED_LANGUAGES";

    private final IBFSService service;

    IBFSLangTopic(IBFSService service) {
        this.service = service;
    }

    /**
     * @param displayLang the language the descriptions are shown in (they are kept in one)
     * @return the enabled languages
     */
    public ArrayList<IBFSLanguageObject> getEnabledLanguagesForDisplayLang(String displayLang) throws IBFSException {
        String setting = ApplicationValues.getIBIInitParameter(ENABLED_SETTING);
        ArrayList<IBFSLanguageObject> list = new ArrayList<>();
        List<String> enabled = setting == null || setting.trim().isEmpty() ? null
                : Arrays.asList(setting.replace(" ", "").split(","));
        for (IBFSLanguageObject lang : IBFSLanguages.getLanguages()) {
            if (enabled == null || enabled.contains(lang.getName())) {
                list.add(lang);
            }
        }
        return list;
    }

    /**
     * @param lang a requested language, five- or two-letter
     * @return the enabled language that fits it best; the first enabled one if none fits
     */
    public String getValidLangFor(String lang) throws IBFSException {
        String valid = IBFSLanguages.getValidLangFor(lang);
        List<IBFSLanguageObject> enabled = getEnabledLanguagesForDisplayLang(null);
        for (IBFSLanguageObject o : enabled) {
            if (o.getName().equals(valid)) {
                return valid;
            }
        }
        return enabled.isEmpty() ? IBFSLanguages.DEFAULT_LANGUAGE : enabled.get(0).getName();
    }

    /**
     * @return the language of the session
     */
    public String getLanguage(String sessionId) throws IBFSException {
        return service.getSessTopic().getSession(sessionId).getLanguage();
    }
}
