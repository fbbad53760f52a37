package com.cydetia.valuevalidation;

import com.cydetia.valuevalidation.objects.ValidationResult;

/**
 * Checks one request value.
 */
public interface ValidateInterface {

    /**
     * Validates the item of the result and records in the result which validators passed and which failed.
     *
     * @param validationResult holds the item to check, and takes the outcome
     * @return true if the value passed
     * @throws Exception when a validator could not run
     */
    boolean validate(ValidationResult validationResult) throws Exception;
}
