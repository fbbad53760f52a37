package com.cydetia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Guards file paths taken from requests and settings: a path that holds a
 * ".." segment (also URL encoded, with either slash) or a NUL character is
 * refused with a {@link PathTraversalException} before any file is opened.
 */
public final class PathTraversal {

    private PathTraversal() {
    }

    /**
     * Checks a path.
     * @param path file path or URL path
     * @return the path itself when it is safe
     * @throws PathTraversalException when it holds a traversal
     */
    public static String identifyPathTraversal(String path) throws PathTraversalException {
        // Null passes unchanged; getFile then gives null to new File, which throws
        // NullPointerException.
        if (path == null) {
            return null;
        }
        // Lower case first, so "%2E" and "%2e" are caught by the same replace.
        String p = path.toLowerCase(Locale.ROOT);
        // decode the usual encodings of '.', '/', '\' and NUL once, then twice-encoded ones
        for (int i = 0; i < 2; i++) {
            // The replaces run in order, so "%252e" becomes "%2e" and then "." within one round;
            // the second round catches one more level of nesting.
            p = p.replace("%25", "%").replace("%2e", ".").replace("%2f", "/")
                    .replace("%5c", "\\").replace("%00", "\0")
                    .replace("%c0%ae", ".").replace("%c0%af", "/");
        }
        // A NUL can cut a path short in native file calls, so any NUL is refused.
        if (p.indexOf('\0') >= 0) {
            throw new PathTraversalException(path);
        }
        // Both slashes split, so "a\..\b" is caught on any platform; limit -1 keeps trailing empty
        // segments, and trim() catches " .. ".
        for (String segment : p.split("[/\\\\]", -1)) {
            if ("..".equals(segment.trim())) {
                throw new PathTraversalException(path);
            }
        }
        // Returns the text as given, not the decoded one.
        return path;
    }

    /**
     * @param path file path
     * @return the file of a checked path
     * @throws PathTraversalException when the path holds a traversal
     */
    public static File getFile(String path) throws PathTraversalException {
        return new File(identifyPathTraversal(path));
    }

    /**
     * @param path file path
     * @return a stream reading the file of a checked path
     * @throws PathTraversalException when the path holds a traversal
     * @throws FileNotFoundException when the file cannot be read
     */
    public static FileInputStream getFileInputStream(String path) throws PathTraversalException, FileNotFoundException {
        return new FileInputStream(getFile(path));
    }

    /**
     * @param path file path
     * @return a stream writing the file of a checked path
     * @throws PathTraversalException when the path holds a traversal
     * @throws FileNotFoundException when the file cannot be written
     */
    public static FileOutputStream getFileOutputStream(String path) throws PathTraversalException, FileNotFoundException {
        return new FileOutputStream(getFile(path));
    }
}
