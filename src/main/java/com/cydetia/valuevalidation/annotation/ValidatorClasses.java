/*
 * Maps each name usable in the rules file and in ValidField to the constructor of its validator,
 * and newValidator builds a new instance on every call. Validate looks constants up by name with
 * valueOf, so the constant names are the spellings rules must use.
 */
package com.cydetia.valuevalidation.annotation;

import com.cydetia.valuevalidation.validators.Base64Validator;
import com.cydetia.valuevalidation.validators.BooleanValidator;
import com.cydetia.valuevalidation.validators.IBFSPathEncodedValidator;
import com.cydetia.valuevalidation.validators.JsonValidator;
import com.cydetia.valuevalidation.validators.MasterFileNameVadidator;
import com.cydetia.valuevalidation.validators.Validator;

import java.util.function.Supplier;

/**
 * The validators a {@link ValidField} can name; <tt>None</tt> names none.
 */
public enum ValidatorClasses {
    /**
     * Has no supplier, so newValidator gives null.
     */
    None(null),
    BooleanValidator(BooleanValidator::new),
    JsonValidator(JsonValidator::new),
    Base64Validator(Base64Validator::new),
    IBFSPathEncodedValidator(IBFSPathEncodedValidator::new),
    MasterFileNameVadidator(MasterFileNameVadidator::new),
    ;

    private final Supplier<Validator> supplier;

    ValidatorClasses(Supplier<Validator> supplier) {
        this.supplier = supplier;
    }

    /**
     * @return a new validator of this kind, or null for None
     */
    public Validator newValidator() {
        // Null only for None, the one constant made without a supplier.
        return supplier == null ? null : supplier.get();
    }
}
