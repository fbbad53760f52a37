/*
 * Stand-in for the reporting server's client API: copies the output of a run (a
 * presentation) to the response.
 */
package ibi.webfoc;

import ibi.webfoc.wfutil.WFContext;
import ibi.webfoc.wfutil.WFPresentationInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WFResponseWorker {

    private final WFResponse response;

    public WFResponseWorker(WFContext context, WFRequest request, WFResponse response, boolean isInclude) {
        this.response = response;
    }

    /** Writes every part of the presentation to the response; the second argument is not used here. */
    public void processResponse(WFPresentationInterface presentation, Object target) throws IOException {
        OutputStream out = null;
        InputStream in;
        while ((in = presentation.getNextInputStream()) != null) {
            try (InputStream part = in) {
                if (out == null) {
                    response.setContentType(presentation.getInputStreamMimeType());
                    out = response.getOutputStream();
                }
                part.transferTo(out);
            }
        }
        if (out != null) {
            out.flush();
        }
    }
}
