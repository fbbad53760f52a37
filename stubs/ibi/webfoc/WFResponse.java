/*
 * Stand-in for the reporting server's client API: where the output of a run goes.
 */
package ibi.webfoc;

import java.io.IOException;
import java.io.OutputStream;

public interface WFResponse {

    void setContentType(String contentType);

    OutputStream getOutputStream() throws IOException;
}
