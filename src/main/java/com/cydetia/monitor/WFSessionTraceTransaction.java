package com.cydetia.monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * The trace lines of one URL or one server request, with its figures.
 */
public class WFSessionTraceTransaction {
    /** the URL id or request id */
    public String showId;
    /** the method and URL, or the request's first line */
    public String showLiteral = "";
    /** URL-(STD|STATIC|TRC|...) for a URL, SRV for a server request */
    public String type;
    /** y when a line is an error or warning, or the URL failed; else n */
    public String flag = "n";
    public String areaAnnotation;
    public String srvReqs;
    public String totTime;
    public String clientCPU;
    public String srvTime;
    public String srvDbmsTime;
    /** times of the first and last line, MM/dd HH:mm:ss.SSS */
    public String firstTime;
    public String lastTime;
    /** true while the URL has not ended */
    public boolean active;
    public long startMilli;
    public long endMilli;
    /**
     * Starts empty with each transaction, so lines is non-null unless a caller assigns null; lines
     * stay in the order they are added.
     */
    public List<WFSessionTraceLine> lines = new ArrayList<WFSessionTraceLine>();
}
