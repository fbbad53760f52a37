/*
 * Stand-in for the reporting server's client (WFServlet): a procedure sent to run comes
 * back as the procedure text it received. The procedure is the init parameter or request
 * parameter IBFS_fexContent (a repository run, IBFS1_action) or IBIF_adhocfex (an ad hoc run), else
 * the -INCLUDE of the named procedure IBIMR_fex.
 * Registered at /WFServlet, where the pages of the web tier send their runs.
 */
package ibi.webfoc;

import ibi.webfoc.wfutil.WFErrorException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WFServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private static final Pattern VARIABLE_NAME = Pattern.compile("[A-Za-z0-9_$.\\-]+");

    /** Passes the parameter names that the reporting server takes as variables. */
    public static final Predicate<String> parameterFilter = name -> name != null && VARIABLE_NAME.matcher(name).matches();

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {
            processRequest(request, response, getServletContext());
        } catch (WFErrorException e) {
            throw new ServletException(e.getMessage(), e);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        doGet(request, response);
    }

    public static Map<String, String> getWFAPIInitParameters(ServletContext servletContext) {
        return getWFAPIInitParameters(servletContext, new HashMap<String, String>());
    }

    /** @return initMap with the context's init parameters added (those already in it are kept) */
    public static Map<String, String> getWFAPIInitParameters(ServletContext servletContext, Map<String, String> initMap) {
        if (servletContext != null) {
            for (Enumeration<String> e = servletContext.getInitParameterNames(); e.hasMoreElements();) {
                String name = e.nextElement();
                initMap.putIfAbsent(name, servletContext.getInitParameter(name));
            }
        }
        return initMap;
    }

    /** Runs the procedure named by the request's parameters. */
    public static void processRequest(HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
            throws WFErrorException {
        Map<String, String> parms = new HashMap<String, String>();
        for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements();) {
            String name = e.nextElement();
            if (parameterFilter.test(name)) {
                parms.put(name, request.getParameter(name));
            }
        }
        processRequest(request, response, getWFAPIInitParameters(servletContext), parms, servletContext);
    }

    /** Runs the procedure of the init map, else of the parameters: its output is the procedure text. */
    public static void processRequest(HttpServletRequest request, HttpServletResponse response, Map<String, String> initMap,
            Map<String, String> parms, ServletContext servletContext) throws WFErrorException {
        String fex = null;
        for (Map<String, String> m : Arrays.asList(initMap, parms)) {
            if (fex == null && m != null) {
                fex = m.get("IBFS_fexContent") != null ? m.get("IBFS_fexContent") : m.get("IBIF_adhocfex");
            }
        }
        if (fex == null && parms != null && parms.get("IBIMR_fex") != null) {
            // a named procedure of managed reporting: the procedure received is its -INCLUDE
            fex = "-INCLUDE " + parms.get("IBIMR_fex") + "\n";
        }
        if (fex == null) {
            throw new WFErrorException("No procedure to run: IBIF_adhocfex, IBFS_fexContent and IBIMR_fex are missing");
        }
        response.setContentType((fex.trim().startsWith("<") ? "text/html" : "text/plain") + ";charset=UTF-8");
        try {
            response.getOutputStream().write(fex.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new WFErrorException(e.getMessage(), e);
        }
    }
}
