/*
 * Stand-in for the reporting server's client API (ibi.webfoc.wfutil): the error a
 * request to the reporting server ends with.
 */
package ibi.webfoc.wfutil;

public class WFErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The server's error code (10008: file not found), 0 when none. */
    private int errorCode;

    public WFErrorException(String message) {
        super(message);
    }

    public WFErrorException(String message, Throwable cause) {
        super(message, cause);
    }

    public WFErrorException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
