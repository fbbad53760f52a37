package ibi.util;

import org.apache.commons.text.StringEscapeUtils;

/**
 * String helpers for building HTML.
 */
public final class IBIStringString {

    private IBIStringString() {
    }

    /**
     * @param s text
     * @return the text with HTML's special characters as entities, fit for an
     *         element body or a quoted attribute value; null for null
     */
    public static String encodeHTMLString(String s) {
        // Escapes &, <, > and " but not the apostrophe, so attribute values must be in double
        // quotes.
        return StringEscapeUtils.escapeHtml4(s);
    }
}
