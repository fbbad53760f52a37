/*
 * Checks IBFSLanguages on a few inputs: a bare, regional or mixed-case code maps to a known
 * language_COUNTRY code, an unknown or null code falls back to en_US, and getLocale turns such a
 * code into a Locale, giving en US for an empty string.
 */
package com.cydetia.ibfs.languages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * A requested language maps to a known one.
 */
class OsloIBFSLanguagesTest {

    @Test
    void mapsRequestedLanguagesToKnownOnes() {
        assertEquals("de_DE", IBFSLanguages.getValidLangFor("de"));
        assertEquals("de_DE", IBFSLanguages.getValidLangFor("de-CH"));
        assertEquals("pt_BR", IBFSLanguages.getValidLangFor("PT_br"));
        assertEquals("en_US", IBFSLanguages.getValidLangFor("xx"));
        assertEquals("en_US", IBFSLanguages.getValidLangFor(null));
        assertEquals(new Locale("fr", "FR"), IBFSLanguages.getLocale("fr_FR"));
        assertEquals(new Locale("en", "US"), IBFSLanguages.getLocale(""));
    }
}
