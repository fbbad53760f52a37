package ibi.srv.nls;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
 * Writer of a page whose content type and character set {@link NlsSrv#jspinit} has set.
 */
public class IBINlsJspWriter {

    private final JspWriter out;

    /**
     * @param out the page's writer
     */
    public IBINlsJspWriter(JspWriter out) {
        this.out = out;
    }

    public void println(String s) throws IOException {
        // Written as it is, in whatever charset the response was given.
        out.println(s);
    }
}
