package com.cydetia.ibfs.objects;

/**
 * Names of the properties that the repository keeps for an item, and the value that turns a flag on.
 */
public enum IBFSPropertyNames {
    PGXType,
    LinkToPath,
    tool,
    InsightDesigner,
    ;

    /**
     * The same text turns on every flag property here, so compare with this value rather than with
     * a Boolean.
     */
    public String getTurnedOnValue() {
        return "true";
    }
}
