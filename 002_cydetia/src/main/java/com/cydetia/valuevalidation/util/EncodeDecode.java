package com.cydetia.valuevalidation.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encodings of values that are sent back to the browser.
 */
public final class EncodeDecode {

    private EncodeDecode() {
    }

    /**
     * @param s a value
     * @return the value URL encoded as UTF-8, spaces as %20; "" for null
     */
    public static String urlEncode(String s) {
        if (s == null) {
            return "";
        }
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
