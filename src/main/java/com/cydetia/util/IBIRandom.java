package com.cydetia.util;

import java.security.SecureRandom;

/**
 * The source of random values for security tokens and challenges.
 */
public final class IBIRandom {

    /**
     * One instance for the whole application: it is seeded once, and SecureRandom may be called
     * from any thread.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private IBIRandom() {
    }

    /**
     * @return the shared strong random generator (SecureRandom is thread safe)
     */
    public static SecureRandom getSecureRandom() {
        return SECURE_RANDOM;
    }
}
