/*
 * Stand-in for the reporting server client's context (ibi.webfoc): here only
 * the random numbers that the session viewer puts in its links.
 */
package ibi.webfoc.wfutil;

import java.security.SecureRandom;

public class WFContext {
    private static final SecureRandom random = new SecureRandom();

    /** @return a random non-negative int */
    public static int nextRandomInt() {
        return random.nextInt(Integer.MAX_VALUE);
    }
}
