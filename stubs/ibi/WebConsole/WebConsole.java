/*
 * Stand-in for the reporting server's web console, which the web tier serves
 * at /webconsole/*: the first part of the path names the server node (the
 * init parameter IBI_REPORT_SERVER, default EDASERVE, when none is named), the
 * rest names the console page. The stand-in answers with a page that names
 * the node and the page it was asked for.
 */
package ibi.WebConsole;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebConsole extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
        String[] parts = path.substring(1).split("/", 2);
        String node = parts[0];
        if (node.isEmpty()) {
            node = getInitParameter("IBI_REPORT_SERVER");
            if (node == null || node.isEmpty()) {
                node = "EDASERVE";
            }
        }
        String page = parts.length > 1 ? parts[1] : "";
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().print("<html><head><title>Web Console</title></head><body><h1>Web Console of " + escape(node)
                + "</h1><p>" + escape(request.getMethod()) + ' ' + escape(page) + "</p></body></html>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }
}
