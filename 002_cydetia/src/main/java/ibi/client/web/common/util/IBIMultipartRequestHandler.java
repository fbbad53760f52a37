package ibi.client.web.common.util;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Helpers for multipart (file upload) requests.
 */
public class IBIMultipartRequestHandler {

    /**
     * @param request a request
     * @return true for an HTTP POST whose content type is multipart
     */
    public static boolean isMultipartRequest(ServletRequest request) {
        return request instanceof HttpServletRequest && ServletFileUpload.isMultipartContent((HttpServletRequest) request);
    }
}
