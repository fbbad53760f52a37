/*
 * Checks three parts of IBFS path handling against fixed example paths: trimming and validating an
 * IBFSNewPath, recognising and stripping the reporting-server base with IBFSPathUtil, and matching
 * names with IBFSPathFilter wildcards. Each test builds its own objects and shares no state with
 * the others, so the tests can run in any order.
 */
package com.cydetia.ibfs.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.ibfs.error.IBFSException;

import org.junit.jupiter.api.Test;

/**
 * The rules of IBFS paths: parent folders, base paths and name filters.
 */
class OsloIBFSPathTest {

    @Test
    void removesTheLastElementAndRejectsBadPaths() throws Exception {
        IBFSNewPath p = new IBFSNewPath("IBFS:/WFC/Repository/Public/Sales/revenue.fex");
        // removeLastElement changes p in place, so getFullPath afterwards gives the parent folder
        // with no trailing slash.
        p.removeLastElement();
        assertEquals("IBFS:/WFC/Repository/Public/Sales", p.getFullPath());
        IBFSNewPath root = new IBFSNewPath("IBFS:/");
        // The root "IBFS:/" has no element left to remove, so the call throws instead of returning
        // the root again.
        assertThrows(IBFSException.class, root::removeLastElement);
        // A path without the "IBFS:" scheme is refused when the object is built.
        assertThrows(IBFSException.class, () -> new IBFSNewPath("/WFC/Repository"));
        // ".." segments are refused when the object is built, not resolved against the path.
        assertThrows(IBFSException.class, () -> new IBFSNewPath("IBFS:/WFC/Repository/../../etc"));
    }

    @Test
    void takesTheReportingServerBaseOffAMasterPath() {
        String master = "IBFS:/EDA/EDASERVE/ibisamp/car.mas";
        assertTrue(IBFSPathUtil.isEDAPath(master));
        // "EDA" deeper in the path does not count; only a path starting with the EDA branch is a
        // reporting-server path.
        assertFalse(IBFSPathUtil.isEDAPath("IBFS:/WFC/Repository/EDA/x"));
        assertEquals("IBFS:/EDA/EDASERVE", IBFSPathUtil.getBasePathOf(master));
        // With true the separating slash is dropped as well; with false it is kept. A prefix the
        // path does not start with leaves the path unchanged.
        assertEquals("ibisamp/car.mas", IBFSPathUtil.removePrefixFromPath(master, "IBFS:/EDA/EDASERVE", true));
        assertEquals("/ibisamp/car.mas", IBFSPathUtil.removePrefixFromPath(master, "IBFS:/EDA/EDASERVE", false));
        assertEquals(master, IBFSPathUtil.removePrefixFromPath(master, "IBFS:/WFC", true));
    }

    @Test
    void filtersWholeNamesWithWildcards() {
        // "*" matches any run of characters and "?" matches one, so "Regional" fits as Reg + "io"
        // + n + "a" + l. The pattern must cover the whole name, which is why "Regional managers"
        // fails.
        IBFSPathFilter f = new IBFSPathFilter("Reg*n?l");
        assertTrue(f.accept("Regional", true));
        assertFalse(f.accept("regional", true));
        assertTrue(f.getCaseInsensitiveFilter().accept("REGIONAL", true));
        assertFalse(f.accept("Regional managers", true));
        // With the flag false the argument is a full path; the pattern cannot fit the whole
        // string, which begins with "IBFS:", so the match must be made on its last element.
        assertTrue(f.accept("IBFS:/SSYS/GROUPS/Managers/Regional", false));
        // regex characters are plain characters
        assertFalse(new IBFSPathFilter("a.c").accept("abc", true));
        // A null name gives false rather than an exception.
        assertFalse(f.accept(null, true));
    }
}
