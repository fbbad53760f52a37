/*
 * Stand-in for the reporting server client's request types, as its trace
 * lines name them (ReqType= ...); proceureLog tells the types that run a
 * procedure, whose lines the session viewer links to the procedure's trace.
 */
package ibi.webfoc.wfapi.srvng;

public enum NGClientReqTypes {
    RUN(true),
    FOCEXEC(true),
    EXECUTE(true),
    DESCRIBE(false),
    APPQUERY(false),
    APPGETFILE(false),
    APPPUTFILE(false),
    SIGNON(false),
    UNKNOWN(false);

    /** true for a type that runs a procedure */
    public final boolean proceureLog;

    private NGClientReqTypes(boolean proceureLog) {
        this.proceureLog = proceureLog;
    }

    /**
     * @param reqType a request type as a trace line names it
     * @return the type, UNKNOWN for a name that is none
     */
    public static NGClientReqTypes getReqTypeFor(String reqType) {
        for (NGClientReqTypes t : values()) {
            if (t.name().equalsIgnoreCase(reqType == null ? "" : reqType.trim())) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
