package com.cydetia.valuevalidation.objects;

import com.cydetia.valuevalidation.validators.Validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rule of one request parameter at one url: the value must pass one of its validators.
 */
public class Variable {

    /** the HTTP methods a request comes with */
    public enum Methods {
        GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH, TRACE;
    }

    private final String url;
    private final String name;
    /**
     * Kept in the order added; the value passes if any one of these validators passes.
     */
    private final List<Validator> validators = new ArrayList<Validator>();

    public Variable(String url, String name) {
        this.url = url;
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public void addValidator(Validator validator) {
        validators.add(validator);
    }

    public List<Validator> getValidators() {
        // A read-only view of the live list: later addValidator calls show through it, but callers
        // cannot add or remove.
        return Collections.unmodifiableList(validators);
    }
}
