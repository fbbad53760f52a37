/*
 * Holds one running URL request. Its id, start time and basic URL are fixed when it is built,
 * while the request line with posted data, method, type and user request id are filled in later
 * through setters.
 */
package com.cydetia.monitor;

/**
 * One URL request while it runs: its id, start, URL and how it came.
 */
public class URLRequest {
    private final String urlID;
    private final long started;
    private final String basicUrl;
    /**
     * Set after construction; until then getReqLineWithPost returns null, and getUrlMethod and
     * getUrlType do the same for theirs.
     */
    private String reqLineWithPost;
    private String urlMethod;
    private String urlType;
    private String userRequestId;

    public URLRequest(String urlID, long started, String basicUrl) {
        this.urlID = urlID;
        this.started = started;
        this.basicUrl = basicUrl;
    }

    public String getUrlID() {
        return urlID;
    }

    public String getBasicUrl() {
        return basicUrl;
    }

    public String getReqLineWithPost() {
        return reqLineWithPost;
    }

    public void setReqLineWithPost(String reqLineWithPost) {
        this.reqLineWithPost = reqLineWithPost;
    }

    public String getUrlMethod() {
        return urlMethod;
    }

    public void setUrlMethod(String urlMethod) {
        this.urlMethod = urlMethod;
    }

    public String getUrlType() {
        return urlType;
    }

    public void setUrlType(String urlType) {
        this.urlType = urlType;
    }

    public void setUserRequestId(String userRequestId) {
        this.userRequestId = userRequestId;
    }
}
