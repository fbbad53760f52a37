/*
 * Stand-in for the reporting server's client API: the request a run is made for.
 */
package ibi.webfoc;

import java.util.Enumeration;

public interface WFRequest {

    String getParameter(String name);

    Enumeration<String> getParameterNames();
}
