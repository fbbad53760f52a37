package com.cydetia.common;

import com.cydetia.registry.ApplicationValuesProvider;

/**
 * Lets a container (servlet, portlet, ...) add its own provider of application values.
 * The provider it builds is added with {@link ApplicationValues#addApplicationValuesProvider}.
 */
public interface ApplicationValuesCustomInitializer {

    /**
     * @param clazz class of the object given to init
     * @return true if this initializer can build a provider from an object of that class
     */
    boolean supports(Class<? extends Object> clazz);

    /**
     * Build a provider from obj and add it to applicationValues.
     * @return the provider added, or null
     */
    ApplicationValuesProvider init(Object obj, ApplicationValues applicationValues);

    /**
     * @return text for traces
     */
    String getTraceString();

    /**
     * @param clazz class of the object given to isFilterEnabled
     * @return true if {@link #getFilterName(Object)} can name a filter from it
     */
    boolean supportsFilterEnabled(Class<? extends Object> clazz);

    /**
     * @return the filter name of the object or null
     */
    String getFilterName(Object object);
}
