package com.cydetia.fdm.common.chart.moonbeam;

/**
 * A base map that charts draw maps on: a tile URL template with {z}, {x} and {y}.
 */
public class BaseMapEntry {

    private final String name;
    /**
     * The {z}, {x} and {y} placeholders stay in the URL; nothing here fills them in.
     */
    private final String mapUrl;

    public BaseMapEntry(String name, String mapUrl) {
        this.name = name;
        this.mapUrl = mapUrl;
    }

    public String getName() {
        return name;
    }

    public String getMapUrl() {
        return mapUrl;
    }
}
