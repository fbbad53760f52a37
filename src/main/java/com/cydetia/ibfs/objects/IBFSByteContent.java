package com.cydetia.ibfs.objects;

import java.nio.charset.StandardCharsets;

/**
 * The content of a repository item kept as bytes, and the charset its text is kept in.
 */
public final class IBFSByteContent {

    private IBFSByteContent() {
    }

    /**
     * @return the name of the charset that item texts are stored in
     */
    public static String getDefaultCharset() {
        // Always UTF-8; IBFSFile uses this as the default charset.
        return StandardCharsets.UTF_8.name();
    }
}
