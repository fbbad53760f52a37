package com.cydetia.ibfs.searcher;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One search hit in a repository item: the fields of the search index that matched
 * (DomainName, DomainLanguage, Title_txt, Summary_txt, Tags_txt, display), highlighted.
 */
public class IBFSSearchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> fields = new LinkedHashMap<>();

    public void put(String name, Object value) {
        fields.put(name, value);
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
