package com.cydetia.webapp.security.util;

/**
 * Matches request URLs against URL patterns.
 */
public interface WFUrlMatcher {

    /**
     * @return true when URLs and patterns are to be lower-cased before matching
     */
    boolean requiresLowerCaseUrl();

    /**
     * @param pattern a URL pattern
     * @param url a request URL, without the query string
     * @return true when the URL matches the pattern
     */
    boolean pathMatchesUrl(String pattern, String url);
}
