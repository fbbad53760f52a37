package com.cydetia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses text that is sent to the browser with Content-Encoding gzip.
 */
public final class Compressor {

    private Compressor() {
    }

    /**
     * @param text text to send
     * @return its UTF-8 bytes in gzip format
     * @throws IOException if compression fails
     */
    public static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the bytes are read only after the try
        // block; reading them inside it would give an incomplete archive.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
