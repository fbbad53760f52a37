package com.cydetia.registry;

import java.util.List;

/**
 * A source of application values (settings), e.g. the context-params of the servlet context.
 * <br>
 * Providers are registered with {@link com.cydetia.common.ApplicationValues}, which asks them in turn.
 */
public interface ApplicationValuesProvider {

    /**
     * @param key name of the value
     * @return the value or null if this provider does not know it
     */
    String getValue(String key);

    /**
     * @return the names this provider knows
     */
    List<String> getNames();

    /**
     * @return a name for traces
     */
    String getProviderName();

    /**
     * remove a value.
     * @param key name of the value
     * @return the value removed or null
     */
    String remove(String key);
}
