package com.cydetia.common;

/**
 * Implemented by the parts that cache application values: called from {@link ApplicationValues}
 * each time the values have changed (new provider, values put at run time).
 */
public interface ApplicationValueNotificationInterface {

    /**
     * the application values have changed: read them again.
     */
    void applicationValueStateChange();
}
