package ibi.util;

/**
 * Encoding of values put into a query string sent to the reporting server.
 */
public final class IBIQueryString {

    private IBIQueryString() {
    }

    /**
     * @param s value
     * @return the value URL encoded (UTF-8), null for null
     */
    public static String encode(String s) {
        // Null stays null; anything else goes through ibi.util.URLEncoder, so a space becomes '+'.
        return s == null ? null : URLEncoder.encode(s);
    }
}
