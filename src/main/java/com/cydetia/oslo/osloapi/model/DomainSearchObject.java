/*
 * Serializable holder for one domain's search match data: domain name and language, matched title,
 * summary and tag texts, and a display string. With NON_NULL inclusion, Jackson leaves out any
 * property still null when writing JSON.
 */
package com.cydetia.oslo.osloapi.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * 
 * Last level of search attributes, holding the matched search categories
 * and criteria results for a domain.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DomainSearchObject implements Serializable
{

    /**
     * Fixed value kept so serialized forms stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String domainName;
    private String domainLanguage;
    private String titleText;
    private String summaryText;
    /**
     * An array, returned and stored as-is, so callers share the same array object.
     */
    private String[] tagsText;
    private String display;

    /**
     * Needed so Jackson and other frameworks can build the object before calling setters.
     */
    public DomainSearchObject()
    {

    }

    public String getDomainName()
    {
        return domainName;
    }

    public void setDomainName(String domainName)
    {
        this.domainName = domainName;
    }

    public String getDomainLanguage()
    {
        return domainLanguage;
    }

    public void setDomainLanguage(String domainLanguage)
    {
        this.domainLanguage = domainLanguage;
    }

    public String getTitleText()
    {
        return titleText;
    }

    public void setTitleText(String titleText)
    {
        this.titleText = titleText;
    }

    public String getSummaryText()
    {
        return summaryText;
    }

    public void setSummaryText(String summaryText)
    {
        this.summaryText = summaryText;
    }

    public String[] getTagsText()
    {
        return tagsText;
    }

    public void setTagsText(String[] tagsText)
    {
        this.tagsText = tagsText;
    }

    public String getDisplay()
    {
        return display;
    }

    public void setDisplay(String display)
    {
        this.display = display;
    }

}
