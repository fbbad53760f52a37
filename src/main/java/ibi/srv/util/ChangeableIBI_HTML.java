package ibi.srv.util;

import javax.servlet.ServletContext;

/**
 * Where the static documents (ibi_html: icons, scripts) are served.
 */
public final class ChangeableIBI_HTML {

    /** folder of the static documents in the webapp */
    public static final String IBI_HTML = "/ibi_html";

    private ChangeableIBI_HTML() {
    }

    /**
     * @param application the servlet context
     * @return the URL path of the static documents, e.g. /ibi_apps/ibi_html
     */
    public static String getIBIHTML_JAVAASSIST(ServletContext application) {
        // The root webapp has the context path "", giving "/ibi_html"; "/ibi_apps" gives
        // "/ibi_apps/ibi_html".
        return application.getContextPath() + IBI_HTML;
    }
}
