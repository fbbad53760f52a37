package com.cydetia.ibfs;

import com.cydetia.ibt.WFLicense;

/**
 * Stand-in for the repository service's helpers.
 */
public final class IBFSServiceUtil {

    private IBFSServiceUtil() {
    }

    /**
     * @return whether the licence in force is the vendor's own (internal) licence: only with a
     *         licence in force, and the stand-in licence server grants none
     */
    public static boolean isIBILicense() {
        return WFLicense.getStaticLicense() != null;
    }
}
