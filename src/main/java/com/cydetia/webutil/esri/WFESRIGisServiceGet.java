package com.cydetia.webutil.esri;

/**
 * Class defines WebFOCUS ESRI Proxy GET request parameters:
 * the target ArcGIS URL, as the client sent it in the query string
 * (optionally followed by ",token" for a client token)
 * 
 */
public class WFESRIGisServiceGet {

    /**
     * Kept as the query string arrived, including any trailing ",token" part; nothing here splits
     * it off.
     */
    private String url;

    public WFESRIGisServiceGet(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
