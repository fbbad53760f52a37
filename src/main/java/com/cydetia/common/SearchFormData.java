package com.cydetia.common;

import java.io.Serializable;

/**
 * The form of an advanced search, posted as JSON: the criteria, the workspaces searched
 * (a path filter), the CSS class of the highlighting, whether bundle content is searched
 * and the extensions left out.
 */
public class SearchFormData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept as given, not copied, and null when the posted form carries no criteria.
     */
    private SearchCriteriaDataElement[] searchCriteriaDataElements;
    private String cssIdentifier;
    /**
     * FALSE by default, so a form posted without the flag means no bundle content;
     * setBundleContent(null) can still make it null.
     */
    private Boolean bundleContent = Boolean.FALSE;
    private String excludeExt;
    private String workspaces;

    public SearchCriteriaDataElement[] getSearchCriteriaDataElements() {
        return searchCriteriaDataElements;
    }

    public void setSearchCriteriaDataElements(SearchCriteriaDataElement[] searchCriteriaDataElements) {
        this.searchCriteriaDataElements = searchCriteriaDataElements;
    }

    public String getCssIdentifier() {
        return cssIdentifier;
    }

    public void setCssIdentifier(String cssIdentifier) {
        this.cssIdentifier = cssIdentifier;
    }

    public Boolean getBundleContent() {
        return bundleContent;
    }

    public void setBundleContent(Boolean bundleContent) {
        this.bundleContent = bundleContent;
    }

    public String getExcludeExt() {
        return excludeExt;
    }

    public void setExcludeExt(String excludeExt) {
        this.excludeExt = excludeExt;
    }

    public String getWorkspaces() {
        return workspaces;
    }

    public void setWorkspaces(String workspaces) {
        this.workspaces = workspaces;
    }
}
