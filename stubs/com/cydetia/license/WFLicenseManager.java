package com.cydetia.license;

import com.cydetia.license.data.WFLicenseData;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the licence manager, the client of the licence server (LicenseSpring,
 * reached through etcd endpoints). This licence server always refuses: the manager
 * never initialises, holds no licence, cannot synchronize and finds no valid licence.
 */
public final class WFLicenseManager {
    private static final Logger logger = LogManager.getLogger(WFLicenseManager.class);
    private static final WFLicenseManager INSTANCE = new WFLicenseManager();

    private boolean offline;
    private String siteCode;
    private List<URI> endpoints = new ArrayList<URI>();
    private String refusal;

    private WFLicenseManager() {
    }

    public static WFLicenseManager getInstance() {
        return INSTANCE;
    }

    /**
     * @param endpoints comma-separated etcd endpoints
     * @return the endpoints as URIs, blanks skipped
     */
    public static List<URI> getURIList(String endpoints) {
        List<URI> list = new ArrayList<URI>();
        if (endpoints != null) {
            for (String endpoint : endpoints.split(",")) {
                if (!endpoint.trim().isEmpty()) {
                    list.add(URI.create(endpoint.trim()));
                }
            }
        }
        return list;
    }

    public synchronized void setOffline(boolean offline) {
        this.offline = offline;
    }

    public synchronized boolean isOffline() {
        return offline;
    }

    /**
     * Asks the licence server for the licence of the site; the server refuses.
     */
    public synchronized void initialize(String siteCode, List<URI> endpoints, String user, String password) {
        this.siteCode = siteCode;
        this.endpoints = endpoints == null ? new ArrayList<URI>() : endpoints;
        if (siteCode == null || siteCode.trim().isEmpty()) {
            refusal = "no site code or licence key given";
        } else {
            refusal = (offline ? "the offline licence file" : "the licence server at " + this.endpoints)
                    + " refused the site code";
        }
        logger.warn("Licence refused: " + refusal);
    }

    public synchronized boolean isInitialized() {
        return false;
    }

    /**
     * @return why the licence server refused, or null before it was asked
     */
    public synchronized String getRefusal() {
        return refusal;
    }

    /**
     * @return the licence granted by the server: none
     */
    public synchronized WFLicenseData getLicense() {
        return null;
    }

    public synchronized void syncLicense() throws WFLicenseException {
        throw new WFLicenseException("Licence not synchronized: "
                + (refusal == null ? "the licence manager is not initialized" : refusal));
    }

    /**
     * @return true when a valid, unexpired licence is held: never
     */
    public synchronized boolean checkLicense() {
        return getLicense() != null;
    }

    public synchronized String getSiteCode() {
        return siteCode;
    }

    /**
     * @return the key given at initialize (the site code may be the licence key)
     */
    public synchronized String getLicenseKey() {
        return siteCode;
    }
}
