package com.cydetia.valuevalidation.validators;

import com.cydetia.valuevalidation.objects.Item;

/**
 * The value must be true or false (in any case).
 */
public class BooleanValidator extends Validator {

    @Override
    public boolean validate(Item item) {
        // equalsIgnoreCase returns false for a null argument, so a null value fails.
        return "true".equalsIgnoreCase(item.getValue()) || "false".equalsIgnoreCase(item.getValue());
    }

    @Override
    public String getDescription() {
        return "must be true or false";
    }
}
