package com.cydetia.util;

/**
 * Escaping used by the web tier: values that go into logs, headers and
 * redirects lose their line breaks, values written into pages are escaped
 * for HTML, XML or JavaScript. The escaping itself is commons-text's.
 */
public final class StringEscapeUtils {

    private StringEscapeUtils() {
    }

    /**
     * Text of a value with each carriage return and line feed replaced by '_',
     * so that it cannot start a new line in a log, header or redirect.
     * @param value any value (String, StringBuilder, Map, number, ...)
     * @return its text without CR/LF, null for null
     */
    public static String replaceCRLF(Object value) {
        if (value == null) {
            return null;
        }
        // Works on toString of any object; the length stays the same, one '_' for each CR or LF.
        return value.toString().replace('\r', '_').replace('\n', '_');
    }

    /**
     * As {@link #replaceCRLF(Object)}, tabs replaced too.
     * @param value any value
     * @return its text without CR/LF/TAB, null for null
     */
    public static String replaceCRLFTAB(Object value) {
        String s = replaceCRLF(value);
        // Tabs are replaced after CR/LF: "a\tb\r\n" gives "a_b__".
        return s == null ? null : s.replace('\t', '_');
    }

    /**
     * @param value text
     * @return the text escaped for HTML (HTML 4 entities)
     */
    public static String escapeHtml(String value) {
        return org.apache.commons.text.StringEscapeUtils.escapeHtml4(value);
    }

    /**
     * @param value text
     * @return the text escaped for XML 1.0 (content and attributes)
     */
    public static String escapeXml(String value) {
        return org.apache.commons.text.StringEscapeUtils.escapeXml10(value);
    }

    /**
     * @param value text
     * @return the text escaped for use inside a JavaScript string literal
     */
    public static String escapeJavaScript(String value) {
        return org.apache.commons.text.StringEscapeUtils.escapeEcmaScript(value);
    }

    /**
     * Escapes the national (non ASCII) characters of a text as Java/JavaScript
     * unicode escapes (backslash u XXXX), so the text survives any page encoding;
     * ASCII text, line breaks included, stays as it is.
     * @param value text
     * @return the text with each char above 0x7F written as a unicode escape
     */
    public static String escapeJavaNLSChars(String value) {
        if (value == null) {
            return null;
        }
        // Each escaped char grows from 1 to 6 chars; the extra 16 only cover a few of them.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Works per char, so a character outside the BMP becomes two escapes, one for each
            // surrogate half.
            if (c > 0x7F) {
                // Four lower-case hex digits: 0xE9 gives backslash u 00e9.
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
