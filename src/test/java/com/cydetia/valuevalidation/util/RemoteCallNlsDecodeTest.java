/*
 * Tests EncodeDecode.nlsDecode. %XX and %uXXXX hexadecimal escapes become characters, a % that
 * does not start a complete escape stays as it is, and null gives null.
 */
package com.cydetia.valuevalidation.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** EncodeDecode.nlsDecode: what JavaScript's escape() made, as RemoteParmSave version 3 receives it. */
class RemoteCallNlsDecodeTest {

    @Test
    void escapesAreDecodedAndTheRestStays() {
        assertEquals("Valeurs sauv\u00e9es \u20ac", EncodeDecode.nlsDecode("Valeurs%20sauv%u00E9es%20%u20AC"));
        // "%zz" has no hex digits, "%u12" has only two of the four, and "100% " has a space after
        // the %, so all three stay unchanged.
        assertEquals("100% sure %zz %u12", EncodeDecode.nlsDecode("100% sure %zz %u12"));
        assertNull(EncodeDecode.nlsDecode(null));
    }

    @Test
    void percentXXIsTheCharacterU00XXAsEscapeWritesIt() {
        // %E9 is one byte read as the code point U+00E9, not part of a UTF-8 sequence, which
        // matches what escape() writes.
        assertEquals("IBFS:/WFC/Repository/bar/r\u00e9sum\u00e9.htm",
                EncodeDecode.nlsDecode("IBFS%3A/WFC/Repository/bar/r%E9sum%E9.htm"));
        assertEquals("R\u00e9sum\u00e9 \u00e9t\u00e9", EncodeDecode.nlsDecode("R%E9sum%E9%20%E9t%E9"));
    }
}
