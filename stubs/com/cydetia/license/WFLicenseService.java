// Stand-in for the licence server's seat service (named users per feature code of the licence).
// The licence server always refuses: the manager holds no licence, so every call is refused
// with the manager's reason.
package com.cydetia.license;

import com.cydetia.license.data.WFLicenseMessage;

import java.util.List;

public class WFLicenseService {

    private final WFLicenseManager manager;

    public WFLicenseService(WFLicenseManager manager) {
        this.manager = manager;
    }

    private WFLicenseException refusal(String what) {
        String reason = manager.getRefusal() == null ? "the licence manager is not initialized" : manager.getRefusal();
        return new WFLicenseException(what + " refused: " + reason,
                new WFLicenseMessage(403, what + " refused: no licence is held (" + reason + ")"));
    }

    /**
     * Gives the user a seat of the feature: refused.
     */
    public boolean add(String user, String feature) {
        if (manager.getLicense() == null) {
            throw refusal("Seat of " + feature + " for " + user);
        }
        return false;
    }

    /**
     * Takes the user's seat of the feature away: refused.
     */
    public boolean remove(String user, String feature) {
        if (manager.getLicense() == null) {
            throw refusal("Removing the seat of " + feature + " from " + user);
        }
        return false;
    }

    /**
     * @return the users holding seats of the feature: refused
     */
    public List<String> get(String feature) {
        if (manager.getLicense() == null) {
            throw refusal("Listing the seats of " + feature);
        }
        return null;
    }
}
