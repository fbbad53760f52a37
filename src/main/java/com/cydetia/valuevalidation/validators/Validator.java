package com.cydetia.valuevalidation.validators;

import com.cydetia.valuevalidation.objects.Item;

/**
 * Checks the value of an item.
 */
public abstract class Validator {

    /**
     * @param item the item whose value is checked
     * @return true if the value passes
     */
    public abstract boolean validate(Item item);

    /**
     * @return what this validator wants of a value
     */
    public abstract String getDescription();

    public String getName() {
        // The simple class name appears in simpleReason, so renaming a validator class changes the
        // reported reasons.
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return getName();
    }
}
