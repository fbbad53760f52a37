package com.cydetia.resourceutil;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.text.StringEscapeUtils;

/**
 * A resource bundle: the strings of a .properties bundle for one locale, with the strings of its more general
 * bundles (language, then base) beneath them.
 * <br>
 * Bundles on the class path are loaded by name (e.g. com.cydetia.intl.monitor.WFSession) with
 * {@link #GetResourceBundle(String, Locale)}; there is no fall back to the locale of the JVM, so
 * {@link #getLocale()} tells which locale was found.
 */
public class IbiResourceBundle extends ResourceBundle {

    /** the .properties bundles, without falling back to the default locale of the JVM */
    private static final ResourceBundle.Control CONTROL = ResourceBundle.Control
            .getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    private final Map<String, String> strings;
    private final Locale locale;

    /**
     * @param strings the strings, the most specific bundle's ones over the general ones
     * @param locale the locale of the most specific bundle found
     */
    public IbiResourceBundle(Map<String, String> strings, Locale locale) {
        // The strings are copied and wrapped as unmodifiable, so later changes to the caller's map
        // do not show. Insertion order is kept.
        this.strings = Collections.unmodifiableMap(new LinkedHashMap<String, String>(strings));
        this.locale = locale;
    }

    /**
     * @param baseName name of the bundle on the class path
     * @return the bundle for the default locale
     * @throws java.util.MissingResourceException if there is no such bundle
     */
    public static IbiResourceBundle GetResourceBundle(String baseName) {
        return GetResourceBundle(baseName, Locale.getDefault());
    }

    /**
     * @param baseName name of the bundle on the class path
     * @param locale the locale wanted, null for the base bundle
     * @return the bundle
     * @throws java.util.MissingResourceException if there is no such bundle
     */
    public static IbiResourceBundle GetResourceBundle(String baseName, Locale locale) {
        // The context class loader is tried first, so that bundles on the web application's class
        // path are found. This class's own loader is used when the thread has none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = IbiResourceBundle.class.getClassLoader();
        }
        // A null locale looks up the base bundle. With the no-fallback control, the search covers
        // only the candidates of the wanted locale and then the base bundle, never the JVM's
        // default locale.
        ResourceBundle rb = ResourceBundle.getBundle(baseName, locale == null ? Locale.ROOT : locale, loader, CONTROL);
        Map<String, String> map = new LinkedHashMap<String, String>();
        // The key set of rb includes its parent bundles, and getString resolves through the parent
        // chain. The result is one flat map where the more specific string wins.
        for (String key : rb.keySet()) {
            map.put(key, rb.getString(key));
        }
        // The locale of the bundle actually found is kept. For example, asking for fr_CA when only
        // fr exists gives fr.
        return new IbiResourceBundle(map, rb.getLocale());
    }

    /**
     * @param key the key
     * @return the string or null if the bundle has no such key
     */
    public String get_string(String key) {
        return strings.get(key);
    }

    /**
     * @param key the key
     * @return the string escaped for HTML; the key itself when missing
     */
    public String getStringHtml(String key) {
        String s = strings.get(key);
        // A missing key is shown as the key itself, escaped like any other string.
        return StringEscapeUtils.escapeHtml4(s == null ? key : s);
    }

    /**
     * @return the keys and strings
     */
    public Map<String, String> getStrings() {
        return strings;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    protected Object handleGetObject(String key) {
        return strings.get(key);
    }

    @Override
    protected Set<String> handleKeySet() {
        return strings.keySet();
    }

    @Override
    public Enumeration<String> getKeys() {
        return Collections.enumeration(strings.keySet());
    }
}
