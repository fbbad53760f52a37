/*
 * Stand-in for the reporting server's client API: the output of a run written to an
 * HTTP response.
 */
package ibi.webfoc;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

public class WFServletResponse implements WFResponse {

    private final HttpServletResponse response;

    public WFServletResponse(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public void setContentType(String contentType) {
        response.setContentType(contentType);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return response.getOutputStream();
    }
}
