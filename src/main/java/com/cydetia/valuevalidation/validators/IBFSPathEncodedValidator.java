package com.cydetia.valuevalidation.validators;

import com.cydetia.valuevalidation.objects.Item;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * The value must be a repository path (<tt>IBFS:/...</tt> or <tt>/...</tt>), possibly URL encoded, with no
 * <tt>..</tt> step and none of the characters <tt>&lt;&gt;"'\|*?</tt> or control characters.
 */
public class IBFSPathEncodedValidator extends Validator {

    /**
     * (?i) lets the IBFS: prefix be in any case. After it the value must start with '/', and
     * characters \x00 to \x1f are excluded.
     */
    private static final Pattern path = Pattern.compile("(?i)(IBFS:)?/[^<>\"'\\\\|*?\\x00-\\x1f]*");

    @Override
    public boolean validate(Item item) {
        String value = item.getValue();
        if (value == null) {
            return false;
        }
        try {
            // Decoding comes first, so "%2e%2e" becomes ".." and is caught below. A malformed
            // escape throws, and the value fails.
            value = URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // Wrapping in slashes catches ".." as the first, last or only step: "/a/.." becomes
        // "//a/../".
        return path.matcher(value).matches() && !("/" + value + "/").contains("/../");
    }

    @Override
    public String getDescription() {
        return "must be a repository path";
    }
}
