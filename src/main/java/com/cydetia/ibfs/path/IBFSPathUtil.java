package com.cydetia.ibfs.path;

/**
 * The fixed paths of the repository (IBFS) and helpers to take paths apart.
 * A path is {@code IBFS:/<domain>/<area>/...}, e.g. {@code IBFS:/WFC/Repository/Public/sales.fex}.
 */
public final class IBFSPathUtil {

    /**
     * Paths are built with this upper-case prefix, while incoming paths are compared ignoring
     * case.
     */
    public static final String IBFS_PREFIX = "IBFS:";

    /** The kinds of content kept per user below the user information path. */
    public enum Types {
        Favorites,
    }

    private IBFSPathUtil() {
    }

    /** @return the root of the content repository */
    public static String getWFCRepository() {
        return "IBFS:/WFC/Repository";
    }

    /** @return the root of the information kept per user (favorites) */
    public static String getUserInfo() {
        return "IBFS:/WFC/UserInfo";
    }

    /** @return the root of the users */
    public static String getUSERS() {
        return "IBFS:/SSYS/USERS";
    }

    /** @return the root of the groups */
    public static String getGROUPS() {
        return "IBFS:/SSYS/GROUPS";
    }

    /**
     * @param path an IBFS path
     * @return whether it lies on a reporting server ({@code IBFS:/EDA/...})
     */
    public static boolean isEDAPath(String path) {
        // The test ignores case, so ibfs:/eda/x counts as well.
        return path != null && path.toUpperCase().startsWith("IBFS:/EDA/");
    }

    /**
     * @param path an IBFS path
     * @return its first two elements, {@code IBFS:/<domain>/<area>} (for a reporting server
     *         path {@code IBFS:/EDA/<node>}); the path itself if it has fewer
     */
    public static String getBasePathOf(String path) {
        // Text that does not start with the prefix, in any case, is returned unchanged.
        if (path == null || !path.regionMatches(true, 0, IBFS_PREFIX + "/", 0, IBFS_PREFIX.length() + 1)) {
            return path;
        }
        int start = IBFS_PREFIX.length() + 1;
        int first = path.indexOf('/', start);
        // With no '/' after the domain, as in IBFS:/WFC, the path is returned whole.
        if (first < 0) {
            return path;
        }
        // For IBFS:/WFC/Repository/Public/sales.fex, first is the '/' after WFC and second the one
        // after Repository, giving IBFS:/WFC/Repository.
        int second = path.indexOf('/', first + 1);
        return second < 0 ? path : path.substring(0, second);
    }

    /**
     * @param path an IBFS path
     * @param prefix the start to take away
     * @param removeSlash whether to take away the '/' that then starts the rest
     * @return the path without the prefix; the path itself if it does not start with it
     */
    public static String removePrefixFromPath(String path, String prefix, boolean removeSlash) {
        // The prefix is matched ignoring case but cut off by its own length: prefix IBFS:/WFC on
        // ibfs:/wfc/Repository gives /Repository, or Repository with removeSlash.
        if (path == null || prefix == null || !path.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return path;
        }
        String rest = path.substring(prefix.length());
        if (removeSlash && rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        return rest;
    }
}
