package com.cydetia.ibfs.path;

import com.cydetia.ibfs.error.IBFSErrors;
import com.cydetia.ibfs.error.IBFSException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An IBFS path taken apart into its elements: {@code IBFS:/a/b/c} has the elements a, b and c.
 */
public class IBFSNewPath {

    private final List<String> elements = new ArrayList<>();

    /**
     * @param path a path starting with {@code IBFS:/}
     * @throws IBFSException if it does not, or an element is "." or ".."
     */
    public IBFSNewPath(String path) throws IBFSException {
        // The first six characters must be "IBFS:/", compared ignoring case; six is the prefix
        // length plus its slash.
        if (path == null || !path.regionMatches(true, 0, IBFSPathUtil.IBFS_PREFIX + "/", 0, 6)) {
            throw new IBFSException(IBFSErrors.ERROR_INVALID_PATH, path);
        }
        // Empty elements from doubled or trailing slashes are dropped, so IBFS:/a//b/ gives the
        // elements a and b.
        for (String e : Arrays.asList(path.substring(6).split("/"))) {
            // Relative steps are refused outright rather than resolved.
            if (e.equals(".") || e.equals("..")) {
                throw new IBFSException(IBFSErrors.ERROR_INVALID_PATH, path);
            }
            if (!e.isEmpty()) {
                elements.add(e);
            }
        }
    }

    /**
     * Removes the last element: the path then names the folder that held it.
     *
     * @throws IBFSException if the path is the root
     */
    public void removeLastElement() throws IBFSException {
        if (elements.isEmpty()) {
            throw new IBFSException(IBFSErrors.ERROR_INVALID_PATH, getFullPath());
        }
        elements.remove(elements.size() - 1);
    }

    /**
     * This is the live list, not a copy, so changes made through it change the path.
     */
    public List<String> getElements() {
        return elements;
    }

    public String getFullPath() {
        // The root gives IBFS:/ and the prefix is always written upper case, whatever case the
        // input used.
        return IBFSPathUtil.IBFS_PREFIX + "/" + String.join("/", elements);
    }

    @Override
    public String toString() {
        return getFullPath();
    }
}
