package com.cydetia.ibfs.searcher;

/**
 * The kinds of rows of the search index: descriptions of repository items.
 */
public enum IBFSMagnifyRowType {
    /**
     * This is the only kind of row defined here.
     */
    RepositoryDesc,
}
