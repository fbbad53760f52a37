/*
 * Stand-in for the reporting server's client API (ibi.webfoc.wfutil): the context of a
 * connection to the reporting server, a table of variables (IBIC_server, IBIC_user, ...)
 * made from the web tier's settings and the request.
 */
package ibi.webfoc.wfutil;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class WFContext {

    private static final SecureRandom random = new SecureRandom();

    private final Map<String, String> values = new HashMap<String, String>();

    public WFContext(Map<String, String> values) {
        if (values != null) {
            this.values.putAll(values);
        }
    }

    /** A context for the server configuration srvconf, with the given init parameters. */
    public WFContext(String srvconf, Object request, Map<String, String> initParameters, Object cookies, Object extension) {
        this(initParameters);
        if (srvconf != null) {
            values.put("SRVCONF", srvconf);
        }
    }

    public static int nextRandomInt() {
        return random.nextInt(Integer.MAX_VALUE);
    }

    public String getValue(String name) {
        return values.get(name);
    }

    public void putValue(String name, String value) {
        values.put(name, value);
    }

    /** @return the trace setting of this context, or null when tracing is off */
    public String getTrace() {
        String trace = values.get("TRACE");
        return trace == null || "off".equalsIgnoreCase(trace) ? null : trace;
    }

    /** The stand-in server has no init script: the context stays as it is. */
    public void runDefaultInitScript() {
    }

    public void closeContext() {
        values.clear();
    }
}
