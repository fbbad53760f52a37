package ibi.nls;

import java.util.Locale;

/**
 * National language support of the product: its character encoding and language codes.
 */
public final class IBInls {

    /** the encoding of the product's pages, parameters and files */
    public static final String ENCODING = "UTF-8";

    private IBInls() {
    }

    /**
     * @return the charset name of the product
     */
    public static String getEncoding() {
        return ENCODING;
    }

    /**
     * Maps a 5 letter language (en_US, zh_TW, pt-BR) to the product's 2 letter code: the language, except
     * zh_TW gives tw, pt_BR gives br and he gives iw.
     * @param lang5 the language, may be null
     * @return the code, lower case; en for null or empty
     */
    public static String langMap5to2(String lang5) {
        // Null or blank gives "en".
        if (lang5 == null || lang5.trim().isEmpty()) {
            return "en";
        }
        // Splits at '_' or '-', so "pt-BR" and "pt_BR" both give pt and br.
        String[] parts = lang5.trim().split("[_-]");
        // Locale.ROOT keeps lower-casing the same under every default locale, e.g. a Turkish one.
        String lang = parts[0].toLowerCase(Locale.ROOT);
        String country = parts.length > 1 ? parts[1].toLowerCase(Locale.ROOT) : "";
        if ("zh".equals(lang) && "tw".equals(country)) {
            return "tw";
        }
        if ("pt".equals(lang) && "br".equals(country)) {
            return "br";
        }
        // he gives iw whatever the country.
        if ("he".equals(lang)) {
            return "iw";
        }
        // Any other language drops its country, e.g. "fr_CA" gives fr.
        return lang;
    }
}
