package com.cydetia.ibfs.objects;

import java.util.ArrayList;
import java.util.Map;

/**
 * A managed-reporting object of the repository: a folder or item of the content tree,
 * with its summary, creation time, translated descriptions and the reporting server
 * and application it runs against.
 */
public class IBFSMRObject extends IBFSFile {

    private static final long serialVersionUID = 1L;

    private String summary;
    private String defaultLng;
    /**
     * Raw lists of [description, summary]. The map is kept as passed, so later changes by the
     * caller show here.
     */
    private Map<String, ArrayList> nlsValues;
    private long createdOn;
    private String effectiveRSName;
    private String effectiveAppName;

    /**
     * Through IBFSFile, a managed-reporting object also carries content and a charset.
     */
    public IBFSMRObject(String fullPath, boolean container) {
        super(fullPath, container);
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDefaultLng() {
        return defaultLng;
    }

    public void setDefaultLng(String defaultLng) {
        this.defaultLng = defaultLng;
    }

    /**
     * @return by language, the list [description, summary]; null if there is none
     */
    public Map<String, ArrayList> getNlsValues() {
        return nlsValues;
    }

    public void setNlsValues(Map<String, ArrayList> nlsValues) {
        this.nlsValues = nlsValues;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public String getEffectiveRSName() {
        return effectiveRSName;
    }

    public void setEffectiveRSName(String effectiveRSName) {
        this.effectiveRSName = effectiveRSName;
    }

    public String getEffectiveAppName() {
        return effectiveAppName;
    }

    public void setEffectiveAppName(String effectiveAppName) {
        this.effectiveAppName = effectiveAppName;
    }
}
