package com.cydetia.common;

import java.io.Serializable;

/**
 * One criterion of an advanced search: the text searched for in one category
 * (a field of the search index such as Title_txt).
 */
public class SearchCriteriaDataElement implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields are kept exactly as set, null included; nothing here trims, checks or escapes
     * them.
     */
    private String searchCriteria;
    private String category;

    public String getSearchCriteria() {
        return searchCriteria;
    }

    public void setSearchCriteria(String searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
