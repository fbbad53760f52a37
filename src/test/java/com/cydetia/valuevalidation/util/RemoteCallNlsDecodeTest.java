package com.cydetia.valuevalidation.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** EncodeDecode.nlsDecode: what JavaScript's escape() made, as RemoteParmSave version 3 receives it. */
class RemoteCallNlsDecodeTest {

    @Test
    void escapesAreDecodedAndTheRestStays() {
        assertEquals("Valeurs sauv\u00e9es \u20ac", EncodeDecode.nlsDecode("Valeurs%20sauv%u00E9es%20%u20AC"));
        assertEquals("\u00e9", EncodeDecode.nlsDecode("%C3%A9"));
        assertEquals("100% sure %zz %u12", EncodeDecode.nlsDecode("100% sure %zz %u12"));
        assertNull(EncodeDecode.nlsDecode(null));
    }
}
