package com.cydetia.valuevalidation.validators;

import com.cydetia.valuevalidation.objects.Item;

/**
 * Stands for a check that could not run because it threw; it never passes.
 */
public class ExceptionThrownValidator extends Validator {

    private final Exception exception;

    public ExceptionThrownValidator(Exception exception) {
        this.exception = exception;
    }

    @Override
    public boolean validate(Item item) {
        return false;
    }

    @Override
    public String getDescription() {
        // Gives only the exception's class; the message and cause can be reached through
        // getException.
        return "the check threw " + exception.getClass().getName();
    }

    public Exception getException() {
        return exception;
    }
}
