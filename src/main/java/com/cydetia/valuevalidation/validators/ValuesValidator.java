/*
 * Passes a non-null value found in a sorted copy of the allowed values.
 */
package com.cydetia.valuevalidation.validators;

import com.cydetia.valuevalidation.objects.Item;

import java.util.Set;
import java.util.TreeSet;

/**
 * The value must be one of a set of values.
 */
public class ValuesValidator extends Validator {

    private final Set<String> values;

    public ValuesValidator(Set<String> values, boolean ignoreCase) {
        // CASE_INSENSITIVE_ORDER makes contains ignore case, so {"Yes"} passes "yes".
        this.values = ignoreCase ? new TreeSet<String>(String.CASE_INSENSITIVE_ORDER) : new TreeSet<String>();
        this.values.addAll(values);
    }

    @Override
    public boolean validate(Item item) {
        // The null check comes first because TreeSet.contains throws on null.
        return item.getValue() != null && values.contains(item.getValue());
    }

    @Override
    public String getDescription() {
        return "must be one of " + values;
    }
}
