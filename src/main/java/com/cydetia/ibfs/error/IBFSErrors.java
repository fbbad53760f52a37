package com.cydetia.ibfs.error;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * The error codes of the repository (IBFS) and their message texts.
 * A text may hold one argument, {0}, filled from the exception's detail.
 */
public final class IBFSErrors {

    /**
     * Each code is a key of the texts table. A code without a text gets "IBFS error <code>:
     * <detail>".
     */
    public static final int ERROR_GENERAL = -1;
    public static final int ERROR_NOT_FOUND = 1001;
    public static final int ERROR_ALREADY_EXISTS = 1002;
    public static final int ERROR_INVALID_PATH = 1003;
    public static final int ERROR_NOT_AUTHORIZED = 1004;
    public static final int ERROR_NOT_A_FOLDER = 1005;
    public static final int ERROR_INVALID_HANDLE = 1006;
    public static final int ERROR_IO = 1007;
    public static final int ERROR_NO_SESSION = 1008;
    public static final int ERROR_NO_IMAGE = 1009;
    public static final int ERROR_MAIL_SERVER_NOT_CONFIGURED = 2001;
    public static final int ERROR_SEND_MAIL_MISSING_MINIMAL_REQUIRED_FIELDS = 2002;
    public static final int ERROR_SEND_MAIL_FAILED = 2003;

    private static final Map<Integer, String> texts = new HashMap<>();

    static {
        // The message is the detail alone, or "" when the detail is null.
        texts.put(ERROR_GENERAL, "{0}");
        texts.put(ERROR_NOT_FOUND, "Item not found: {0}");
        texts.put(ERROR_ALREADY_EXISTS, "Item already exists: {0}");
        texts.put(ERROR_INVALID_PATH, "Invalid path: {0}");
        texts.put(ERROR_NOT_AUTHORIZED, "Not authorized: {0}");
        texts.put(ERROR_NOT_A_FOLDER, "Not a folder: {0}");
        texts.put(ERROR_INVALID_HANDLE, "Invalid handle: {0}");
        texts.put(ERROR_IO, "Repository read or write failed: {0}");
        texts.put(ERROR_NO_SESSION, "No repository session: {0}");
        texts.put(ERROR_NO_IMAGE, "No image for item: {0}");
        // Texts without {0} ignore the detail.
        texts.put(ERROR_MAIL_SERVER_NOT_CONFIGURED, "The mail server is not configured");
        texts.put(ERROR_SEND_MAIL_MISSING_MINIMAL_REQUIRED_FIELDS, "The mail lacks a sender, a recipient or a subject");
        texts.put(ERROR_SEND_MAIL_FAILED, "Sending the mail failed: {0}");
    }

    private IBFSErrors() {
    }

    /**
     * @param code an error code of this class
     * @param detail the detail put in the text, may be null
     * @return the message text of the code
     */
    public static String getText(int code, String detail) {
        String text = texts.get(code);
        if (text == null) {
            return "IBFS error " + code + (detail == null ? "" : ": " + detail);
        }
        // Quotes are doubled because MessageFormat reads a single quote as an escape, which would
        // drop quotes and text. trim removes the trailing space left by a null detail, so "Not
        // authorized: " becomes "Not authorized:". Example: code 1001 with detail "a.fex" gives
        // "Item not found: a.fex".
        return MessageFormat.format(text.replace("'", "''"), detail == null ? "" : detail).trim();
    }
}
