package com.cydetia.json;

/**
 * Thrown when a text is not valid JSON, a key is missing or a value has
 * another type than asked for.
 */
public class JSONException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The exception is checked, so every parse or lookup failure must be handled or declared.
     */
    public JSONException(String message) {
        super(message);
    }
}
