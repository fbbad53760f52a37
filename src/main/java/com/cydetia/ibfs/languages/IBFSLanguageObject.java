package com.cydetia.ibfs.languages;

import java.io.Serializable;

/**
 * A language of the repository: its five-letter name ({@code en_US}), its two-letter name
 * ({@code en}) and its description.
 */
public class IBFSLanguageObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The name is the key in IBFSLanguages. name2 serves the two-letter fallback there.
     */
    private final String name;
    private final String name2;
    private final String description;

    public IBFSLanguageObject(String name, String name2, String description) {
        this.name = name;
        this.name2 = name2;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getName2() {
        return name2;
    }

    public String getDescription() {
        return description;
    }
}
