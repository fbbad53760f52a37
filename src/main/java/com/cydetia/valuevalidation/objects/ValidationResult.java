package com.cydetia.valuevalidation.objects;

import com.cydetia.valuevalidation.validators.Validator;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of checking one {@link Item}: the validators it passed and the one it failed.
 */
public class ValidationResult {

    public enum Result {
        NotTested, Passed, Failed;
    }

    private final Item item;
    /**
     * Starts as NotTested and stays so until a checker sets Passed or Failed.
     */
    private Result result = Result.NotTested;
    private Validator failedValidator;
    /**
     * Callers fill this in place through getPassedValidators, which returns this live list, not a
     * copy.
     */
    private final List<Validator> passedValidators = new ArrayList<Validator>();

    public ValidationResult(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public Validator getFailedValidator() {
        return failedValidator;
    }

    public void setFailedValidator(Validator failedValidator) {
        this.failedValidator = failedValidator;
    }

    public List<Validator> getPassedValidators() {
        return passedValidators;
    }

    /**
     * @return why the value failed, in a few words (the failed validator and what it wants), or null if it did not
     */
    public String simpleReason() {
        // No recorded failed validator means no reason, whatever the result says.
        if (failedValidator == null) {
            return null;
        }
        return failedValidator.getName() + ": " + failedValidator.getDescription();
    }
}
