package com.cydetia.ibfs.searcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The search hits found in one repository item.
 */
public class IBFSSearchResultList {

    private final List<IBFSSearchResult> resultList = new ArrayList<>();

    /**
     * This is the live list, never null, and empty when there are no hits.
     */
    public List<IBFSSearchResult> getResultList() {
        return resultList;
    }

    public void add(IBFSSearchResult result) {
        resultList.add(result);
    }
}
