package com.cydetia.ibfs.path;

import java.util.regex.Pattern;

/**
 * The repository's rule for names and paths: an optional "IBFS:" prefix, then names
 * separated by '/', each of letters, digits and _ - . $ (or characters above 127), and
 * neither "." nor "..".
 */
public final class IBFS_name_Validator {

    /**
     * The '-' is escaped so it stays literal rather than forming a range; the upper range stops at
     * U+FFFD.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_\\-.$\\u0080-\\ufffd]+");

    private IBFS_name_Validator() {
    }

    public static boolean isValid(String path) {
        if (path == null) {
            return false;
        }
        // Unlike IBFSNewPath, the prefix is matched case-sensitively here.
        String p = path.startsWith("IBFS:") ? path.substring("IBFS:".length()) : path;
        if (p.startsWith("/")) {
            p = p.substring(1);
        }
        if (p.isEmpty()) {
            return false;
        }
        // Limit -1 keeps empty names, so a//b or a trailing '/' fails rather than being skipped;
        // because '.' is in NAME, . and .. need their own test.
        for (String name : p.split("/", -1)) {
            if (!NAME.matcher(name).matches() || ".".equals(name) || "..".equals(name)) {
                return false;
            }
        }
        return true;
    }
}
