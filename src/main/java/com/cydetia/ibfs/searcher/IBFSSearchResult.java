package com.cydetia.ibfs.searcher;

import com.cydetia.json.JSONObject;

/**
 * One search hit in a repository item: the fields of the search index that matched
 * (DomainName, DomainLanguage, Title_txt, Summary_txt, Tags_txt, display), highlighted.
 */
public class IBFSSearchResult {

    private final JSONObject jsonObject = new JSONObject();

    /**
     * @param name a field name
     * @param value a String, or a JSONArray for a field of several values
     */
    public void put(String name, Object value) {
        // Because putSafe is used, a null removes the field and a non-finite number is silently
        // dropped.
        jsonObject.putSafe(name, value);
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
