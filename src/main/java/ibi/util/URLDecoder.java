package ibi.util;

import java.nio.charset.StandardCharsets;

/**
 * URL decoding of parameter values in UTF-8 ('+' becomes a space).
 */
public final class URLDecoder {

    private URLDecoder() {
    }

    /**
     * @param s encoded text
     * @return the decoded text
     * @throws IllegalArgumentException if a '%' escape is malformed
     */
    public static String decode(String s) {
        // e.g. "a+b%2Fc" gives "a b/c". The Charset overload throws no
        // UnsupportedEncodingException.
        return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
