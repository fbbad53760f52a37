package com.cydetia.monitor;

import com.cydetia.common.ApplicationValues;

import ibi.gen.IBIThisGen;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The monitors of the live sessions, and the web tier's own figures: URLs
 * started and finished, and time spent by function.
 * The trace folders lie under the setting IBI_SESSION_TRACE_FOLDER
 * (default target/sessiontraces, under the folder the server started in).
 */
public class WFMonitorManager {
    /** The user of a session that nobody signed in to. */
    public static final String ANONYMOUS = "anonymous";
    static final String TRACE_FOLDER_SETTING = "IBI_SESSION_TRACE_FOLDER";
    private static final String DEFAULT_TRACE_FOLDER = "target/sessiontraces";
    /**
     * Created once, when the class loads.
     */
    private static final WFMonitorManager instance = new WFMonitorManager();

    /**
     * Keyed by repository session id; requests of many sessions add and remove entries at once.
     */
    private final Map<String, WFSessionMonitor> monitors = new ConcurrentHashMap<String, WFSessionMonitor>();
    private final WFPerformanceData perf = new WFPerformanceData();
    /**
     * For each function, [0] counts the calls and [1] sums their time.
     */
    private final Map<String, long[]> functionCounts = new ConcurrentHashMap<String, long[]>();

    private WFMonitorManager() {
    }

    public static WFMonitorManager getInstance() {
        return instance;
    }

    /**
     * The monitor of a session; the first call for a session makes it, for the
     * user of the request that the thread serves.
     *
     * @param sessionId a repository session id
     * @return its monitor, or null for no session
     */
    public WFSessionMonitor getSessionMonitor(String sessionId) {
        // A null or empty id gets no monitor.
        if (sessionId == null || sessionId.isEmpty()) {
            return null;
        }
        // computeIfAbsent makes at most one monitor per id, even when two requests race; the user
        // and browser come from whichever request makes it.
        return monitors.computeIfAbsent(sessionId, id -> {
            // Off a Spring request thread there are no request attributes; the user is then
            // anonymous and the browser null.
            RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
            HttpServletRequest request = attributes instanceof ServletRequestAttributes
                    ? ((ServletRequestAttributes) attributes).getRequest() : null;
            String user = request == null ? null : request.getRemoteUser();
            return new WFSessionMonitor(id, user == null ? ANONYMOUS : user,
                    request == null ? null : request.getHeader("User-Agent"));
        });
    }

    /** @return the live monitor with this monitor id, or null */
    WFSessionMonitor findSessionMonitor(String monitorId) {
        // A linear scan by encoded id, because the map is keyed by the raw id.
        for (WFSessionMonitor mon : monitors.values()) {
            if (mon.getEncodedSessionId().equals(monitorId)) {
                return mon;
            }
        }
        return null;
    }

    /** Forget the monitor of a session that ended; its trace folder stays. */
    void sessionEnded(String sessionId) {
        monitors.remove(sessionId);
    }

    /** @return the figures of all URLs */
    public WFPerformanceData getPerf() {
        return perf;
    }

    /** Count one call of a function, and its time. */
    public void bumpGlobalFunctionCounts(String function, long time) {
        // The array is made once per function; the lock on it keeps the call count and the summed
        // time consistent with each other.
        long[] counts = functionCounts.computeIfAbsent(function, f -> new long[2]);
        synchronized (counts) {
            counts[0]++;
            counts[1] += time;
        }
    }

    /** Add a finished URL's figures to the web tier's totals. */
    public void postUrlPerfToSlots(WFSessionMonitor sessionMon, URLPerformanceData urlPerf) {
        // A URL without figures adds nothing.
        if (urlPerf == null) {
            return;
        }
        perf.addURL(urlPerf.getTotalURLTime(), urlPerf.getTotalClientCPU(), urlPerf.getTotalOutputSizeK());
        perf.addPerf(urlPerf);
    }

    /**
     * @param sessionMon a session monitor
     * @param type the kind of trace (URL: the reporting server calls of the URL)
     * @return the file that the current URL's server calls are traced to, or null
     *         while the session does not trace at DEBUG or above
     */
    public static String getTracePath(WFSessionMonitor sessionMon, String type) {
        // Needs DEBUG or above, while getTracePathForExtension only needs the session logger on.
        if (sessionMon == null || !sessionMon.isTraceingAtOrAbove(WFTraceLevel.DEBUG)) {
            return null;
        }
        return getTracePathForExtension(sessionMon, type, "trace");
    }

    /**
     * @return the file of the current URL with this extension in the session's
     *         trace folder, or null while the session does not trace
     */
    public static String getTracePathForExtension(WFSessionMonitor sessionMon, String type, String extension) {
        URLPerformanceData urlPerf = URLPerformanceData.getPerf();
        if (sessionMon == null || !sessionMon.isSessionLoggerEnabled() || urlPerf == null) {
            return null;
        }
        // e.g. bySlot u12 gives u12.trace for type URL, and X_u12.trace for type X.
        String name = "URL".equals(type) ? urlPerf.getBySlot() : type + '_' + urlPerf.getBySlot();
        return sessionMon.getSessionLogFolder() + '/' + name + '.' + extension;
    }

    /** @return the folder that holds the trace folders, one sub-folder per day */
    static File getTraceRoot() {
        String folder = ApplicationValues.getIBIInitParameter(TRACE_FOLDER_SETTING);
        // A blank setting falls back to the default; the value is trimmed.
        if (folder == null || folder.trim().isEmpty()) {
            folder = DEFAULT_TRACE_FOLDER;
        }
        // A relative folder resolves against the working directory the server started in.
        return new File(folder.trim()).getAbsoluteFile();
    }

    static String getBuild() {
        String release = IBIThisGen.getRelease_Number_static();
        // unknown stands in when no release number is known.
        return release == null ? "unknown" : release;
    }
}
