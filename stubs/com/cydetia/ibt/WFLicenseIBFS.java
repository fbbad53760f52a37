package com.cydetia.ibt;

import com.cydetia.license.data.WFLicenseData;

/**
 * Stand-in for the on-premises licence strategy, where the repository service holds the
 * licence it got from the licence server. That server always refuses, so there is none.
 */
public final class WFLicenseIBFS implements WFLicenseStrategy {
    private static final WFLicenseIBFS INSTANCE = new WFLicenseIBFS();

    private WFLicenseIBFS() {
    }

    public static WFLicenseIBFS getInstance() {
        return INSTANCE;
    }

    @Override
    public WFLicenseData getLicense() {
        return null;
    }
}
