package com.cydetia.resourceutil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Base of the language helpers: the 5 letter language codes (language_COUNTRY, e.g. en_US) of the product.
 */
public class IBILanguageFactoryBase {

    /** country used for a language given without one */
    private static final Map<String, String> DEFAULT_COUNTRY = new HashMap<String, String>();

    static {
        // These are languages whose usual country is not their own code upper-cased. Any other
        // language falls back to that rule, so fr gives fr_FR, while ja comes from this table as
        // ja_JP.
        String[][] pairs = { { "en", "US" }, { "ja", "JP" }, { "zh", "CN" }, { "ko", "KR" }, { "pt", "BR" },
                { "ar", "SA" }, { "he", "IL" }, { "iw", "IL" }, { "da", "DK" }, { "sv", "SE" }, { "cs", "CZ" },
                { "el", "GR" }, { "uk", "UA" }, { "nb", "NO" }, { "no", "NO" } };
        for (String[] p : pairs) {
            DEFAULT_COUNTRY.put(p[0], p[1]);
        }
    }

    /**
     * @param locale a locale
     * @return its 5 letter code, e.g. en_US; a language without country gets its usual country (fr gives fr_FR)
     */
    public static String get5Language(Locale locale) {
        // A null locale, or one without a language, gives en_US.
        if (locale == null || locale.getLanguage().isEmpty()) {
            return "en_US";
        }
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        if (country.isEmpty()) {
            country = DEFAULT_COUNTRY.get(lang);
            if (country == null) {
                // Locale.ROOT keeps the upper-casing independent of the JVM's default locale.
                country = lang.toUpperCase(Locale.ROOT);
            }
        }
        return lang + "_" + country;
    }
}
