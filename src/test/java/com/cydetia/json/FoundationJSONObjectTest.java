/*
 * Pins the text behaviour of the JSON classes: parsing escapes, compact and indented printing, the
 * lenient syntax the plain JSONObject accepts, and the JSONException raised for malformed text,
 * missing keys, wrong types and non-finite numbers. JSONObjectOrdered is used wherever printed
 * output is compared, because the expected strings list the keys in input order.
 */
package com.cydetia.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import com.cydetia.json.util.JSONObjectOrdered;

/** The JSON text rules that the filters, designer, ibx and monitor rest on. */
class FoundationJSONObjectTest {

    @Test
    void parseAndPrintRoundTrip() throws JSONException {
        String text = "{\"a\":\"x \\\"q\\\" </b>\\n\",\"n\":1.5,\"i\":7,\"t\":true,\"z\":null,"
                + "\"arr\":[1,\"two\",{\"k\":[]}],\"o\":{}}";
        JSONObject o = new JSONObjectOrdered(text);
        assertEquals("x \"q\" </b>\n", o.getString("a"));
        // When printing, "/" after "<" is escaped as "<\/", so "</b>" is written as "<\/b>".
        // Parsing that text still gives "</b>".
        assertEquals("{\"a\":\"x \\\"q\\\" <\\/b>\\n\",\"n\":1.5,\"i\":7,\"t\":true,\"z\":null,"
                + "\"arr\":[1,\"two\",{\"k\":[]}],\"o\":{}}", o.toString());
        // Indented text parses back to the same compact text, so the indentation adds only
        // whitespace.
        assertEquals(o.toString(), new JSONObjectOrdered(o.toString(2)).toString());
        // Unquoted keys are accepted, and toString(2) indents two spaces for each nesting level,
        // with arrays laid out one element per line.
        assertEquals("{\n  \"i\": 7,\n  \"arr\": [\n    1\n  ]\n}",
                new JSONObjectOrdered("{i:7,arr:[1]}").toString(2));
        // org.json leniency used by IbxCompressor: unquoted keys, single quotes
        JSONObject s = new JSONObject("{ bundles : [{'src':'a.xml'}]}");
        assertEquals("a.xml", s.getJSONArray("bundles").getJSONObject(0).getString("src"));
        // numbers are read as numbers and given back as text (ESRI expires_in)
        assertEquals("7200", new JSONObject("{\"expires_in\":7200}").getString("expires_in"));
    }

    @Test
    void refusals() throws JSONException {
        assertThrows(JSONException.class, () -> new JSONObject("{\"a\":1"));
        // A top-level array is not an object, so the object constructor refuses it.
        assertThrows(JSONException.class, () -> new JSONObject("[1]"));
        assertThrows(JSONException.class, () -> new JSONObject("{\"a\":\"open}"));
        // text ending right after an array's bracket or comma
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            assertThrows(JSONException.class, () -> new JSONObject("{\"a\":["));
            assertThrows(JSONException.class, () -> new JSONObject("{\"a\":[1,"));
        });
        JSONObject o = new JSONObject("{\"a\":\"s\"}");
        assertThrows(JSONException.class, () -> o.get("missing"));
        // "a" holds a string, so asking for it as an object throws rather than converting it.
        assertThrows(JSONException.class, () -> o.getJSONObject("a"));
        // JSON has no form for NaN, so put refuses it.
        assertThrows(JSONException.class, () -> o.put("d", Double.NaN));
        // Unlike get, the two-argument getString returns the default for a missing key instead of
        // throwing.
        assertEquals("dflt", o.getString("missing", "dflt"));
    }
}
