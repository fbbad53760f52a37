/*
 * Stand-in for the reporting server's client API (ibi.webfoc.wfutil): the output of a
 * run, one or more streams, each with its MIME type.
 */
package ibi.webfoc.wfutil;

import java.io.IOException;
import java.io.InputStream;

public interface WFPresentationInterface {

    /** @return the next part of the output, or null when there is no more */
    InputStream getNextInputStream() throws IOException;

    /** @return the MIME type of the part last returned by getNextInputStream */
    String getInputStreamMimeType();
}
