package com.cydetia.common;

import com.cydetia.registry.ApplicationValuesProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The application values (settings) of the web application.
 * <br>
 * A value is looked up, in this order, in the values put at run time ({@link #putMap}), the system property of
 * the same name, the registered providers (the context-params of web.xml, see
 * {@link #init(ApplicationValuesProvider)}), and last the default of its {@link ApplicationValueNames} constant.
 * <br>
 * Parts that cache values register with {@link #environmentStateChange} and are called again each time the
 * values change.
 */
public class ApplicationValues {

    private static final Logger logger = LogManager.getLogger(ApplicationValues.class);

    /** suffix of the setting that switches a filter on: FilterName.enabled */
    public static final String FILTER_ENABLED_SUFFIX = ".enabled";

    /**
     * The single instance that all static methods use.
     */
    private static final ApplicationValues instance = new ApplicationValues();

    /**
     * Static, so listeners survive init; kept in registration order, and a listener registered
     * twice is held once.
     */
    private static final Set<ApplicationValueNotificationInterface> listeners = Collections
            .synchronizedSet(new LinkedHashSet<ApplicationValueNotificationInterface>());

    /**
     * Lookups iterate over the providers while others may be added, without
     * ConcurrentModificationException.
     */
    private final List<ApplicationValuesProvider> providers = new CopyOnWriteArrayList<ApplicationValuesProvider>();

    /**
     * ConcurrentHashMap holds no null keys or values, which is why putMap skips null names and
     * removes on a null value.
     */
    private final Map<String, String> runtimeValues = new ConcurrentHashMap<String, String>();

    /**
     * Start the application values with their first provider (the servlet context) and tell the listeners.
     * @param provider the provider
     */
    public static void init(ApplicationValuesProvider provider) {
        // Clears providers and run-time values but not listeners. Only adding a provider notifies
        // them, so with a null provider nothing is left and no listener is called.
        instance.providers.clear();
        instance.runtimeValues.clear();
        instance.addApplicationValuesProvider(provider);
    }

    /**
     * add a provider; it is asked after the ones added before.
     * @param provider the provider
     */
    public void addApplicationValuesProvider(ApplicationValuesProvider provider) {
        if (provider != null) {
            providers.add(provider);
            logger.debug("added application values provider " + provider.getProviderName());
            // Listeners are told after each provider is added.
            fireStateChange();
        }
    }

    /**
     * @param name setting name
     * @return its value or null
     */
    public static String getIBIInitParameter(String name) {
        if (name == null) {
            return null;
        }
        String value = instance.runtimeValues.get(name);
        if (value != null) {
            return value;
        }
        // A system property of the same name wins over every provider.
        value = System.getProperty(name);
        if (value != null) {
            return value;
        }
        for (ApplicationValuesProvider provider : instance.providers) {
            value = provider.getValue(name);
            if (value != null) {
                return value;
            }
        }
        // Only names of ApplicationValueNames have a default; any other name gives null.
        ApplicationValueNames avn = ApplicationValueNames.find(name);
        return avn == null ? null : avn.getDefaultValue();
    }

    /**
     * @param name setting
     * @return its value or its default
     */
    public static String getIBIInitParameter(ApplicationValueNames name) {
        return name.getIBIInitParameter();
    }

    /**
     * @param name setting
     * @return true if the value is "true" (any case)
     */
    public static boolean getIBIInitParameterBoolean(ApplicationValueNames name) {
        return name.getIBIInitParameterBoolean();
    }

    /**
     * @return the names of all known values
     */
    public static Enumeration<String> getIBIInitParameterNames() {
        // Order is provider names, then run-time names, then names with a default; duplicates are
        // listed once. System properties are not listed, and a name with a null default appears
        // only when some source has it.
        Set<String> names = new LinkedHashSet<String>();
        for (ApplicationValuesProvider provider : instance.providers) {
            List<String> list = provider.getNames();
            if (list != null) {
                names.addAll(list);
            }
        }
        names.addAll(instance.runtimeValues.keySet());
        for (ApplicationValueNames avn : ApplicationValueNames.values()) {
            if (avn.getDefaultValue() != null) {
                names.add(avn.getDisplayName());
            }
        }
        return Collections.enumeration(new ArrayList<String>(names));
    }

    /**
     * A filter is on when its setting FilterName.enabled is true.
     * @param filterName name of the filter in web.xml
     * @return true if on
     */
    public static boolean isFilterEnabled(String filterName) {
        if (filterName == null) {
            return false;
        }
        // e.g. filter "Foo" reads "Foo.enabled"; unset gives false, " TRUE " gives true.
        return "true".equalsIgnoreCase(trim(getIBIInitParameter(filterName + FILTER_ENABLED_SUFFIX)));
    }

    /**
     * Put values at run time; they come before all others. A null value removes the name.
     * The listeners are not called (this is called from within their notification).
     * @param map names and values
     */
    public static void putMap(Map<String, String> map) {
        // A null map throws NullPointerException.
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (e.getKey() == null) {
                continue;
            }
            if (e.getValue() == null) {
                instance.runtimeValues.remove(e.getKey());
            } else {
                instance.runtimeValues.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * register a listener called each time the values change.
     * @param listener the listener
     */
    public static void environmentStateChange(ApplicationValueNotificationInterface listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * unregister a listener.
     * @param listener the listener
     */
    public static void environmentStateChangeUnregister(ApplicationValueNotificationInterface listener) {
        listeners.remove(listener);
    }

    private static void fireStateChange() {
        List<ApplicationValueNotificationInterface> copy;
        // Iterating a synchronized set needs its lock; working on a copy lets listeners register
        // or unregister while being notified.
        synchronized (listeners) {
            copy = new ArrayList<ApplicationValueNotificationInterface>(listeners);
        }
        for (ApplicationValueNotificationInterface listener : copy) {
            // A failing listener is logged and the others are still called.
            try {
                listener.applicationValueStateChange();
            } catch (RuntimeException e) {
                logger.error("applicationValueStateChange failed for " + listener.getClass().getName(), e);
            }
        }
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
