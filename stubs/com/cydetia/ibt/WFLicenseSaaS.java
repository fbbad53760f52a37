package com.cydetia.ibt;

import com.cydetia.license.WFLicenseManager;
import com.cydetia.license.data.WFLicenseData;

/**
 * Stand-in for the SaaS licence strategy: the licence is the one the licence manager holds
 * (none, since the licence server always refuses).
 */
public final class WFLicenseSaaS implements WFLicenseStrategy {
    private static final WFLicenseSaaS INSTANCE = new WFLicenseSaaS();

    private WFLicenseSaaS() {
    }

    public static WFLicenseSaaS getInstance() {
        return INSTANCE;
    }

    @Override
    public WFLicenseData getLicense() {
        WFLicenseManager manager = WFLicenseManager.getInstance();
        return manager.isInitialized() ? manager.getLicense() : null;
    }
}
