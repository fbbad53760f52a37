package com.cydetia.license.data;

/**
 * Stand-in for the licence that the licence server grants (its JSON fields). The stand-in
 * server grants none; callers only read it.
 */
public interface WFLicenseData {

    String getSite_code();

    boolean isIs_trial();
}
