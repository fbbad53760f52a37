package com.cydetia.util;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * The buffered line reader the web tier reads its text files with.
 */
public class IBIBufferedReader extends BufferedReader {

    /**
     * Adds nothing to BufferedReader, so reading behaves as the library's own.
     */
    public IBIBufferedReader(Reader in) {
        super(in);
    }
}
