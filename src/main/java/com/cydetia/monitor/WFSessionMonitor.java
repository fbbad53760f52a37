package com.cydetia.monitor;

import com.cydetia.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The monitor of one repository session: its performance figures, its open
 * URLs, and, while the session is traced, its trace folder. The folder holds
 * the trace files session.N.trace, one line per event:
 * {@code MM/dd HH:mm:ss.SSS LEVEL [URLn] text}; the lines of a stack trace or a
 * many-line text follow, each indented by four blanks. The folder also holds the
 * output and headers that URLs sent while the session traced at OUTPUT or above.
 */
public class WFSessionMonitor extends WFSessionMonitorBase {
    static final String TRACE_FILE_PREFIX = "session.";
    static final String TRACE_FILE_SUFFIX = ".trace";
    static final String NO_URL = "-";

    private final String encodedId;
    private final String clientUserid;
    private final String userAgent;
    private final WFSessionPerformanceData perfData = new WFSessionPerformanceData();
    /**
     * put and remove take no lock, so the map itself has to be concurrent.
     */
    private final Map<String, URLRequest> openUrls = new ConcurrentHashMap<String, URLRequest>();
    /**
     * The volatile fields are read without the lock, e.g. by isTracing; the trace level changes
     * under the lock in setTraceLevel.
     */
    private volatile WFTraceLevel traceLevel = WFTraceLevel.OFF;
    private volatile WFFexTraceOptions fexOptions = WFFexTraceOptions.EchoOffSqlOff;
    private volatile String cacheLevel = "DEFAULT";
    private volatile String jsTraceSetting = "ON";
    private volatile String sessionName;
    /**
     * Guarded by this monitor. Null until the first level above OFF made the folder, and kept when
     * the level goes back to OFF.
     */
    private File sessionFolder;
    /**
     * -1 until the folder exists, then the N of the current session.N.trace.
     */
    private int traceFileNum = -1;
    private long numURLLogs = 0;
    private JSONObject lastClientJsonData;
    private boolean userIdInjected = false;

    WFSessionMonitor(String sessionId, String clientUserid, String userAgent) {
        this.encodedId = getEncodedSessionId(sessionId);
        this.clientUserid = clientUserid;
        // Null becomes empty, so the header line always has a user agent text.
        this.userAgent = userAgent == null ? "" : userAgent;
        // The session's first action is the time its monitor was made.
        perfData.setFirstAction(System.currentTimeMillis());
    }

    public String getEncodedSessionId() {
        return encodedId;
    }

    public WFSessionPerformanceData getPerfData() {
        return perfData;
    }

    public void putUrlRequest(String urlId, URLRequest urlRequest) {
        openUrls.put(urlId, urlRequest);
    }

    public void removeUrlRequest(String urlId) {
        openUrls.remove(urlId);
    }

    public void setLastAction(long time) {
        perfData.setLastAction(time);
    }

    public String getClientUserid() {
        return clientUserid;
    }

    String getUserAgent() {
        return userAgent;
    }

    public boolean isTracing() {
        return traceLevel != WFTraceLevel.OFF;
    }

    /** @return true while the session traces into its folder */
    public synchronized boolean isSessionLoggerEnabled() {
        // Both tests are needed because the folder outlives a change back to OFF.
        return isTracing() && sessionFolder != null;
    }

    /** @return true: the session's URLs go to the URL log as far as its logger's level lets them */
    public boolean isUrlLogging() {
        return true;
    }

    public boolean isTraceingAtOrAbove(WFTraceLevel level) {
        // Enum compareTo follows declaration order, so this holds only while WFTraceLevel lists
        // its levels from low to high.
        return isTracing() && traceLevel.compareTo(level) >= 0;
    }

    /** @return true: the pages of a session may carry scripts; the analytics settings and the request decide which */
    public boolean isHtmlInjectionAllowed() {
        return true;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    WFTraceLevel getTraceLevel() {
        return traceLevel;
    }

    WFFexTraceOptions getFexTraceOptions() {
        return fexOptions;
    }

    String getCacheLevel() {
        return cacheLevel;
    }

    void setCacheLevel(String cacheLevel) {
        this.cacheLevel = cacheLevel;
        // writeLine drops the line unless the session traces into a folder.
        logToSessionInfo("CacheLevel Level= " + cacheLevel);
    }

    String getSessionJsTraceSetting() {
        return jsTraceSetting;
    }

    public void setSessionJsTraceSetting(String jsTraceSetting) {
        this.jsTraceSetting = jsTraceSetting;
    }

    public boolean getuserIdInjected() {
        return userIdInjected;
    }

    public void setuserIdInjected(boolean userIdInjected) {
        this.userIdInjected = userIdInjected;
    }

    /** @return the absolute path of the session's trace folder, or null before the session first traced */
    public synchronized String getSessionLogFolder() {
        return sessionFolder == null ? null : sessionFolder.getAbsolutePath();
    }

    synchronized File getSessionFolder() {
        return sessionFolder;
    }

    synchronized int getTraceFileNum() {
        return traceFileNum;
    }

    /**
     * Set the trace level and the procedure options. The first level above OFF
     * makes the session's trace folder; RESET starts a new trace file.
     */
    synchronized void setTraceLevel(WFTraceLevel newLevel, WFFexTraceOptions options) {
        if (options != null) {
            fexOptions = options;
        }
        // RESET is no level: traceLevel stays as it is, and before any folder exists it only takes
        // the options.
        if (newLevel == WFTraceLevel.RESET) {
            if (sessionFolder != null) {
                // writeLine appends with CREATE, so the header line makes the new file.
                traceFileNum++;
                writeHeader();
            }
            return;
        }
        if (newLevel != WFTraceLevel.OFF && sessionFolder == null) {
            // The path is traceRoot/yyyy-MM-dd/user_HHmmss_monitorId. WFSessionTrace relies on the
            // day folder, the user prefix and the monitor id after the last underscore.
            File folder = new File(WFMonitorManager.getTraceRoot(), new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                    + '/' + folderUser(clientUserid) + '_' + new SimpleDateFormat("HHmmss").format(new Date()) + '_' + encodedId);
            // mkdirs also returns false when the folder already exists, so only a folder still
            // missing is an error. The level then stays as it was.
            if (!folder.mkdirs() && !folder.isDirectory()) {
                Logger.getLogger(WFSessionMonitor.class).error("Cannot make the session trace folder " + folder);
                return;
            }
            sessionFolder = folder;
            traceFileNum = 0;
            // The level is set before the header because writeLine writes nothing while the
            // session does not trace.
            traceLevel = newLevel;
            writeHeader();
            return;
        }
        // The change is logged under the old level. A change to OFF is still recorded, and a
        // change from OFF is not.
        if (isSessionLoggerEnabled()) {
            logToSessionInfo("TraceLevel Level= " + newLevel.name() + " FexOptions= " + fexOptions.name());
        }
        traceLevel = newLevel;
    }

    /** The user part of trace folder names: letters, digits, '.', '-' and '_' only. */
    static String folderUser(String userid) {
        // userid must not be null. Every other character becomes one underscore, e.g. "a b@c"
        // gives "a_b_c".
        return userid.replaceAll("[^A-Za-z0-9.\\-]", "_");
    }

    private void writeHeader() {
        // WFSessionTrace.readFolderHeader parses User= and Build= from this line and takes the
        // rest of the line after UserAgent=. So UserAgent goes last, and removeCRLF keeps it on
        // this one line.
        writeLine(NO_URL, "INFO", "SesStart MonitorID= " + encodedId + " User= " + clientUserid + " Level= " + traceLevel.name()
                + " Build= " + WFMonitorManager.getBuild() + " UserAgent= " + removeCRLF(userAgent));
    }

    public void logToSessionInfo(String text) {
        writeLine(currentUrl(), "INFO", text);
    }

    public void logToSessionError(String text, Throwable t) {
        // The stack trace follows a line feed, so writeLine indents it as continuation lines.
        writeLine(currentUrl(), "ERROR", t == null ? text : text + '\n' + stackTrace(t));
    }

    /**
     * Trace where something happened, e.g. who set a URL's failing status.
     *
     * @param area the part that traces
     * @param text what happened
     * @param who an exception made where it happened
     */
    public void logTraceBack(String area, String text, Exception who) {
        writeLine(currentUrl(), "WARN", "TraceBack Area= " + area + ' ' + text + '\n' + stackTrace(who));
    }

    /**
     * Add a line that a browser posted.
     *
     * @param urlId the URL of the page that posted, or null for the posting URL
     * @param src where the line comes from
     * @param level the browser's level (ERROR, WARN, BASIC, INFO, DEBUG, TRACE or DETAIL)
     * @param text the line
     */
    public void appendToTraceFile(String urlId, String src, String level, String text) {
        // BASIC maps to INFO, DETAIL to TRACE, and a missing level to INFO. Any other level is
        // upper-cased as it comes.
        String lineLevel = "BASIC".equalsIgnoreCase(level) ? "INFO" : "DETAIL".equalsIgnoreCase(level) ? "TRACE"
                : level == null ? "INFO" : level.toUpperCase();
        // Only an id of the form URLn is taken from the browser. Anything else goes to the current
        // URL, or "-".
        String url = urlId != null && urlId.matches("URL\\d+") ? urlId : currentUrl();
        writeLine(url, lineLevel, "HttpClient Src= " + src + ' ' + text);
    }

    /**
     * The script that goes at the head of the session's HTML pages while it traces:
     * the monitor id and URL id for the page's own traces, and a handler that
     * posts the page's script errors to WFClientTrace.
     *
     * @param context the context path
     * @param slot the URL id
     * @return the script, or null while the session does not trace
     */
    public String getHeadInsertScript(String context, String slot) {
        if (!isTracing()) {
            return null;
        }
        // The page's error handler sends these fields with the message, so WFClientTrace can file
        // it as a js_error line at ERROR.
        String post = "IBIMON_monId=" + encodedId + "&IBIMON_urlId=" + slot + "&IBIMON_area=js_error&IBIMON_level=ERROR&IBIMON_trace=";
        return "<script type='text/javascript'>window.IBIMON={monId:'" + encodedId + "',urlId:'" + slot + "',jsTrace:'"
                + jsTraceSetting + "'};window.addEventListener('error',function(e){var x=new XMLHttpRequest();x.open('POST','"
                + context + "/WFClientTrace');x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');x.send('"
                + post + "'+encodeURIComponent(e.message+' @'+e.filename+':'+e.lineno));});</script>";
    }

    /**
     * Count a finished URL in the session, and give the URL's own figures its
     * time, CPU and output size.
     */
    public void bumpSessionUrlCount(long urlTime, long clientCPU, long outputSizeK) {
        perfData.addURL(urlTime, clientCPU, outputSizeK);
        // Null leaves only the session figures counted.
        URLPerformanceData urlPerf = URLPerformanceData.getPerf();
        if (urlPerf != null) {
            urlPerf.addURL(urlTime, clientCPU, outputSizeK);
            // This is set before addPerf so the session's last action becomes the URL's end.
            urlPerf.setLastAction(System.currentTimeMillis());
            // The session took the URL counts above; addPerf adds only the server figures and
            // times.
            perfData.addPerf(urlPerf);
        }
    }

    /** Log the reporting server requests that a URL left open as it ended. */
    public void reportAnyOpenEDARequests(Logger logger, String urlId, String url) {
        URLPerformanceData urlPerf = URLPerformanceData.getPerf();
        if (urlPerf != null && urlPerf.hasOpenSrvRequests()) {
            String text = "UrlError UrlID= " + urlId + " ended with open server requests URL= \"" + removeCRLF(url) + '"';
            logger.warn(text);
            if (isSessionLoggerEnabled()) {
                writeLine(urlId, "WARN", text);
            }
        }
    }

    public synchronized void bumpNumURLLogs() {
        numURLLogs++;
    }

    /**
     * Keep the browser figures that a page posted.
     *
     * @param obj the posted figures
     * @param urlId the URL of the page
     * @throws IOException when the figures are no JSON object
     */
    public void addClientJsonData(JSONObject obj, String urlId) throws IOException {
        // A post that is no JSON object throws here, before lastClientJsonData changes.
        perfData.addBrowserPerf(obj.toString());
        synchronized (this) {
            lastClientJsonData = obj;
        }
    }

    public synchronized JSONObject getLastClientJsonData() {
        return lastClientJsonData;
    }

    private static String currentUrl() {
        URLPerformanceData perf = URLPerformanceData.getPerf();
        // A missing or empty slot shows as "-". The trace viewer puts such lines in no URL group.
        return perf == null || perf.getBySlot() == null || perf.getBySlot().isEmpty() ? NO_URL : perf.getBySlot();
    }

    private static String stackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        // trim drops the final line feed, so writeLine makes no empty indented line.
        return sw.toString().trim();
    }

    private synchronized void writeLine(String urlId, String level, String text) {
        // Nothing is written before the first trace or after the level went back to OFF.
        if (sessionFolder == null || !isTracing()) {
            return;
        }
        StringBuilder sb = new StringBuilder(text.length() + 40);
        // CR is dropped and the text is split at LF. The first line gets the stamp, level and URL;
        // each further line gets four blanks, which readers take as the continuation mark.
        String[] lines = text.replace("\r", "").split("\n");
        // The level is padded to five characters, e.g. "INFO " and "ERROR". The stamp is
        // TIME_STAMP_LENGTH characters, so readers find the level after it.
        sb.append(getFormattedTime(System.currentTimeMillis())).append(' ').append(String.format("%-5s", level))
          .append(" [").append(urlId).append("] ").append(lines[0]).append('\n');
        for (int i = 1; i < lines.length; i++) {
            sb.append("    ").append(lines[i]).append('\n');
        }
        File file = new File(sessionFolder, TRACE_FILE_PREFIX + traceFileNum + TRACE_FILE_SUFFIX);
        try {
            // Each line opens, appends to and closes the file. The lock keeps lines of different
            // threads from mixing.
            Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            Logger.getLogger(WFSessionMonitor.class).error("Cannot write the session trace " + file, e);
        }
    }
}
