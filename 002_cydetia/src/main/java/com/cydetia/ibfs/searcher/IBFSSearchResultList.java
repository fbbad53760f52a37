package com.cydetia.ibfs.searcher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The search hits found in one repository item.
 */
public class IBFSSearchResultList implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<IBFSSearchResult> resultList = new ArrayList<>();

    public List<IBFSSearchResult> getResultList() {
        return resultList;
    }

    public void add(IBFSSearchResult result) {
        resultList.add(result);
    }
}
