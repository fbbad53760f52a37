package com.cydetia.util;

import java.io.IOException;

/**
 * Thrown when a file path would leave the folder it names (a ".." segment,
 * an encoded one, or a NUL character).
 */
public class PathTraversalException extends IOException {

    private static final long serialVersionUID = 1L;

    public PathTraversalException() {
        super("Path traversal refused");
    }

    public PathTraversalException(String path) {
        // The path goes through replaceCRLF so a line break in it cannot start a new log line.
        super("Path traversal refused: " + StringEscapeUtils.replaceCRLF(path));
    }
}
