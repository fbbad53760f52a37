/*
 * Checks PathTraversal. identifyPathTraversal returns a plain path unchanged and throws
 * PathTraversalException on a parent-directory step, whether written raw, with backslashes,
 * percent-encoded once or twice, or in an overlong UTF-8 form, and on an encoded NUL.
 * getFileInputStream refuses the same inputs.
 */
package com.cydetia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** The path rule that file serving, forwards and trace files rest on. */
class FoundationPathTraversalTest {

    @Test
    void traversalIsRefusedPlainPathsPass() throws IOException {
        for (String bad : new String[] {"../etc/passwd", "/a/b/../../c", "a\\..\\b", "a/..", "..",
                "/a/%2e%2e/b", "/a/%2E%2E%2Fb", "/a/%252e%252e/b", "a/b%00.jsp", "x/%c0%ae%c0%ae/y"}) {
            assertThrows(PathTraversalException.class, () -> PathTraversal.identifyPathTraversal(bad), bad);
            assertThrows(PathTraversalException.class, () -> PathTraversal.getFileInputStream(bad), bad);
        }
        // Dots count only as a whole segment: "a..b" and ".hidden" pass, and ".." after the ? of a
        // query passes as well.
        for (String good : new String[] {"/WEB-INF/a.jsp", "tiles/1/2/3.png", "a..b/c.txt", "/x/.hidden/y", "/q?a=.."}) {
            assertEquals(good, PathTraversal.identifyPathTraversal(good));
        }
        // getFile keeps a relative path exactly as given, without making it absolute.
        assertEquals("tiles/1.png", PathTraversal.getFile("tiles/1.png").getPath());
    }
}
