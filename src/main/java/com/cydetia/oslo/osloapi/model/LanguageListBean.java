/*
 * Serializable holder for a list of LanguageBean entries together with the current language and a
 * language tag. All values are stored as given, with no checks.
 */
package com.cydetia.oslo.osloapi.model;

import java.io.Serializable;
import java.util.ArrayList;

public class LanguageListBean implements Serializable
{
    private static final long serialVersionUID = 7597495208163430555L;
    private String currentLanguage;
    private String languageTag;
    /**
     * Null until set; the getter returns the same list object that was stored.
     */
    private ArrayList<LanguageBean> languages;

    public ArrayList<LanguageBean> getLanguages()
    {
        return languages;
    }

    public void setLanguages(ArrayList<LanguageBean> languages)
    {
        this.languages = languages;
    }

    public String getCurrentLanguage()
    {
        return currentLanguage;
    }

    public void setCurrentLanguage(String currentLanguage)
    {
        this.currentLanguage = currentLanguage;
    }

    /**
     * @return the languageTag
     */
    public String getLanguageTag()
    {
        return languageTag;
    }

    /**
     * @param languageTag the languageTag to set
     */
    public void setLanguageTag(String languageTag)
    {
        this.languageTag = languageTag;
    }

}
