package com.cydetia.valuevalidation.util;

/**
 * Helpers of the value validation.
 */
public final class ValidateUtil {

    private ValidateUtil() {
    }

    /**
     * @param s a url or a parameter name
     * @return the string with every character other than letters, digits and <tt>_ . / -</tt> replaced by '_', fit to
     *         be part of a message key; "" for null
     */
    public static String safeName(String s) {
        if (s == null) {
            return "";
        }
        // Each other character becomes one '_', so the length is kept: "a b?c" gives "a_b_c".
        return s.replaceAll("[^A-Za-z0-9_./-]", "_");
    }
}
