package com.cydetia.apiutil;

import com.cydetia.ibfs.error.IBFSException;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Helpers of the web tier's API calls.
 */
public final class IBIUtil {

    private IBIUtil() {
    }

    /**
     * @param e the repository's error
     * @param language the language of the page (null: the default)
     * @return an HTML page that shows the repository's error
     */
    public static String createIBFSErrorPage(IBFSException e, String language) {
        // String.valueOf turns a null message into the text "null"; escaping keeps any markup in
        // the message from becoming part of the page.
        String message = StringEscapeUtils.escapeHtml4(String.valueOf(e.getLocalizedIBFSMessage(language)));
        StringBuilder sb = new StringBuilder();
        // The lang attribute is left out when language is null; its value is escaped too, as it
        // comes from the caller.
        sb.append("<html").append(language == null ? "" : " lang=\"" + StringEscapeUtils.escapeHtml4(language) + "\"")
                .append(">\n<head><title>IBFS Error</title></head>\n<body>\n");
        sb.append("<h2>IBFS Error</h2>\n<p>").append(message).append("</p>\n</body>\n</html>\n");
        return sb.toString();
    }
}
