package com.cydetia.resourceutil;

import java.io.IOException;
import java.io.Writer;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Writes resource bundles for the browser.
 */
public final class IbiResourceBundleUtil {

    /**
     * An ObjectMapper is safe to share between threads once configured, and this one is never
     * reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private IbiResourceBundleUtil() {
    }

    /**
     * Writes the bundle as one JSON object {"key":"string",...}, keys sorted.
     * @param bundle the bundle
     * @param out where to write
     * @throws IOException if writing fails
     */
    public static void writeJsonString(IbiResourceBundle bundle, Writer out) throws IOException {
        // The TreeMap sorts the keys, so the same bundle always gives the same JSON text.
        out.write(MAPPER.writeValueAsString(new TreeMap<String, String>(bundle.getStrings())));
    }
}
