package com.cydetia.ibfs.objects;

import java.nio.charset.Charset;

/**
 * A repository item that holds content (a file).
 */
public class IBFSFile extends IBFSObject {

    private static final long serialVersionUID = 1L;

    private byte[] content;
    private String charset = IBFSByteContent.getDefaultCharset();

    public IBFSFile(String fullPath, boolean container) {
        super(fullPath, container);
    }

    /**
     * @return the content bytes, null if the item holds none
     */
    public byte[] getContent() {
        return content;
    }

    /**
     * The length is updated only for non-null content; setting null keeps the previous length.
     */
    public void setContent(byte[] content) {
        this.content = content;
        if (content != null) {
            setLength(content.length);
        }
    }

    /**
     * @param charset the charset the caller wants the text in
     * @return the content, its text converted from the stored charset to the given one
     */
    public byte[] getBinaryContent(Charset charset) {
        if (content == null) {
            // An empty array is returned, never null.
            return new byte[0];
        }
        Charset stored = Charset.forName(this.charset);
        if (charset == null || stored.equals(charset)) {
            // This is the stored array itself, so changes to it change the content.
            return content;
        }
        // Decodes and then re-encodes. Characters the target charset lacks become its replacement
        // bytes.
        return new String(content, stored).getBytes(charset);
    }

    /**
     * @param text the text content
     * @param charset the name of the charset to keep it in
     */
    public void setTextContent(String text, String charset) {
        // The charset is set before encoding so the bytes and the recorded charset agree. An
        // unknown charset name throws from Charset.forName.
        this.charset = charset == null ? IBFSByteContent.getDefaultCharset() : charset;
        setContent(text == null ? null : text.getBytes(Charset.forName(this.charset)));
    }

    public String getCharset() {
        return charset;
    }
}
