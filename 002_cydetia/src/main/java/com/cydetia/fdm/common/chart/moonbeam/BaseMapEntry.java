package com.cydetia.fdm.common.chart.moonbeam;

/**
 * A base map of the chart library: its name and its tile url template (with {z}, {x} and {y}).
 */
public class BaseMapEntry {

    private final String name;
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
