package com.cydetia.ibt;

import com.cydetia.license.data.WFLicenseData;

/**
 * Stand-in for the licence server's strategy interface: where the licence in force comes from.
 */
public interface WFLicenseStrategy {

    /**
     * @return the licence in force, or null when there is none
     */
    WFLicenseData getLicense();
}
