/*
 * Sums the page figures a session's browser posts as JSON, and reports them with the URL and
 * server-request totals inherited from WFPerformanceData as one ordered JSON object.
 * addBrowserPerf writes and getPerfDataAsJson reads, both synchronized on the instance, while the
 * getters read the counters without the lock. The browser array and BROWSER_FIGURES share one
 * order, so each getter reads its figure by position.
 */
package com.cydetia.monitor;

import com.cydetia.json.JSONObject;
import com.cydetia.json.util.JSONObjectOrdered;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Performance figures of one session: its URLs and server requests, and the
 * page figures that the browser posts (area js_perf of WFClientTrace).
 */
public class WFSessionPerformanceData extends WFPerformanceData {
    /**
     * One mapper is shared by all sessions; it is used only to parse.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /** The browser figures, by the names the browser posts them under. */
    static final String[] BROWSER_FIGURES = {"firstContentfulPaint", "mileStoneTime", "fetchedReqs",
        "preRequestTime", "requestTime", "responseTime", "fetchedSize", "largeFetchedSize", "largeFetchedTime",
        "cachedReqs", "cachedSize", "extRequests", "extDuration"};

    private long numPerfPosted;
    private long numberBrowserPerfPosted;
    private long numberContentfulPaint;
    private long numberMileStone;
    /**
     * browser[i] is the running sum for BROWSER_FIGURES[i], so reordering the names array shifts
     * what every getter returns.
     */
    private final long[] browser = new long[BROWSER_FIGURES.length];

    /**
     * Add one post of browser figures: each figure it names is summed; a paint or
     * milestone time counts one more paint or milestone.
     *
     * @param perfJson the posted JSON text
     * @throws java.io.IOException when the text is no JSON object
     */
    synchronized void addBrowserPerf(String perfJson) throws java.io.IOException {
        JsonNode node = mapper.readTree(perfJson);
        // An array or number posted as text is rejected here, before any counter changes.
        if (node == null || !node.isObject()) {
            throw new java.io.IOException("not a JSON object");
        }
        // Every object post counts here, even one with no known figure: {"foo":1} raises
        // numPerfPosted but not numberBrowserPerfPosted.
        numPerfPosted++;
        boolean browserFigures = false;
        for (int i = 0; i < BROWSER_FIGURES.length; i++) {
            JsonNode value = node.get(BROWSER_FIGURES[i]);
            // Non-numeric values are skipped, and asLong drops fractions, so 12.7 adds 12.
            if (value != null && value.isNumber()) {
                browser[i] += value.asLong();
                browserFigures = true;
            }
        }
        // has() counts the key even when its value was skipped above, so
        // {"firstContentfulPaint":"x"} raises numberContentfulPaint and adds nothing to
        // browser[0].
        if (node.has("firstContentfulPaint")) {
            numberContentfulPaint++;
        }
        if (node.has("mileStoneTime")) {
            numberMileStone++;
        }
        if (browserFigures) {
            numberBrowserPerfPosted++;
        }
    }

    /** @return the session's figures as JSON */
    public synchronized JSONObject getPerfDataAsJson() {
        // The ordered object keeps keys in put order, so the session totals come before the
        // browser sums.
        JSONObject obj = new JSONObjectOrdered();
        try {
            obj.put("firstAction", getStrFirstAction());
            obj.put("lastAction", getStrLastAction());
            obj.put("startedURLs", totalStartedURLCount);
            obj.put("URLs", totalURLCount);
            obj.put("URLTime", totalURLTime);
            obj.put("clientCPU", totalClientCPU);
            obj.put("outputSizeK", totalOutputSizeK);
            obj.put("srvRequests", totalCompletedSrvCount);
            obj.put("srvTime", totalSrvTime);
            obj.put("srvDbmsRequests", totalSrvDbmsCount);
            obj.put("srvDbmsTime", totalSrvDbmsTime);
            obj.put("numPerfPosted", numPerfPosted);
            obj.put("numberBrowserPerfPosted", numberBrowserPerfPosted);
            obj.put("numberContentfulPaint", numberContentfulPaint);
            obj.put("numberMileStone", numberMileStone);
            for (int i = 0; i < BROWSER_FIGURES.length; i++) {
                obj.put(BROWSER_FIGURES[i], browser[i]);
            }
        } catch (Exception e) {
            // a figure that does not go in is left out
        }
        // If a put throws, the keys put before it are still returned.
        return obj;
    }

    public long getBrowser_numPerfPosted() {
        return numPerfPosted;
    }

    public long getBrowser_numberBrowserPerfPosted() {
        return numberBrowserPerfPosted;
    }

    public long getBrowser_numberContentfulPaint() {
        return numberContentfulPaint;
    }

    public long getBrowser_firstContentfulPaint() {
        // The sum of firstContentfulPaint over all posts; numberContentfulPaint counts the posts
        // that named it.
        return browser[0];
    }

    public long getBrowser_numberMileStone() {
        return numberMileStone;
    }

    public long getBrowser_mileStoneTime() {
        return browser[1];
    }

    /**
     * From here on each index follows the position of the name in BROWSER_FIGURES.
     */
    public long getBrowser_fetchedReqs() {
        return browser[2];
    }

    public long getBrowser_preRequestTime() {
        return browser[3];
    }

    public long getBrowser_requestTime() {
        return browser[4];
    }

    public long getBrowser_responseTime() {
        return browser[5];
    }

    public long getBrowser_fetchedSize() {
        return browser[6];
    }

    public long getBrowser_largeFetchedSize() {
        return browser[7];
    }

    public long getBrowser_largeFetchedTime() {
        return browser[8];
    }

    public long getBrowser_cachedReqs() {
        return browser[9];
    }

    public long getBrowser_cachedSize() {
        return browser[10];
    }

    public long getBrowser_extRequests() {
        return browser[11];
    }

    public long getBrowser_extDuration() {
        // The last figure, extDuration, is the sum of every extDuration posted.
        return browser[12];
    }
}
