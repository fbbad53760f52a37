package com.cydetia.ibfs.path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** IBFS_name_Validator: the names a layout's fex may -INCLUDE and a saved page may be stored at. */
class RemoteCallNameValidatorTest {

    @Test
    void repositoryNamesPassAndOthersAreRefused() {
        assertTrue(IBFS_name_Validator.isValid("IBFS:/WFC/Repository/Public/sales_2.fex"));
        // Letters outside ASCII are allowed.
        assertTrue(IBFS_name_Validator.isValid("app/r\u00e9sum\u00e9.fex"));
        // Refused: null, empty, the bare root, an empty segment, a parent step, a blank, a
        // newline, a semicolon, a backslash.
        for (String bad : new String[] { null, "", "IBFS:/", "a//b", "a/../b", "a b.fex", "a.fex\n-RUN", "a;b", "C:\\x" }) {
            assertFalse(IBFS_name_Validator.isValid(bad), bad);
        }
    }
}
