package com.cydetia.monitor;

/**
 * Performance figures of the URL that the current thread serves.
 */
public class URLPerformanceData extends WFPerformanceData {
    /**
     * One per thread. initPerf replaces it and nothing here clears it, so a reused thread keeps
     * the last URL's figures until the next initPerf.
     */
    private static final ThreadLocal<URLPerformanceData> current = new ThreadLocal<URLPerformanceData>();

    private String bySlot;
    private String ibfsSessionId;

    private URLPerformanceData(String urlId) {
        // The URL id serves as bySlot, the name of the URL's trace files.
        this.bySlot = urlId;
    }

    /**
     * Start the figures of a new URL on this thread.
     *
     * @param urlId the URL id, also the name of its trace files
     * @return the new figures
     */
    public static URLPerformanceData initPerf(String urlId) {
        URLPerformanceData perf = new URLPerformanceData(urlId);
        current.set(perf);
        return perf;
    }

    /** @return the figures of the URL this thread serves, or null */
    public static URLPerformanceData getPerf() {
        return current.get();
    }

    public String getBySlot() {
        return bySlot;
    }

    public void setBySlot(String bySlot) {
        this.bySlot = bySlot;
    }

    public void setIBFSSessionId(String ibfsSessionId) {
        this.ibfsSessionId = ibfsSessionId;
    }

    /** @return true while a server request of this URL has not ended */
    public boolean hasOpenSrvRequests() {
        // True while more server requests have started than have completed.
        return totalStartedSrvCount > totalCompletedSrvCount;
    }
}
