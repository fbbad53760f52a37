/*
 * Passes a value that parses as a JSON object once any missing outer brace is added.
 */
package com.cydetia.valuevalidation.validators;

import com.cydetia.valuevalidation.objects.Item;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The value must be a JSON object; its outer braces may be left out.
 */
public class JsonValidator extends Validator {

    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    public boolean validate(Item item) {
        if (item.getValue() == null) {
            return false;
        }
        String value = item.getValue().trim();
        // A brace is added only on a side that lacks one: "a":1 becomes {"a":1}, and an empty
        // value becomes {}, which passes.
        value = (value.startsWith("{") ? "" : "{") + value + (value.endsWith("}") ? "" : "}");
        try {
            // A value that parses to something other than an object fails, as does any parse
            // error.
            return mapper.readTree(value).isObject();
        } catch (JsonProcessingException e) {
            return false;
        }
    }

    @Override
    public String getDescription() {
        return "must be a JSON object";
    }
}
