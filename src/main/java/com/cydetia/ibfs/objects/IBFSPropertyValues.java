package com.cydetia.ibfs.objects;

/**
 * Values of the repository's item properties (the PGXType of a bundle).
 */
public enum IBFSPropertyValues {
    WORKBOOK("workbook"),
    Visualization("visualization"),
    ;

    private final String value;

    IBFSPropertyValues(String value) {
        this.value = value;
    }

    /**
     * This is the lower-case text stored in the property, not the constant's name.
     */
    public String getValue() {
        return value;
    }
}
