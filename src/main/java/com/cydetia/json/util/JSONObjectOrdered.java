package com.cydetia.json.util;

import java.util.LinkedHashMap;

import com.cydetia.json.JSONException;
import com.cydetia.json.JSONObject;

/**
 * A {@link JSONObject} that keeps its members, and those of the objects read
 * into it, in the order they were put or read.
 */
public class JSONObjectOrdered extends JSONObject {

    public JSONObjectOrdered() {
        // A LinkedHashMap keeps insertion order, so members come back out in the order they were
        // put.
        super(new LinkedHashMap<String, Object>());
    }

    /**
     * @param source JSON text of an object
     * @throws JSONException if the text is not a JSON object
     */
    public JSONObjectOrdered(String source) throws JSONException {
        super(new LinkedHashMap<String, Object>(), source, true);
    }
}
