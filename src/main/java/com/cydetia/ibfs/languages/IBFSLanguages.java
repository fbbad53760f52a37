package com.cydetia.ibfs.languages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The languages the repository knows, and the mapping of a requested language to one of them.
 */
public final class IBFSLanguages {

    public static final String DEFAULT_LANGUAGE = "en_US";

    /**
     * Insertion order matters: getLanguages lists this order, and the two-letter fallback takes
     * the first match, so "pt_PT" maps to "pt_BR".
     */
    private static final Map<String, IBFSLanguageObject> languages = new LinkedHashMap<>();

    static {
        add("en_US", "en", "English");
        add("de_DE", "de", "Deutsch");
        add("es_ES", "es", "Español");
        add("fr_FR", "fr", "Français");
        add("it_IT", "it", "Italiano");
        add("ja_JP", "ja", "日本語");
        add("nl_NL", "nl", "Nederlands");
        add("pt_BR", "pt", "Português (Brasil)");
        add("zh_CN", "zh", "中文(简体)");
    }

    private static void add(String name, String name2, String description) {
        languages.put(name, new IBFSLanguageObject(name, name2, description));
    }

    private IBFSLanguages() {
    }

    /** @return all known languages */
    public static List<IBFSLanguageObject> getLanguages() {
        // A copy, so callers can change the list without touching the table.
        return new ArrayList<>(languages.values());
    }

    /**
     * @param lang a five-letter name, with '_' or '-'
     * @return its locale; the locale of the default language for null or ""
     */
    public static Locale getLocale(String lang) {
        // The name is not checked against the known languages. "en-GB" gives Locale("en", "GB")
        // and "de" gives Locale("de"). With a split limit of 2, "zh_Hans_CN" gives ("zh",
        // "Hans_CN").
        String name = lang == null || lang.isEmpty() ? DEFAULT_LANGUAGE : lang.replace('-', '_');
        String[] parts = name.split("_", 2);
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    /**
     * @param lang a requested language: five- or two-letter, with '_' or '-'
     * @return the known language with that name, else the first with its two-letter name,
     *         else the default language
     */
    public static String getValidLangFor(String lang) {
        if (lang == null || lang.isEmpty()) {
            return DEFAULT_LANGUAGE;
        }
        String name = lang.replace('-', '_');
        for (IBFSLanguageObject o : languages.values()) {
            // The match ignores case and returns the stored spelling, so "EN-us" becomes "en_US".
            if (o.getName().equalsIgnoreCase(name)) {
                return o.getName();
            }
        }
        String two = name.split("_", 2)[0];
        for (IBFSLanguageObject o : languages.values()) {
            if (o.getName2().equalsIgnoreCase(two)) {
                return o.getName();
            }
        }
        return DEFAULT_LANGUAGE;
    }
}
