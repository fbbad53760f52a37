package com.cydetia.webutil.esri;

/**
 * Class defines WebFOCUS ESRI Proxy streaming POST request parameters:
 * the target ArcGIS URL and the raw request body posted on unchanged
 * 
 */
public class WFESRIGisServiceStreamingPost extends WFESRIGisServiceGet {

    private final byte[] bytes;
    private final String contentType;

    public WFESRIGisServiceStreamingPost(String url, byte[] bytes, String contentType) {
        super(url);
        // A null body becomes an empty array, so getBytes never returns null and getContentLength
        // gives 0.
        this.bytes = (bytes != null) ? bytes : new byte[0];
        this.contentType = contentType;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getContentLength() {
        return bytes.length;
    }

    public String getContentType() {
        return contentType;
    }
}
