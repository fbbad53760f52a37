package com.cydetia.logging.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Makes text safe to log: line breaks and other control characters cannot forge log lines, and the length is
 * bounded.
 */
public final class LogUtils {

    private LogUtils() {
    }

    /**
     * @param str text, may be null
     * @param maxLength longest result; longer text is cut and ends with "..."
     * @return the text with each control character written as _
     */
    public static String makeSafeToLog(String str, int maxLength) {
        if (str == null) {
            return "null";
        }
        // The result holds at most maxLength characters plus the three of "...".
        StringBuilder sb = new StringBuilder(Math.min(str.length(), maxLength + 3));
        // Stops once maxLength characters are kept; e.g. maxLength 5 turns abcdefg into abcde...
        for (int i = 0; i < str.length() && sb.length() < maxLength; i++) {
            char c = str.charAt(i);
            // Tab is kept. CR, LF and the other control characters become _, so one entry cannot
            // start a new log line.
            sb.append(Character.isISOControl(c) && c != '\t' ? '_' : c);
        }
        if (str.length() > maxLength) {
            sb.append("...");
        }
        return sb.toString();
    }

    /**
     * @param t a throwable
     * @param maxLength longest result
     * @return its stack trace made safe to log (line breaks kept as " | ")
     */
    public static String makeSafeToLog(Throwable t, int maxLength) {
        if (t == null) {
            return "null";
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        // Line breaks are replaced first, so they show as " | " rather than _; the cut then
        // applies to the whole trace.
        return makeSafeToLog(sw.toString().replace("\r\n", " | ").replace("\n", " | "), maxLength);
    }
}
