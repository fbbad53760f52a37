package com.cydetia.logging.utils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hides the values of secret parameters (passwords, keys, tokens) in logged URLs and shown settings.
 */
public final class WFParmMasking {

    /** shown in place of a secret value */
    public static final String MASK = "********";

    /**
     * Matched as parts of the upper-cased name, so e.g. userPassword, apiKey and KEYSTORE all
     * count as secret.
     */
    private static final String[] SECRET_PARTS = { "PASS", "PWD", "SECRET", "TOKEN", "KEY" };

    /** name=value pairs of a query string: the name, then the value up to the next &amp; or end */
    private static final Pattern PAIR = Pattern.compile("([^?&=\\s]+)=([^&\\s]*)");

    private WFParmMasking() {
    }

    /**
     * @param name parameter or setting name
     * @return true if its value must not be shown
     */
    private static boolean isSecret(String name) {
        if (name == null) {
            return false;
        }
        // Locale.ROOT gives the same upper case in every locale, so the matching does not depend
        // on the server's language.
        String upper = name.toUpperCase(Locale.ROOT);
        for (String part : SECRET_PARTS) {
            if (upper.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param name parameter or setting name
     * @param value its value
     * @return the value, or the mask if the name is secret and the value not empty
     */
    public static String getParameterDisplayValue(String name, String value) {
        // A null or empty value is returned as it is, since there is nothing to hide; a null name
        // is never secret.
        if (value != null && !value.isEmpty() && isSecret(name)) {
            return MASK;
        }
        return value;
    }

    /**
     * Masks, in place, the values of the secret parameters of a URL or query string.
     * @param url the URL
     */
    public static void maskParmsUrl(StringBuilder url) {
        Matcher m = PAIR.matcher(url);
        StringBuilder sb = new StringBuilder(url.length());
        int last = 0;
        boolean changed = false;
        while (m.find()) {
            // Only the value group is replaced; the name and = stay, and empty values stay empty.
            // e.g. a=1&pwd=abc becomes a=1&pwd=********.
            if (isSecret(m.group(1)) && !m.group(2).isEmpty()) {
                // Copies everything from the end of the previous masked value up to the start of
                // this one.
                sb.append(url, last, m.start(2)).append(MASK);
                last = m.end(2);
                changed = true;
            }
        }
        // The builder is rewritten only when at least one value was masked.
        if (changed) {
            sb.append(url, last, url.length());
            url.setLength(0);
            url.append(sb);
        }
    }
}
