package com.cydetia.monitor;

/**
 * One line of a session trace, as the session viewer shows it.
 */
public class WFSessionTraceLine {
    /** the line as the trace file holds it */
    public String rawLine;
    /** the line without its time stamp, level and URL id */
    public String showLine;
    /** the first word of the line (UrlStart, UrlEnd, HttpClient, ...); null on a following line */
    public String lineType;
    /** Main on a line that more lines follow, Nest on those lines, else null */
    public String nesting;
    /** MM/dd HH:mm:ss.SSS, or null on a following line */
    public String timeStamp;
    /** Y for an error, W for a warning, else N */
    public String flag = "N";
    /** the level when it is not INFO, else null */
    public String level;
    /** milliseconds from the start of its group */
    public int milliIntoTrans;

    /**
     * Package-private, unlike the fields above, so only classes of com.cydetia.monitor can set or
     * read groupId and millis.
     */
    String groupId;
    long millis;
}
