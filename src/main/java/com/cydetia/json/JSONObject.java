package com.cydetia.json;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A JSON object in the manner of org.json: an unordered set of name/value
 * pairs, read from JSON text with {@link #JSONObject(String)} and written with
 * {@link #toString()} (compact) or {@link #toString(int)} (indented). Values are
 * Boolean, Number, String, JSONObject, JSONArray or {@link #NULL}.
 */
public class JSONObject {

    /** The JSON null, for a key that is there with no value. */
    public static final Object NULL = new Object() {
        @Override
        public boolean equals(Object o) {
            // NULL equals null as well as itself, so NULL.equals(value) also catches a Java null.
            return o == null || o == this;
        }

        @Override
        public int hashCode() {
            // This is constant, to stay consistent with equals.
            return 0;
        }

        @Override
        public String toString() {
            // Written as the bare word null.
            return "null";
        }
    };

    /**
     * Key order depends on the map given; the default HashMap has none, so written text may list
     * keys in any order.
     */
    private final Map<String, Object> map;

    /** written after '{', each ',' and before '}' by {@link #toString()} */
    private String eol = "";

    public JSONObject() {
        this(new HashMap<String, Object>());
    }

    /**
     * @param source JSON text of an object
     * @throws JSONException if the text is not a JSON object
     */
    public JSONObject(String source) throws JSONException {
        this(new HashMap<String, Object>(), source, false);
    }

    /**
     * For subclasses that keep their members in another kind of map.
     * @param map empty map to keep the members in
     */
    protected JSONObject(Map<String, Object> map) {
        // The map is kept, not copied, so any entries it already holds become members.
        this.map = map;
    }

    /**
     * For subclasses that keep their members in another kind of map.
     * @param map empty map to keep the members in
     * @param source JSON text of an object
     * @param ordered true to read the nested objects as ordered ones too
     * @throws JSONException if the text is not a JSON object
     */
    protected JSONObject(Map<String, Object> map, String source, boolean ordered) throws JSONException {
        this.map = map;
        // The map is set first because the reader puts members straight into this object.
        new JSONTokener(source, ordered).readObject(this);
    }

    /**
     * Sets a value; a null value removes the key.
     * @param key name
     * @param value value
     * @return this
     * @throws JSONException if the key is null or the number is not finite
     */
    public JSONObject put(String key, Object value) throws JSONException {
        if (key == null) {
            throw new JSONException("Null key.");
        }
        // A null value removes the key; to store a JSON null, put NULL instead.
        if (value == null) {
            map.remove(key);
        } else {
            // Only Double and Float are checked; values of any other type are stored as given.
            testValidity(value);
            map.put(key, value);
        }
        return this;
    }

    /**
     * As {@link #put(String, Object)}, an invalid value is left out.
     * @param key name
     * @param value value
     * @return this
     */
    public JSONObject putSafe(String key, Object value) {
        // A null key or a non-finite number is swallowed and the object is returned unchanged.
        try {
            put(key, value);
        } catch (JSONException e) {
            // left out, as its name says
        }
        return this;
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    /**
     * @param key name
     * @return the value
     * @throws JSONException if there is no value under the key
     */
    public Object get(String key) throws JSONException {
        // A stored NULL is returned as it is; only a missing key throws.
        Object value = key == null ? null : map.get(key);
        if (value == null) {
            throw new JSONException("JSONObject[" + quote(key) + "] not found.");
        }
        return value;
    }

    /**
     * @param key name
     * @return the text of the value (a number or boolean as its text)
     * @throws JSONException if there is no value under the key
     */
    public String getString(String key) throws JSONException {
        // A stored NULL gives the text "null", not an exception.
        return get(key).toString();
    }

    /**
     * @param key name
     * @param defaultValue given when the key is missing or null
     * @return the text of the value, or the default
     */
    public String getString(String key, String defaultValue) {
        Object value = key == null ? null : map.get(key);
        // Here NULL counts as missing and gives the default, unlike getString(key).
        return value == null || NULL.equals(value) ? defaultValue : value.toString();
    }

    /**
     * @param key name
     * @return the object under the key
     * @throws JSONException if the key is missing or its value is not an object
     */
    public JSONObject getJSONObject(String key) throws JSONException {
        Object value = get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONObject.");
    }

    /**
     * @param key name
     * @return the array under the key
     * @throws JSONException if the key is missing or its value is not an array
     */
    public JSONArray getJSONArray(String key) throws JSONException {
        Object value = get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException("JSONObject[" + quote(key) + "] is not a JSONArray.");
    }

    public Iterator<String> keys() {
        return map.keySet().iterator();
    }

    public int length() {
        return map.size();
    }

    /**
     * @param key name
     * @return the value that was under the key, or null
     */
    public Object remove(String key) {
        return map.remove(key);
    }

    /**
     * @param object an object
     * @return the names of its keys (empty when it has none or is null)
     */
    public static String[] getNames(JSONObject object) {
        if (object == null) {
            return new String[0];
        }
        // Returns a new array each call, in the map's order.
        return object.map.keySet().toArray(new String[0]);
    }

    /**
     * Sets the text written after '{', each ',' and before '}' by {@link #toString()},
     * e.g. a line end for a multi-line text. Default: none.
     * @param eol the text
     */
    public void setEOLString(String eol) {
        this.eol = eol == null ? "" : eol;
    }

    /**
     * @param string text
     * @return the text as a JSON string: in double quotes, with quotes,
     *         backslashes, control characters and "&lt;/" escaped
     */
    public static String quote(String string) {
        // Both null and empty give "" (two quote characters).
        if (string == null || string.isEmpty()) {
            return "\"\"";
        }
        StringBuilder sb = new StringBuilder(string.length() + 4);
        char previous = 0;
        sb.append('"');
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
                case '\\':
                case '"':
                    sb.append('\\').append(c);
                    break;
                case '/':
                    // Only a '/' after '<' is escaped, so </script> becomes <\/script> while a/b
                    // stays as it is.
                    if (previous == '<') {
                        sb.append('\\');
                    }
                    sb.append(c);
                    break;
                case '\b': sb.append("\\b"); break;
                case '\t': sb.append("\\t"); break;
                case '\n': sb.append("\\n"); break;
                case '\f': sb.append("\\f"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < ' ' || (c >= '\u0080' && c < '\u00a0') || (c >= '\u2000' && c < '\u2100')) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
            // The last raw character is kept for the "</" test.
            previous = c;
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * @return the compact JSON text of this object
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb, 0, 0);
        return sb.toString();
    }

    /**
     * @param indentFactor spaces added per level
     * @return the JSON text of this object, one member a line, indented
     * @throws JSONException if a value cannot be written
     */
    public String toString(int indentFactor) throws JSONException {
        StringBuilder sb = new StringBuilder();
        write(sb, indentFactor, 0);
        return sb.toString();
    }

    /**
     * indent is the current depth in spaces; nested values get indent plus indentFactor.
     */
    void write(StringBuilder sb, int indentFactor, int indent) {
        // An empty object is {} with no eol and no line break.
        if (map.isEmpty()) {
            sb.append("{}");
            return;
        }
        sb.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            // The eol text goes after '{' and after each ',', before the newline and indent.
            sb.append(eol);
            first = false;
            newLine(sb, indentFactor, indent + indentFactor);
            sb.append(quote(e.getKey())).append(':');
            // The space after ':' appears only in indented output.
            if (indentFactor > 0) {
                sb.append(' ');
            }
            writeValue(sb, e.getValue(), indentFactor, indent + indentFactor);
        }
        sb.append(eol);
        newLine(sb, indentFactor, indent);
        sb.append('}');
    }

    static void newLine(StringBuilder sb, int indentFactor, int indent) {
        if (indentFactor > 0) {
            sb.append('\n');
            for (int i = 0; i < indent; i++) {
                sb.append(' ');
            }
        }
    }

    static void writeValue(StringBuilder sb, Object value, int indentFactor, int indent) {
        // Both a Java null and NULL are written as null.
        if (value == null || NULL.equals(value)) {
            sb.append("null");
        } else if (value instanceof JSONObject) {
            ((JSONObject) value).write(sb, indentFactor, indent);
        } else if (value instanceof JSONArray) {
            ((JSONArray) value).write(sb, indentFactor, indent);
        } else if (value instanceof Number) {
            sb.append(numberToString((Number) value));
        } else if (value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                o.putSafe(String.valueOf(e.getKey()), e.getValue());
            }
            o.write(sb, indentFactor, indent);
        } else if (value instanceof Collection) {
            // Collections and arrays go through put(Object), which keeps nulls as JSON null.
            JSONArray a = new JSONArray();
            for (Object o : (Collection<?>) value) {
                a.put(o);
            }
            a.write(sb, indentFactor, indent);
        } else if (value.getClass().isArray()) {
            JSONArray a = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                a.put(Array.get(value, i));
            }
            a.write(sb, indentFactor, indent);
        } else {
            // Any other type is written as its toString(), quoted.
            sb.append(quote(value.toString()));
        }
    }

    /** a number as JSON text: no trailing zeros after the point, "null" when not finite */
    static String numberToString(Number number) {
        // A non-finite Double or Float is written as null, since JSON has no text for them.
        if ((number instanceof Double && (((Double) number).isInfinite() || ((Double) number).isNaN()))
                || (number instanceof Float && (((Float) number).isInfinite() || ((Float) number).isNaN()))) {
            return "null";
        }
        String s = number.toString();
        // Zeros are trimmed only from plain decimals: 1.50 gives 1.5 and 2.0 gives 2, while 1.0E10
        // is left as it is.
        if (s.indexOf('.') > 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
            while (s.endsWith("0")) {
                s = s.substring(0, s.length() - 1);
            }
            if (s.endsWith(".")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s;
    }

    static void testValidity(Object value) throws JSONException {
        // Of the standard Number types, only Double and Float can be non-finite.
        if ((value instanceof Double && (((Double) value).isInfinite() || ((Double) value).isNaN()))
                || (value instanceof Float && (((Float) value).isInfinite() || ((Float) value).isNaN()))) {
            throw new JSONException("JSON does not allow non-finite numbers.");
        }
    }
}
