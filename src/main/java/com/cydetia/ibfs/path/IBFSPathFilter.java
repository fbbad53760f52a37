package com.cydetia.ibfs.path;

import java.util.regex.Pattern;

/**
 * A name filter with the wildcards {@code *} (any characters) and {@code ?} (one character);
 * the whole name must match.
 */
public class IBFSPathFilter {

    private final String filter;
    private final Pattern pattern;

    public IBFSPathFilter(String filter) {
        this(filter, false);
    }

    private IBFSPathFilter(String filter, boolean caseInsensitive) {
        this.filter = filter;
        StringBuilder regex = new StringBuilder();
        for (char c : filter.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                // Every other character is quoted on its own, so regex characters such as . or +
                // match only themselves.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // DOTALL lets * and ? match line ends too, and UNICODE_CASE makes ignoring case reach past
        // ASCII.
        this.pattern = Pattern.compile(regex.toString(),
                caseInsensitive ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL : Pattern.DOTALL);
    }

    /** @return the same filter, ignoring case */
    public IBFSPathFilter getCaseInsensitiveFilter() {
        return new IBFSPathFilter(filter, true);
    }

    /**
     * @param name the name to test
     * @param nameOnly whether name is a single name rather than a path (a path is tested by its last element)
     * @return whether the name matches
     */
    public boolean accept(String name, boolean nameOnly) {
        if (name == null) {
            return false;
        }
        // For a path only the text after the last '/' is tested; with no '/', lastIndexOf gives -1
        // and the whole name is used.
        String n = nameOnly ? name : name.substring(name.lastIndexOf('/') + 1);
        return pattern.matcher(n).matches();
    }
}
