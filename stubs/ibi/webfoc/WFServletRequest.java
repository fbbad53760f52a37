/*
 * Stand-in for the reporting server's client API: an HTTP request seen through the
 * parameter filter, so that only the names the server takes are passed to it.
 */
package ibi.webfoc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;

public class WFServletRequest implements WFRequest {

    private final HttpServletRequest request;
    private final Predicate<String> parameterFilter;

    public WFServletRequest(HttpServletRequest request, Predicate<String> parameterFilter) {
        this.request = request;
        this.parameterFilter = parameterFilter;
    }

    @Override
    public String getParameter(String name) {
        return parameterFilter.test(name) ? request.getParameter(name) : null;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        List<String> names = new ArrayList<String>();
        for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements();) {
            String name = e.nextElement();
            if (parameterFilter.test(name)) {
                names.add(name);
            }
        }
        return Collections.enumeration(names);
    }
}
