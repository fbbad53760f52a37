package com.cydetia.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array in the manner of org.json: an ordered list of values
 * (Boolean, Number, String, JSONObject, JSONArray or {@link JSONObject#NULL}).
 */
public class JSONArray {

    private final List<Object> list = new ArrayList<>();

    public JSONArray() {
    }

    /**
     * Appends a value (null is kept as JSON null).
     * @param value value
     * @return this
     */
    public JSONArray put(Object value) {
        // Unlike put(index, value) there is no finiteness check here, so NaN can be stored and is
        // written as null.
        list.add(value == null ? JSONObject.NULL : value);
        return this;
    }

    /**
     * Sets the value at an index, padding with nulls when the index is past the end.
     * @param index index
     * @param value value
     * @return this
     * @throws JSONException if the index is negative or the number not finite
     */
    public JSONArray put(int index, Object value) throws JSONException {
        // A negative index is refused before any padding, so the list is left unchanged.
        if (index < 0) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        JSONObject.testValidity(value);
        // Pads up to and including the index: put(3, x) on an empty array gives null, null, null,
        // x.
        while (list.size() <= index) {
            list.add(JSONObject.NULL);
        }
        // Any value already at the index is overwritten.
        list.set(index, value == null ? JSONObject.NULL : value);
        return this;
    }

    public int length() {
        return list.size();
    }

    /**
     * @param index index
     * @return the value at the index
     * @throws JSONException if there is none
     */
    public Object get(int index) throws JSONException {
        // A stored NULL comes back as the NULL object, not as an error.
        if (index < 0 || index >= list.size()) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return list.get(index);
    }

    /**
     * @param index index
     * @return the object at the index
     * @throws JSONException if there is none or it is not an object
     */
    public JSONObject getJSONObject(int index) throws JSONException {
        Object value = get(index);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }

    /**
     * @return the compact JSON text of this array
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, 0, 0);
        return sb.toString();
    }

    void write(StringBuilder sb, int indentFactor, int indent) {
        // An empty array stays [] even when indented, with no line break inside.
        if (list.isEmpty()) {
            sb.append("[]");
            return;
        }
        sb.append('[');
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            // Each element goes on its own line, one level deeper; nothing is added when
            // indentFactor is 0.
            JSONObject.newLine(sb, indentFactor, indent + indentFactor);
            JSONObject.writeValue(sb, list.get(i), indentFactor, indent + indentFactor);
        }
        JSONObject.newLine(sb, indentFactor, indent);
        sb.append(']');
    }
}
