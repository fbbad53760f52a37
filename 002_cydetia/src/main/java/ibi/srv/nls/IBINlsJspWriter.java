package ibi.srv.nls;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;

/**
 * Writer of a page whose content type and character set {@link NlsSrv#jspinit} has set.
 */
public class IBINlsJspWriter extends Writer {

    private final JspWriter out;

    /**
     * @param out the page's writer
     */
    public IBINlsJspWriter(JspWriter out) {
        this.out = out;
    }

    public void print(String s) throws IOException {
        out.print(s);
    }

    public void println(String s) throws IOException {
        out.println(s);
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        out.write(cbuf, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.flush();
    }
}
