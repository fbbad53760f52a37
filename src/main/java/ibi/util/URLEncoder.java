package ibi.util;

import java.nio.charset.StandardCharsets;

/**
 * URL encoding of parameter names and values in UTF-8 (a space becomes '+').
 */
public final class URLEncoder {

    private URLEncoder() {
    }

    /**
     * @param s text
     * @return the text encoded for a URL query or form body, UTF-8
     */
    public static String encode(String s) {
        // e.g. "a b/c" gives "a+b%2Fc"; letters, digits and ".-*_" stay as they are.
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
