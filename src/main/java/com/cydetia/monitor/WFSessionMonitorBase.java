package com.cydetia.monitor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The formats that session monitors and their traces share.
 */
public class WFSessionMonitorBase {
    /** The monitor id of no session. */
    public static final String NO_MONITOR_ID = "0000000000000000";
    /** Length of the time stamp that starts each trace line: MM/dd HH:mm:ss.SSS */
    public static final int TIME_STAMP_LENGTH = 18;

    /**
     * @param millis a time
     * @return the time as MM/dd HH:mm:ss.SSS, as trace lines show it
     */
    public static String getFormattedTime(long millis) {
        // Each call makes its own format, since SimpleDateFormat is not thread safe. No year:
        // readers take it from the day folder.
        return new SimpleDateFormat("MM/dd HH:mm:ss.SSS").format(new Date(millis));
    }

    /**
     * @param millis a time span in milliseconds
     * @return the span in seconds, with three decimals
     */
    public static String getFormattedTimeUsed(long millis) {
        // E.g. 1234 ms gives 1.234. The decimal sign follows the default locale.
        return String.format("%.3f", millis / 1000.0);
    }

    /**
     * @param text a text
     * @return the text with carriage returns and line feeds as blanks, so it keeps to one line
     */
    public static String removeCRLF(String text) {
        return text == null ? null : text.replace('\r', ' ').replace('\n', ' ');
    }

    /**
     * The monitor id of a session: it names the session in traces and links
     * without showing the session id.
     *
     * @param sessionId a repository session id
     * @return 16 hex digits, or the id of no session
     */
    public static String getEncodedSessionId(String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) {
            return NO_MONITOR_ID;
        }
        try {
            // Only the first 8 of the 32 digest bytes are used, two upper-case hex digits each.
            // That makes 16 characters, the length of NO_MONITOR_ID.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sessionId.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(16);
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02X", digest[i]));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return NO_MONITOR_ID;
        }
    }
}
