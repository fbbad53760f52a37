package ibi.srv.nls;

import ibi.nls.IBInls;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * National language support of requests and pages: all are in the product's encoding ({@link IBInls}).
 */
public final class NlsSrv {

    private NlsSrv() {
    }

    /**
     * @return the charset name of requests and pages
     */
    public static String getEncoding() {
        return IBInls.getEncoding();
    }

    /**
     * @param language the user's language (any)
     * @return the encoding of XML written for that language
     */
    public static String getXMLEncoding(String language) {
        // The language does not matter; all XML is written in the product's encoding.
        return IBInls.getEncoding();
    }

    /**
     * Reads the request's parameters in the product's encoding.
     * @param request the request
     * @throws UnsupportedEncodingException never for UTF-8
     */
    public static void setRequestCharacterEncoding(HttpServletRequest request) throws UnsupportedEncodingException {
        // Has effect only before any parameter or the body is read, so it must be called first.
        request.setCharacterEncoding(getEncoding());
    }

    /**
     * @param request the request
     * @param name parameter name
     * @return the parameter or null
     */
    public static String getparameter(HttpServletRequest request, String name) {
        // Decoded in whatever encoding the request had when its parameters were first read.
        return request.getParameter(name);
    }

    /**
     * Starts a page: sets its content type with the product's charset.
     * @param pageContext the page
     * @param response the response
     * @param out the page's writer
     * @param contentType e.g. text/html
     * @return the writer of the page
     */
    public static IBINlsJspWriter jspinit(PageContext pageContext, HttpServletResponse response, JspWriter out,
            String contentType) {
        // Once the response is committed its content type can no longer change, so it is left as
        // it is.
        if (!response.isCommitted()) {
            // e.g. "text/html" becomes "text/html; charset=UTF-8".
            response.setContentType(contentType + "; charset=" + getEncoding());
        }
        return new IBINlsJspWriter(out);
    }
}
