/*
 * Stand-in for the reporting server's client API: the variables that the web tier
 * adds to a context, taken from the HTTP request (the signed-in user).
 */
package ibi.webfoc;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class WFServletVariableTableExtension {

    private final HttpServletRequest request;

    public WFServletVariableTableExtension(HttpServletRequest request, ServletContext servletContext) {
        this.request = request;
    }

    Map<String, String> getVariables() {
        Map<String, String> variables = new HashMap<String, String>();
        if (request.getRemoteUser() != null) {
            variables.put("IBIC_user", request.getRemoteUser());
        }
        return variables;
    }
}
