package com.cydetia.webapp.security.util;

import org.springframework.util.AntPathMatcher;

/**
 * Matches URLs against Ant-style patterns ({@code /**}, {@code *}, {@code ?}),
 * lower-casing both first.
 */
public class WFAntUrlPathMatcher implements WFUrlMatcher {
    private final AntPathMatcher pathMatcher = new AntPathMatcher();

    /**
     * Always true, so callers lower-case both URL and pattern. AntPathMatcher itself compares
     * case-sensitively.
     */
    @Override
    public boolean requiresLowerCaseUrl() {
        return true;
    }

    @Override
    public boolean pathMatchesUrl(String pattern, String url) {
        return pathMatcher.match(pattern, url);
    }
}
