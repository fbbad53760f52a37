package com.cydetia.magnify.common;

/**
 * Stand-in for the search engine's (Magnify) thread manager: the search threads are the live
 * threads whose name starts with "Magnify"; they are interrupted when the webapp stops.
 */
public final class MagnifyThreadManager {
    static final String THREAD_NAME_PREFIX = "Magnify";

    private MagnifyThreadManager() {
    }

    /**
     * Interrupts every live search thread.
     */
    public static void shutDownAll() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith(THREAD_NAME_PREFIX)) {
                thread.interrupt();
            }
        }
    }
}
