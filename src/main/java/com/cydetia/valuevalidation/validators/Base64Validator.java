/*
 * Passes a non-null value that the basic Base64 decoder accepts once it is trimmed.
 */
package com.cydetia.valuevalidation.validators;

import com.cydetia.valuevalidation.objects.Item;

import java.util.Base64;

/**
 * The value must be base64 encoded.
 */
public class Base64Validator extends Validator {

    @Override
    public boolean validate(Item item) {
        if (item.getValue() == null) {
            return false;
        }
        try {
            // decode throws IllegalArgumentException on characters outside the alphabet or bad
            // padding; an empty value decodes to nothing and passes.
            Base64.getDecoder().decode(item.getValue().trim());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public String getDescription() {
        return "must be base64";
    }
}
