/*
 * Passes a non-null value that matches the whole pattern.
 */
package com.cydetia.valuevalidation.validators;

import com.cydetia.valuevalidation.objects.Item;

import java.util.regex.Pattern;

/**
 * The whole value must match a regular expression.
 */
public class RegexValidator extends Validator {

    private final Pattern pattern;

    public RegexValidator(String regex, boolean ignoreCase) {
        // Compiled once here, so an invalid pattern throws PatternSyntaxException while the rules
        // load.
        this.pattern = Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
    }

    @Override
    public boolean validate(Item item) {
        // matches needs the whole value: [0-9]+ passes "42" but not "42a".
        return item.getValue() != null && pattern.matcher(item.getValue()).matches();
    }

    @Override
    public String getDescription() {
        return "must match " + pattern.pattern();
    }
}
