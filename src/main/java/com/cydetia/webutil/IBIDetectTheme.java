package com.cydetia.webutil;

/**
 * Renaming NAME or SESSION_NAME changes the keys under which the theme bean and the theme are
 * stored.
 */
@SuppressWarnings("ucd")
public interface IBIDetectTheme {

    /** Spring model key name for the {@link IBIDetectTheme} object. */
    String NAME = "themeBean";

    /** Session attribute name for the theme. */
    String SESSION_NAME = "webfocus_portal_theme";

    /**
     * @return requested/preferred theme for the user 
     */
    String getTheme();

    /**
     * @param t the theme to use as user's preference
     */
    void setTheme(String t);

    /**
	 * @return the ibiToolTheme
	 */
    String getIbiToolTheme();

    /**
	 * @param ibiToolTheme the ibiToolTheme to set
	 */
    void setIbiToolTheme(String ibiToolTheme);    
}
