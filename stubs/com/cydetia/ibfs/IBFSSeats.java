package com.cydetia.ibfs;

/**
 * Stand-in for the repository service's seat counter: it counts with the strategy that the
 * context listener sets.
 */
public final class IBFSSeats {
    private static volatile IBFSSeatsStrategy strategy;

    private IBFSSeats() {
    }

    public static void setSeatsStrategy(IBFSSeatsStrategy seatsStrategy) {
        strategy = seatsStrategy;
    }

    public static IBFSSeatsStrategy getSeatsStrategy() {
        return strategy;
    }
}
