/*
 * Counts and times for one URL, one session or the web tier as a whole. A URL's figures are rolled
 * up in two steps: addURL counts the URL with its time, CPU and size, then addPerf adds its server
 * request figures and action times. Session monitors and the manager call both, in that order. The
 * counting methods are synchronized; the getters and setters are not.
 */
package com.cydetia.monitor;

/**
 * Performance figures of a URL, a session or the whole web tier: URL and
 * server request counts and times, in milliseconds.
 */
public class WFPerformanceData {
    /**
     * Times in milliseconds as from System.currentTimeMillis; 0 means not set yet.
     */
    protected long firstAction = 0;
    protected long lastAction = 0;
    protected long totalStartedURLCount = 0;
    protected long totalURLCount = 0;
    protected long totalURLTime = 0;
    protected long totalClientCPU = 0;
    protected long totalOutputSizeK = 0;
    /**
     * URLPerformanceData reads started above completed as server requests still open.
     */
    protected long totalStartedSrvCount = 0;
    protected long totalCompletedSrvCount = 0;
    protected long totalSrvTime = 0;
    protected long totalSrvDbmsCount = 0;
    protected long totalSrvDbmsTime = 0;

    /** @return the number of URLs started so far, this one included */
    public synchronized long bumpTotalStartedURLCount() {
        // Pre-increment, so the first call returns 1.
        return ++totalStartedURLCount;
    }

    /** Count one finished URL with its time, web tier CPU and output size. */
    public synchronized void addURL(long urlTime, long clientCPU, long outputSizeK) {
        totalURLCount++;
        totalURLTime += urlTime;
        totalClientCPU += clientCPU;
        totalOutputSizeK += outputSizeK;
    }

    /** Add the figures of a finished URL to these. */
    public synchronized void addPerf(WFPerformanceData urlPerf) {
        // Takes the earlier non-zero start. Ours 0 and the URL's 500 gives 500; ours 1000 and the
        // URL's 0 keeps 1000.
        if (firstAction == 0 || (urlPerf.firstAction != 0 && urlPerf.firstAction < firstAction)) {
            firstAction = urlPerf.firstAction;
        }
        lastAction = Math.max(lastAction, urlPerf.lastAction);
        // URL count, time, CPU and size are not added here; addURL does that.
        totalStartedSrvCount += urlPerf.totalStartedSrvCount;
        totalCompletedSrvCount += urlPerf.totalCompletedSrvCount;
        totalSrvTime += urlPerf.totalSrvTime;
        totalSrvDbmsCount += urlPerf.totalSrvDbmsCount;
        totalSrvDbmsTime += urlPerf.totalSrvDbmsTime;
    }

    public long getFirstAction() {
        return firstAction;
    }

    public void setFirstAction(long firstAction) {
        this.firstAction = firstAction;
    }

    public void setLastAction(long lastAction) {
        this.lastAction = lastAction;
    }

    public long getTotalURLTime() {
        return totalURLTime;
    }

    public long getTotalClientCPU() {
        return totalClientCPU;
    }

    public long getTotalOutputSizeK() {
        return totalOutputSizeK;
    }

    public long getTotalCompletedSrvCount() {
        return totalCompletedSrvCount;
    }

    public long getTotalSrvTime() {
        return totalSrvTime;
    }

    public long getTotalSrvDbmsCount() {
        return totalSrvDbmsCount;
    }

    public long getTotalSrvDbmsTime() {
        return totalSrvDbmsTime;
    }

    public String getStrFirstAction() {
        // Characters 6 to 13 of MM/dd HH:mm:ss.SSS are HH:mm:ss, so 03/14 09:05:07.123 shows as
        // 09:05:07.
        return firstAction == 0 ? "" : WFSessionMonitorBase.getFormattedTime(firstAction).substring(6, 14);
    }

    public String getStrLastAction() {
        return lastAction == 0 ? "" : WFSessionMonitorBase.getFormattedTime(lastAction).substring(6, 14);
    }

    public String getStrURLRequests() {
        return Long.toString(totalURLCount);
    }

    public String getStrAvgURLTime() {
        return average(totalURLTime, totalURLCount);
    }

    public String getStrSrvRequests() {
        return Long.toString(totalCompletedSrvCount);
    }

    public String getStrAvgSrvTime() {
        return average(totalSrvTime, totalCompletedSrvCount);
    }

    public String getStrAvgSrvDbmsTime() {
        return average(totalSrvDbmsTime, totalSrvDbmsCount);
    }

    private static String average(long totalTime, long count) {
        // Integer milliseconds, then seconds: 2500 over 2 gives 1250, shown as 1.250; with no
        // count, "-".
        return count == 0 ? "-" : WFSessionMonitorBase.getFormattedTimeUsed(totalTime / count);
    }
}
