/*
 * Parses JSON text with one cursor, pos, that every method moves through the same string. A method
 * reads a char, steps pos back when the next method must see that char, and leaves pos on the
 * first unread char. readValue picks readString, readArray, readObject (making JSONObjectOrdered
 * instances for nested objects when ordered is set) or a bare word, which wordToValue turns into a
 * boolean, JSON null, number or plain string. A syntax fault raises a JSONException that carries
 * the cursor position.
 */
package com.cydetia.json;

/**
 * Reads JSON text the lenient way org.json does: keys and plain values may
 * be unquoted, strings may use single quotes, members may be separated by ';'.
 */
class JSONTokener {

    private final String text;
    private final boolean ordered;
    private int pos;

    JSONTokener(String text, boolean ordered) {
        // A null text is read as empty, so readObject fails with its "must begin with '{'" error
        // rather than a NullPointerException.
        this.text = text == null ? "" : text;
        this.ordered = ordered;
    }

    private JSONException error(String message) {
        return new JSONException(message + " at character " + pos);
    }

    /** next char that is not white space, 0 at the end (pos then past it, so that pos-- stays at the end) */
    private char nextClean() {
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c > ' ') {
                return c;
            }
        }
        pos = text.length() + 1;
        return 0;
    }

    /** reads the members of an object into the given object, the text starting with '{' */
    void readObject(JSONObject into) throws JSONException {
        if (nextClean() != '{') {
            throw error("A JSONObject text must begin with '{'");
        }
        while (true) {
            char c = nextClean();
            if (c == 0) {
                throw error("A JSONObject text must end with '}'");
            }
            // A '}' here ends the object whether it is empty or follows a trailing separator, so
            // {a:1,} reads as one member.
            if (c == '}') {
                return;
            }
            // Steps back onto the key's first char so readValue reads it; the key may be quoted, a
            // bare word or even a number, and is kept as its text.
            pos--;
            String key = readValue().toString();
            c = nextClean();
            // Besides ':', a key may be followed by '=' or '=>'.
            if (c == '=') {
                if (pos < text.length() && text.charAt(pos) == '>') {
                    pos++;
                }
            } else if (c != ':') {
                throw error("Expected a ':' after a key");
            }
            // readValue never returns null, because a JSON null comes back as NULL, so put stores
            // every member; a repeated key keeps its last value.
            into.put(key, readValue());
            c = nextClean();
            if (c == '}') {
                return;
            }
            if (c != ',' && c != ';') {
                throw error("Expected a ',' or '}'");
            }
        }
    }

    /** reads the elements of an array, the text starting with '[' */
    private JSONArray readArray() throws JSONException {
        JSONArray array = new JSONArray();
        if (nextClean() != '[') {
            throw error("A JSONArray text must start with '['");
        }
        if (nextClean() == ']') {
            return array;
        }
        pos--;
        while (true) {
            // A separator where a value belongs is an elided element, so [,1] reads as [null,1];
            // the comma is pushed back so it is read as the separator below.
            if (nextClean() == ',') {
                pos--;
                array.put(JSONObject.NULL);
            } else {
                pos--;
                array.put(readValue());
            }
            char c = nextClean();
            if (c == ']') {
                return array;
            }
            if (c != ',' && c != ';') {
                throw error("Expected a ',' or ']'");
            }
            // A trailing separator is allowed: [1,] reads as one element.
            if (nextClean() == ']') {
                return array;
            }
            pos--;
        }
    }

    /** reads any value: object, array, string, number, true, false, null, or an unquoted word */
    Object readValue() throws JSONException {
        char c = nextClean();
        switch (c) {
            case '"':
            case '\'':
                return readString(c);
            case '{':
                pos--;
                JSONObject object = ordered ? new com.cydetia.json.util.JSONObjectOrdered() : new JSONObject();
                readObject(object);
                return object;
            case '[':
                pos--;
                return readArray();
            case 0:
                throw error("Missing value");
            default:
                break;
        }
        // The word begins at the char nextClean just consumed.
        int start = pos - 1;
        // A bare word runs up to a structural or control char; spaces inside it are kept, so {a
        // b:1} has the key "a b".
        while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
            if (pos >= text.length()) {
                // At the end of the text, stepping one further makes the pos-- below land on the
                // end, which keeps the last char in the word: for {a:1 the value is "1".
                pos++;
                break;
            }
            c = text.charAt(pos++);
        }
        // Steps back onto the char that stopped the word, so the caller's nextClean reads it as
        // the separator.
        pos--;
        String word = text.substring(start, Math.min(pos, text.length())).trim();
        // An empty word means a separator stood where a value belongs, as in {:1}.
        if (word.isEmpty()) {
            throw error("Missing value");
        }
        return wordToValue(word);
    }

    private String readString(char quote) throws JSONException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= text.length()) {
                throw error("Unterminated string");
            }
            char c = text.charAt(pos++);
            // Only the quote that opened the string ends it, so a single-quoted string may hold
            // double quotes unescaped.
            if (c == quote) {
                return sb.toString();
            }
            if (c == '\n' || c == '\r') {
                throw error("Unterminated string");
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos >= text.length()) {
                throw error("Unterminated string");
            }
            c = text.charAt(pos++);
            switch (c) {
                case 'b': sb.append('\b'); break;
                case 't': sb.append('\t'); break;
                case 'n': sb.append('\n'); break;
                case 'f': sb.append('\f'); break;
                case 'r': sb.append('\r'); break;
                case 'u':
                    if (pos + 4 > text.length()) {
                        throw error("Illegal escape");
                    }
                    try {
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException e) {
                        throw error("Illegal escape");
                    }
                    pos += 4;
                    break;
                case '"': case '\'': case '\\': case '/':
                    sb.append(c);
                    break;
                default:
                    throw error("Illegal escape");
            }
        }
    }

    private static Object wordToValue(String word) {
        if ("true".equalsIgnoreCase(word)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(word)) {
            return Boolean.FALSE;
        }
        if ("null".equalsIgnoreCase(word)) {
            return JSONObject.NULL;
        }
        char first = word.charAt(0);
        if ((first >= '0' && first <= '9') || first == '-') {
            try {
                // A point or exponent makes a Double; one that overflows to infinity is kept as
                // the word, so 1e999 stays a string.
                if (word.indexOf('.') >= 0 || word.indexOf('e') >= 0 || word.indexOf('E') >= 0) {
                    Double d = Double.valueOf(word);
                    if (!d.isInfinite() && !d.isNaN()) {
                        return d;
                    }
                } else {
                    long l = Long.parseLong(word);
                    // A whole number becomes an Integer when it fits: 42 gives an Integer and
                    // 3000000000 a Long, while a value beyond long fails parsing and stays a
                    // string.
                    if (l == (int) l) {
                        return Integer.valueOf((int) l);
                    }
                    return Long.valueOf(l);
                }
            } catch (NumberFormatException e) {
                // not a number: the word itself
            }
        }
        return word;
    }
}
