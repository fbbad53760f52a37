package com.cydetia.ibfs;

/**
 * Stand-in for the repository service's seat-counting strategy interface.
 */
public interface IBFSSeatsStrategy {
}
