package com.cydetia.json.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Writes Java beans and collections as JSON text with Jackson.
 */
public final class JacksonJSONUtil {

    /**
     * One mapper is shared by all calls and is never configured after creation, which is the
     * condition under which Jackson's ObjectMapper may be used from many threads at once.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JacksonJSONUtil() {
    }

    /**
     * @param value bean, collection or map
     * @return its JSON text
     * @throws IOException if Jackson cannot write it
     */
    public static String getJSONString(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }
}
