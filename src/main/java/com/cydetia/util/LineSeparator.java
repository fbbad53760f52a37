package com.cydetia.util;

/**
 * The line separator that written text files use.
 */
public final class LineSeparator {

    private LineSeparator() {
    }

    /**
     * @return the line separator of this platform
     */
    public static String getLineSeparator() {
        // "\r\n" on Windows, "\n" elsewhere, so written files depend on the server's platform.
        return System.lineSeparator();
    }
}
