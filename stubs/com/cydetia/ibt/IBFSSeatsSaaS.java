package com.cydetia.ibt;

import com.cydetia.ibfs.IBFSSeatsStrategy;

/**
 * Stand-in for the SaaS seat strategy: seats counted on the licence the licence manager holds.
 */
public final class IBFSSeatsSaaS implements IBFSSeatsStrategy {
    private static final IBFSSeatsSaaS INSTANCE = new IBFSSeatsSaaS();

    private IBFSSeatsSaaS() {
    }

    public static IBFSSeatsSaaS getInstance() {
        return INSTANCE;
    }
}
