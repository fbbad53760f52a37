package com.cydetia.fdm.common;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.commons.io.input.BrokenReader;
import org.apache.log4j.Logger;

/**
 * Helpers for the XML documents that the FDM code reads.
 */
public final class XMLUtilities {

    private XMLUtilities() {
    }

    /**
     * For debugging: when the logger is at debug level (or at info level and infoLevel is
     * true), the XML is read and logged, and a reader of the same text is returned.
     *
     * @return a reader of the same XML text; reader itself when nothing is logged; a reader that fails as
     *         reading it failed
     */
    public static Reader traceReader(Reader reader, Logger logger, boolean infoLevel) {
        // When nothing is logged the reader is returned untouched and unread.
        if (reader == null || logger == null || !(logger.isDebugEnabled() || (infoLevel && logger.isInfoEnabled()))) {
            return reader;
        }
        StringWriter text = new StringWriter();
        try {
            // The whole text is held in memory; the given reader is used up and left open.
            reader.transferTo(text);
        } catch (IOException e) {
            logger.error("reading the XML failed", e);
            // The caller's parser gets the same IOException on its first read.
            return new BrokenReader(e);
        }
        // infoLevel logs at info even when debug is on too.
        if (infoLevel) {
            logger.info(text.toString());
        } else {
            logger.debug(text.toString());
        }
        return new StringReader(text.toString());
    }
}
