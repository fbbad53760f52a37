package com.cydetia.monitor;

import ibi.srv.nls.IBINlsJspWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A session's trace folder as the session viewer reads it: the live session
 * of the user, another live session of the same user by its monitor id, or a
 * trace folder of the user by its path (day/folder) under the trace root.
 * It lists the trace files, groups the lines of one by URL or by server
 * request, opens the output files, and zips the folder.
 */
public class WFSessionTrace {
    /**
     * Day folders are named yyyy-MM-dd, as WFSessionMonitor makes them.
     */
    private static final String DAY_PATTERN = "\\d{4}-\\d{2}-\\d{2}";
    /**
     * REFRESH is only logged; the other three become the session's cache level.
     */
    private static final String[] CACHE_LEVELS = {"REFRESH", "DEFAULT", "Session", "None"};

    private String errorMessage = "";
    private WFSessionMonitor live;
    private File folder;
    private String monitorId = WFSessionMonitorBase.NO_MONITOR_ID;
    private String clientUserid = "";
    private String userAgent = "";
    private String build = "";
    private List<File> traceFiles = new ArrayList<File>();
    private ArrayList<String> listOfTraces = new ArrayList<String>();
    private List<WFSessionTraceLine> lines = new ArrayList<WFSessionTraceLine>();
    private File openFile;

    /**
     * @param sessid the repository session of the user
     * @param monId the monitor id of a live session of the user, or null
     * @param sessionPath a trace folder of the user (day/folder), or null
     */
    public WFSessionTrace(String sessid, String monId, String sessionPath) {
        WFMonitorManager manager = WFMonitorManager.getInstance();
        WFSessionMonitor own = manager.getSessionMonitor(sessid);
        // No monitor for the caller's session: errorMessage stays empty, meaning no such session.
        if (own == null) {
            return;
        }
        // The text "NULL" counts as no monitor id.
        if (monId != null && !monId.isEmpty() && !"NULL".equals(monId)) {
            WFSessionMonitor mon = monId.equals(own.getEncodedSessionId()) ? own : manager.findSessionMonitor(monId);
            // Another session is shown only when a folder named for it would pass as the caller's:
            // the same user, and for a guest the same session.
            if (mon == null || !isUsersFolder(own, WFSessionMonitor.folderUser(mon.getClientUserid()) + '_' + mon.getEncodedSessionId())) {
                return;
            }
            live = mon;
            folder = mon.getSessionFolder();
        } else if (sessionPath != null && !sessionPath.isEmpty()) {
            int slash = sessionPath.indexOf('/');
            // The path must be one day folder, one slash and a name made only of letters, digits,
            // '.', '_' and '-'. The name must also pass as the caller's.
            if (slash < 0 || !sessionPath.substring(0, slash).matches(DAY_PATTERN)
                    || !sessionPath.substring(slash + 1).matches("[A-Za-z0-9._\\-]+")
                    || !isUsersFolder(own, sessionPath.substring(slash + 1))) {
                return;
            }
            folder = new File(WFMonitorManager.getTraceRoot(), sessionPath);
            if (!folder.isDirectory()) {
                return;
            }
            // A path to the caller's current folder counts as live, so its level and figures show.
            if (folder.equals(own.getSessionFolder())) {
                live = own;
            }
        } else {
            live = own;
            folder = own.getSessionFolder();
        }
        if (live != null) {
            monitorId = live.getEncodedSessionId();
            clientUserid = live.getClientUserid();
            userAgent = live.getUserAgent();
            build = WFMonitorManager.getBuild();
        } else {
            // The session has ended, so its id and user come from the folder name and the first
            // trace file.
            readFolderHeader();
        }
        // Also reached for a live session that never traced; folder is then null.
        errorMessage = "OK";
    }

    /** A folder is the user's when it bears the user's name; a guest's only when it bears the session's id too. */
    private static boolean isUsersFolder(WFSessionMonitor own, String folderName) {
        // The underscore is part of the prefix, so user "a.b" owns "a.b_..." but not "a.bc_...".
        return folderName.startsWith(WFSessionMonitor.folderUser(own.getClientUserid()) + '_')
            && (!WFMonitorManager.ANONYMOUS.equals(own.getClientUserid()) || folderName.endsWith('_' + own.getEncodedSessionId()));
    }

    private void readFolderHeader() {
        String name = folder.getName();
        // The monitor id is hex, so it is whatever follows the last underscore, even when the user
        // part holds underscores.
        monitorId = name.substring(name.lastIndexOf('_') + 1);
        File first = new File(folder, WFSessionMonitor.TRACE_FILE_PREFIX + 0 + WFSessionMonitor.TRACE_FILE_SUFFIX);
        try {
            for (String line : Files.readAllLines(first.toPath(), StandardCharsets.UTF_8)) {
                // Only the first SesStart line is read. UserAgent is the rest of that line because
                // writeHeader puts it last.
                int at = line.indexOf("] SesStart ");
                if (at > 0) {
                    clientUserid = nonNull(getStrValue(line, "User"));
                    build = nonNull(getStrValue(line, "Build"));
                    int ua = line.indexOf(" UserAgent= ");
                    userAgent = ua < 0 ? "" : line.substring(ua + " UserAgent= ".length());
                    break;
                }
            }
        } catch (IOException e) {
            // a folder with no first trace file shows no user
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** @return OK, or what went wrong; empty when there is no such session or folder */
    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isLiveSession() {
        return live != null;
    }

    public String getMonitorId() {
        return monitorId;
    }

    public String getClientUserid() {
        return clientUserid;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getBuild() {
        return build;
    }

    /** @return the trace folder as day/folder, or null while the session never traced */
    public String getSessionLogFolderDisplay() {
        // The folder always sits in a day folder under the trace root, so it shows as day/name.
        return folder == null ? null : folder.getParentFile().getName() + '/' + folder.getName();
    }

    public WFSessionPerformanceData getPerfData() {
        return live == null ? null : live.getPerfData();
    }

    public WFTraceLevel getTraceLevel() {
        return live == null ? WFTraceLevel.OFF : live.getTraceLevel();
    }

    public WFFexTraceOptions getWFFexTraceOptions() {
        return live == null ? WFFexTraceOptions.EchoOffSqlOff : live.getFexTraceOptions();
    }

    /** @return the session's cache level (DEFAULT, Session or None), or null for a session that ended */
    public String getCacheLevelOverrideStr() {
        return live == null ? null : live.getCacheLevel();
    }

    public String getSessionJsTraceSetting() {
        return live == null ? "ON" : live.getSessionJsTraceSetting();
    }

    /**
     * Set the live session's trace level (RESET: a new trace file) and procedure options.
     *
     * @param level a WFTraceLevel name
     * @param fexOptions a WFFexTraceOptions name, or null to keep them
     */
    public void setTraceLevel(String level, String fexOptions) {
        WFTraceLevel newLevel = WFTraceLevel.getWFTraceLevel(level);
        if (live == null || newLevel == null) {
            return;
        }
        live.setTraceLevel(newLevel, WFFexTraceOptions.getFexTraceOptions(fexOptions));
        // The folder is read back because the first level above OFF may have just made it.
        folder = live.getSessionFolder();
    }

    /**
     * @param level REFRESH (the cache starts anew), DEFAULT, Session or None
     * @return OK, or Unknown for no such level
     */
    public String setCacheLevel(String level) {
        // level must not be null. A session that has ended also gets Unknown.
        if (live == null || !Arrays.asList(CACHE_LEVELS).contains(level.trim())) {
            return "Unknown";
        }
        if ("REFRESH".equals(level.trim())) {
            // REFRESH leaves the cache level as it is and only logs it.
            live.logToSessionInfo("CacheLevel Refresh= " + live.getCacheLevel());
        } else {
            live.setCacheLevel(level.trim());
        }
        return "OK";
    }

    /** Find the trace files of the folder, and name each by the times of its first and last line. */
    public void buildListOfTraces() {
        traceFiles = new ArrayList<File>();
        listOfTraces = new ArrayList<String>();
        if (folder == null) {
            return;
        }
        // The TreeMap orders by number, so session.10.trace follows session.9.trace, which name
        // order would not.
        TreeMap<Integer, File> byNumber = new TreeMap<Integer, File>();
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String n = f.getName();
            if (n.startsWith(WFSessionMonitor.TRACE_FILE_PREFIX) && n.endsWith(WFSessionMonitor.TRACE_FILE_SUFFIX)) {
                try {
                    // A name like session.x.trace fails to parse and is skipped.
                    byNumber.put(Integer.valueOf(n.substring(WFSessionMonitor.TRACE_FILE_PREFIX.length(),
                            n.length() - WFSessionMonitor.TRACE_FILE_SUFFIX.length())), f);
                } catch (NumberFormatException e) {
                    // not a trace file of the session
                }
            }
        }
        for (Map.Entry<Integer, File> e : byNumber.entrySet()) {
            List<WFSessionTraceLine> fileLines = readLines(e.getValue());
            String from = fileLines.isEmpty() ? "" : fileLines.get(0).timeStamp.substring(6, 14);
            // The last line may be an unstamped continuation, so the last stamped line is used.
            String to = fileLines.isEmpty() ? "" : fileLines.get(lastStamped(fileLines)).timeStamp.substring(6, 14);
            // The Integer key is unboxed, so == compares values.
            boolean current = live != null && e.getKey() == live.getTraceFileNum();
            traceFiles.add(e.getValue());
            // Shown numbers count from 1, so session.0.trace is "1: ...". The "*" marks the file
            // being written.
            listOfTraces.add((e.getKey() + 1) + ": " + from + " - " + to + (current ? " *" : ""));
        }
    }

    public ArrayList<String> getListOfTraces() {
        return listOfTraces;
    }

    /**
     * Read one trace file of the list.
     *
     * @param traceType SESSION or PROCEDURE
     * @param fileNum its index in the list; the last one when null or out of range
     * @return OK, or what went wrong
     */
    public String openTrace(String traceType, String fileNum) {
        if (traceFiles.isEmpty()) {
            return "No trace file";
        }
        // By default this is the last file, the newest by number. fileNum is the list index, one
        // less than the shown number.
        int index = traceFiles.size() - 1;
        try {
            int n = Integer.parseInt(fileNum);
            if (n >= 0 && n < traceFiles.size()) {
                index = n;
            }
        } catch (NumberFormatException e) {
            // the last file
        }
        lines = readLines(traceFiles.get(index));
        return "OK";
    }

    private static int lastStamped(List<WFSessionTraceLine> fileLines) {
        int i = fileLines.size() - 1;
        // This ends because readLines never starts a list with an unstamped line. The list must
        // not be empty.
        while (fileLines.get(i).timeStamp == null) {
            i--;
        }
        return i;
    }

    private List<WFSessionTraceLine> readLines(File file) {
        List<WFSessionTraceLine> out = new ArrayList<WFSessionTraceLine>();
        List<String> raw;
        try {
            raw = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return out;
        }
        // The stamps lack a year, so it comes from the day folder. A trace running past New Year
        // keeps the folder's year.
        String year = folder.getParentFile().getName().substring(0, 4);
        SimpleDateFormat format = new SimpleDateFormat("yyyy MM/dd HH:mm:ss.SSS");
        WFSessionTraceLine prev = null;
        for (String rawLine : raw) {
            WFSessionTraceLine tl = new WFSessionTraceLine();
            tl.rawLine = rawLine;
            int close = rawLine.indexOf("] ");
            // An indented line, or any line without "] ", continues the stamped line before it. It
            // takes that line's group and time and marks that line Main.
            if (prev != null && (rawLine.startsWith(" ") || rawLine.startsWith("\t") || close < 0)) {
                // Only the four-blank indent of writeLine is removed; a tab-indented line is shown
                // as it is.
                tl.showLine = rawLine.startsWith("    ") ? rawLine.substring(4) : rawLine;
                tl.nesting = "Nest";
                tl.groupId = prev.groupId;
                tl.millis = prev.millis;
                if (prev.nesting == null) {
                    prev.nesting = "Main";
                }
            } else if (close > 0 && rawLine.length() > WFSessionMonitorBase.TIME_STAMP_LENGTH) {
                tl.timeStamp = rawLine.substring(0, WFSessionMonitorBase.TIME_STAMP_LENGTH);
                try {
                    tl.millis = format.parse(year + ' ' + tl.timeStamp).getTime();
                } catch (ParseException e) {
                    // A line whose stamp does not parse is dropped and does not become prev. Its
                    // continuation lines then join the line before it.
                    continue;
                }
                String level = rawLine.substring(WFSessionMonitorBase.TIME_STAMP_LENGTH + 1, rawLine.indexOf(" [")).trim();
                // INFO is stored as null. ERROR flags Y, WARN flags W, and every other level flags
                // N.
                tl.level = "INFO".equals(level) ? null : level;
                tl.flag = "ERROR".equals(level) ? "Y" : "WARN".equals(level) ? "W" : "N";
                // The group id is the URL id between " [" and "] ", e.g. URL3, or "-" for none.
                tl.groupId = rawLine.substring(rawLine.indexOf(" [") + 2, close);
                tl.showLine = rawLine.substring(close + 2);
                int blank = tl.showLine.indexOf(' ');
                // lineType is the first word of the text, e.g. UrlStart or SesStart.
                tl.lineType = blank < 0 ? tl.showLine : tl.showLine.substring(0, blank);
            } else {
                continue;
            }
            out.add(tl);
            prev = tl;
        }
        return out;
    }

    /**
     * The open trace file's lines grouped by URL, in the order the URLs started.
     *
     * @param idFilter START (from the id on), START1 (after the id), STOP (before the id), or null (the id on, or the last ones)
     * @param urlId a URL id, ALL (from the first) or LAST
     * @param groupCount how many URLs at most
     * @param contextPath the context path: URLs are shown from it on
     * @param allUrls false for the STD and SIGNON URLs only
     */
    public Collection<WFSessionTraceTransaction> getSessionTraceGroupsByUrl(String idFilter, String urlId,
            String groupCount, String contextPath, boolean allUrls) {
        LinkedHashMap<String, WFSessionTraceTransaction> groups = new LinkedHashMap<String, WFSessionTraceTransaction>();
        for (WFSessionTraceLine tl : lines) {
            // Lines of no URL, like the session header, join no group.
            if (WFSessionMonitor.NO_URL.equals(tl.groupId)) {
                continue;
            }
            // A URL whose UrlStart line is not in this file stays URL-STD.
            WFSessionTraceTransaction tt = addToGroup(groups, tl.groupId, tl, "URL-STD");
            if ("UrlStart".equals(tl.lineType)) {
                tt.type = "URL-" + getStrValue(tl.showLine, "UrlType");
                tt.active = true;
                String url = tl.showLine;
                // The URL is written between "-{" and "}-" inside URL= "..."; 8 is the length of
                // URL= "-{ (URL, the equals sign, the blank, the quote and -{).
                int from = url.indexOf("URL= \"-{");
                int to = url.lastIndexOf("}-\"");
                url = from < 0 || to < from ? "" : url.substring(from + 8, to);
                int ctx = contextPath == null || contextPath.isEmpty() ? -1 : url.indexOf(contextPath + '/');
                tt.showLiteral = nonNull(getStrValue(tl.showLine, "Method")) + ' ' + (ctx < 0 ? url : url.substring(ctx));
            } else if ("UrlEnd".equals(tl.lineType)) {
                tt.active = false;
                tt.totTime = getStrValue(tl.showLine, "UrlTime");
                tt.clientCPU = getStrValue(tl.showLine, "ClientCPU");
                tt.srvReqs = getStrValue(tl.showLine, "SrvReq");
                tt.srvTime = getStrValue(tl.showLine, "SrvTime");
                tt.srvDbmsTime = getStrValue(tl.showLine, "SrvDbmsTime");
                String status = getStrValue(tl.showLine, "UrlStatus");
                // The status is compared as text. For three-digit codes this orders like numbers,
                // so 404 and 500 flag the URL and 302 does not.
                if (tl.showLine.contains(" UrlError= ") || (status != null && status.compareTo("400") >= 0)) {
                    tt.flag = "y";
                }
            }
        }
        List<WFSessionTraceTransaction> all = new ArrayList<WFSessionTraceTransaction>();
        for (WFSessionTraceTransaction tt : groups.values()) {
            // Filtering comes after grouping, so each URL's type is known from its UrlStart line.
            if (allUrls || "URL-STD".equals(tt.type) || "URL-SIGNON".equals(tt.type)) {
                all.add(tt);
            }
        }
        return select(all, idFilter, urlId, groupCount);
    }

    /**
     * The open trace file's lines grouped by server request (RequestID= on the lines).
     * The arguments are those of {@link #getSessionTraceGroupsByUrl}.
     */
    public Collection<WFSessionTraceTransaction> getProcedureTraceLinesByReqId(String idFilter, String reqId,
            String groupCount, String contextPath) {
        LinkedHashMap<String, WFSessionTraceTransaction> groups = new LinkedHashMap<String, WFSessionTraceTransaction>();
        String current = null;
        for (WFSessionTraceLine tl : lines) {
            if (tl.timeStamp != null) {
                // Each stamped line sets the current request from its RequestID=. A stamped line
                // without one ends the group, and lines before any RequestID are dropped.
                current = getStrValue(tl.showLine, "RequestID");
            }
            if (current != null) {
                WFSessionTraceTransaction tt = addToGroup(groups, current, tl, "SRV");
                // The group's first line names it.
                if (tt.lines.size() == 1) {
                    tt.showLiteral = tl.showLine;
                }
            }
        }
        return select(new ArrayList<WFSessionTraceTransaction>(groups.values()), idFilter, reqId, groupCount);
    }

    private static WFSessionTraceTransaction addToGroup(Map<String, WFSessionTraceTransaction> groups, String id,
            WFSessionTraceLine tl, String type) {
        WFSessionTraceTransaction tt = groups.get(id);
        if (tt == null) {
            tt = new WFSessionTraceTransaction();
            tt.showId = id;
            tt.type = type;
            tt.firstTime = tl.timeStamp;
            tt.startMilli = tl.millis;
            groups.put(id, tt);
        }
        // Milliseconds since the group's first line. The int holds spans up to about 24 days.
        tl.milliIntoTrans = (int) (tl.millis - tt.startMilli);
        // Unstamped continuation lines do not move the group's end.
        if (tl.timeStamp != null) {
            tt.lastTime = tl.timeStamp;
            tt.endMilli = tl.millis;
        }
        if (!"N".equals(tl.flag)) {
            tt.flag = "y";
        }
        tt.lines.add(tl);
        return tt;
    }

    private static Collection<WFSessionTraceTransaction> select(List<WFSessionTraceTransaction> all, String idFilter,
            String id, String groupCount) {
        // The default is 25 groups, and at least 1 is shown.
        int count = 25;
        try {
            count = Math.max(1, Integer.parseInt(groupCount));
        } catch (NumberFormatException e) {
            // 25 groups
        }
        int at = -1;
        // at stays -1 for a null id, ALL, LAST or an id not found. So START with ALL gives the
        // first groups, and no filter with LAST gives the last ones.
        for (int i = 0; i < all.size() && id != null; i++) {
            if (id.equals(all.get(i).showId)) {
                at = i;
            }
        }
        int from;
        if ("START".equalsIgnoreCase(idFilter)) {
            from = at < 0 ? 0 : at;
        } else if ("START1".equalsIgnoreCase(idFilter)) {
            // After the id. When the id is missing or last, the last count groups are shown.
            from = at < 0 || at + 1 >= all.size() ? all.size() - count : at + 1;
        } else if ("STOP".equalsIgnoreCase(idFilter)) {
            if (at >= 0) {
                // STOP shows up to count groups before the id. E.g. id at 10 with count 25 gives
                // groups 0 to 9; id at 30 gives 5 to 29.
                count = Math.min(count, at);
            }
            from = at < 0 ? 0 : at - count;
        } else {
            // From the id on, or the last count groups. E.g. 40 groups, count 25 and no id give
            // groups 15 to 39.
            from = at < 0 ? all.size() - count : at;
        }
        // A negative start, e.g. fewer groups than count, becomes 0.
        from = Math.max(0, from);
        return new ArrayList<WFSessionTraceTransaction>(all.subList(Math.min(from, all.size()), Math.min(all.size(), from + count)));
    }

    /**
     * @param line a trace line
     * @param key a key of the line
     * @return the word after "key= ", or null
     */
    public static String getStrValue(String line, String key) {
        if (line == null) {
            return null;
        }
        // The key must start the line or follow a blank, so Time= does not match inside UrlTime=.
        int at = line.indexOf(key + "= ");
        if (at > 0 && line.charAt(at - 1) != ' ') {
            at = line.indexOf(' ' + key + "= ");
            at = at < 0 ? -1 : at + 1;
        }
        if (at < 0) {
            return null;
        }
        // The value ends at the first blank, so URL= "a b" gives only "a.
        String value = line.substring(at + key.length() + 2);
        int blank = value.indexOf(' ');
        return blank < 0 ? value : value.substring(0, blank);
    }

    /**
     * Open an output, headers or trace file of the folder.
     *
     * @param fileId its name, e.g. URL3.html
     * @return its mime type, or null (the error message says why)
     */
    public String openTraceFile(String fileId) {
        openFile = null;
        if (folder == null) {
            errorMessage = "The session has no trace folder";
            return null;
        }
        // Only a plain name inside the folder is taken: no path separators and no "..".
        if (fileId == null || !fileId.matches("[A-Za-z0-9_.\\-]+") || fileId.contains("..")) {
            errorMessage = "Not a trace file: " + fileId;
            return null;
        }
        File file = new File(folder, fileId);
        if (!file.isFile()) {
            errorMessage = "No such file: " + fileId;
            return null;
        }
        openFile = file;
        errorMessage = "OK";
        // A name with no dot is taken whole as its extension.
        String ext = fileId.substring(fileId.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "html":
            case "htm":
                return "text/html";
            case "xml":
                return "text/xml";
            case "css":
                return "text/css";
            case "js":
                return "text/javascript";
            case "json":
                return "application/json";
            case "png":
            case "gif":
                return "image/" + ext;
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            default:
                return "text/plain";
        }
    }

    /** @return true when the headers that the file's URL sent name gzip as its content encoding */
    public boolean doesHeaderSayGZIPed(String fileId) {
        int dot = fileId.indexOf('.');
        // The headers file shares the name up to the first dot, so URL3.html uses URL3.headers.
        File headers = new File(folder, (dot < 0 ? fileId : fileId.substring(0, dot)) + ".headers");
        try {
            for (String line : Files.readAllLines(headers.toPath(), StandardCharsets.UTF_8)) {
                // Blanks are removed and case is ignored, so "content-encoding: GZIP" matches. A
                // list such as "gzip, br" does not.
                if (line.replace(" ", "").equalsIgnoreCase("Content-Encoding:gzip")) {
                    return true;
                }
            }
        } catch (IOException e) {
            // no headers, no gzip
        }
        return false;
    }

    /** Send the open file as it is. */
    public void streamFileOut(OutputStream out) throws IOException {
        // openTraceFile must have succeeded first; openFile is null otherwise.
        Files.copy(openFile.toPath(), out);
    }

    /** Send the open file as text, line by line. */
    public void streamFileOut(IBINlsJspWriter out) {
        try {
            // The split with -1 keeps a trailing empty string, so a file that ends in a line feed
            // prints one more empty line. CRLF and LF print alike.
            for (String line : new String(Files.readAllBytes(openFile.toPath()), StandardCharsets.UTF_8).split("\r?\n", -1)) {
                out.println(line);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    public String getSessionZipName() {
        return folder == null ? "session_" + monitorId : folder.getName();
    }

    /**
     * Zip the folder's files to a stream.
     *
     * @param out the stream, left open
     * @param allFiles true for all files, false for the trace files only
     */
    public void processZipRequest(OutputStream out, boolean allFiles) throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        File[] files = folder == null ? null : folder.listFiles();
        if (files != null) {
            // Sorting by name gives the zip a fixed entry order.
            Arrays.sort(files, Comparator.comparing(File::getName));
            for (File f : files) {
                if (f.isFile() && (allFiles || f.getName().endsWith(WFSessionMonitor.TRACE_FILE_SUFFIX))) {
                    // All entries go under one top folder named like the trace folder.
                    zip.putNextEntry(new ZipEntry(getSessionZipName() + '/' + f.getName()));
                    Files.copy(f.toPath(), zip);
                    zip.closeEntry();
                }
            }
        }
        // finish, not close, so the caller's stream stays open.
        zip.finish();
    }

    /**
     * The user's trace folders.
     *
     * @param sessid the user's repository session
     * @param dayFolder null for the days that hold the user's folders (newest first), else a day
     * @return day names, or the day's folders as day/folder; null for no session
     */
    public static Collection<String> listTraceFolders(String sessid, String dayFolder) {
        WFSessionMonitor own = WFMonitorManager.getInstance().getSessionMonitor(sessid);
        if (own == null) {
            return null;
        }
        File root = WFMonitorManager.getTraceRoot();
        List<String> out = new ArrayList<String>();
        if (dayFolder == null) {
            String[] days = root.list();
            if (days != null) {
                // yyyy-MM-dd sorts by date as text, so reverse order puts the newest day first.
                Arrays.sort(days, Comparator.reverseOrder());
                for (String day : days) {
                    // A day is listed only when it holds at least one folder of the user.
                    if (day.matches(DAY_PATTERN) && !listTraceFolders(sessid, day).isEmpty()) {
                        out.add(day);
                    }
                }
            }
        } else if (dayFolder.matches(DAY_PATTERN)) {
            String[] names = new File(root, dayFolder).list();
            if (names != null) {
                Arrays.sort(names);
                for (String name : names) {
                    // The same ownership test as the constructor, and only directories.
                    if (isUsersFolder(own, name) && new File(root, dayFolder + '/' + name).isDirectory()) {
                        out.add(dayFolder + '/' + name);
                    }
                }
            }
        }
        return out;
    }
}
