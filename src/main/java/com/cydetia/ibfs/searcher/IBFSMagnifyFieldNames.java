package com.cydetia.ibfs.searcher;

/**
 * The fields of the search index, by their names in the index.
 */
public enum IBFSMagnifyFieldNames {
    Title_txt("Title_txt"),
    Summary_txt("Summary_txt"),
    Tags_txt("Tags_txt"),
    CreatedOn("CreatedOn"),
    LastModifiedOn("LastModifiedOn"),
    ;

    private final String fieldName;

    IBFSMagnifyFieldNames(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * This is the name exactly as the index spells it, which equals the constant's name.
     */
    public String getFieldName() {
        return fieldName;
    }
}
