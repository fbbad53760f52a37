package com.cydetia.config;

/**
 * Configuration variables known under two spellings: the constant's name (the upper case form) and
 * {@link #getName()}, the spelling the settings use.
 */
public enum WFConfigVar {

    /** IE strict mode */
    IBI_IE_STRICT("IBI_IE_Strict"),
    /** ESRI on premise server */
    IBI_ESRI_ON_PREMISE("IBI_ESRI_On_Premise"),
    /** the repository session cookie name */
    IBI_JSESSIONID_NAME("IBI_JSESSIONID_NAME");

    private final String name;

    WFConfigVar(String name) {
        this.name = name;
    }

    /**
     * @return the spelling the settings use
     */
    public String getName() {
        return name;
    }

    /**
     * @param varName a name in either spelling, any case
     * @return the variable or null if unknown
     */
    public static WFConfigVar getVar(String varName) {
        if (varName == null) {
            return null;
        }
        for (WFConfigVar var : values()) {
            // var.name is the field, the settings spelling, and var.name() the constant's name;
            // both ignore case, so 'ibi_ie_strict' and 'IBI_IE_Strict' both give IBI_IE_STRICT.
            if (var.name().equalsIgnoreCase(varName) || var.name.equalsIgnoreCase(varName)) {
                return var;
            }
        }
        return null;
    }
}
