/*
 * Stand-in for the reporting server's client API (ibi.webfoc.wfutil): the error a
 * request to the reporting server ends with.
 */
package ibi.webfoc.wfutil;

public class WFErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    public WFErrorException(String message) {
        super(message);
    }

    public WFErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
