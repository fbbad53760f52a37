package ibi.srv.util;

import javax.servlet.http.HttpServlet;

/**
 * Base of the product's servlets.
 */
public abstract class IBIHttpServlet extends HttpServlet {

    /**
     * HttpServlet is Serializable; this fixes the serialized form of this class.
     */
    private static final long serialVersionUID = -1519436585340541407L;
}
