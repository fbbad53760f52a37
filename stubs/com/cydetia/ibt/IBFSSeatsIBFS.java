package com.cydetia.ibt;

import com.cydetia.ibfs.IBFSSeatsStrategy;

/**
 * Stand-in for the on-premises seat strategy: seats counted on the licence in force.
 */
public final class IBFSSeatsIBFS implements IBFSSeatsStrategy {
    private static final IBFSSeatsIBFS INSTANCE = new IBFSSeatsIBFS();

    private IBFSSeatsIBFS() {
    }

    public static IBFSSeatsIBFS getInstance() {
        return INSTANCE;
    }
}
