package com.cydetia.license;

/**
 * Stand-in for the licence server's list of product features that a licence counts: a code
 * and the name shown to people.
 */
public enum WFProductFeature {
    WFEXPRESS("WFEXPRESS", "WebFOCUS Express"),
    DB2WEBQUERY("DB2WEBQUERY", "DB2 Web Query"),
    WFAPPSEDITION("WFAPPSEDITION", "WebFOCUS Apps Edition"),
    WFINFODIS("WFINFODIS", "InfoDiscovery"),
    INFOASSIST("INFOASSIST", "InfoAssist"),
    LEGACYTOOLS("LEGACYTOOLS", "Legacy Tools"),
    REPORTBROKER("REPORTBROKER", "ReportCaster"),
    DASHBOARD("DASHBOARD", "Dashboard");

    private final String code;
    private final String name;

    WFProductFeature(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
