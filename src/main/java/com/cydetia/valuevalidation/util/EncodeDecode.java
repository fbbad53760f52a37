package com.cydetia.valuevalidation.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Encoding and decoding of values that pages send.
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
        // URLEncoder does form encoding and writes a space as '+'. A real '+' is already %2B, so
        // only spaces change: "a b+c" gives "a%20b%2Bc".
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Decodes a value that a page encoded with JavaScript's escape(): %uXXXX is the
     * character XXXX, %XX the character U+00XX; anything else stays as it is.
     *
     * @return the decoded value, null for null
     */
    public static String nlsDecode(String value) {
        // With no '%' there is nothing to decode, so the same string comes back.
        if (value == null || value.indexOf('%') < 0) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value.length());
        int i = 0;
        while (i < value.length()) {
            char c = value.charAt(i);
            // The length bound is tested first, so charAt and isHex never read past the end. For
            // example, "%u00e9" gives é.
            if (c == '%' && i + 6 <= value.length() && value.charAt(i + 1) == 'u' && isHex(value, i + 2, 4)) {
                // Four hex digits fit one char, so the cast never truncates.
                sb.append((char) Integer.parseInt(value.substring(i + 2, i + 6), 16));
                i += 6;
            } else if (c == '%' && i + 3 <= value.length() && isHex(value, i + 1, 2)) {
                sb.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    private static boolean isHex(String s, int from, int count) {
        for (int i = from; i < from + count; i++) {
            if (Character.digit(s.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
