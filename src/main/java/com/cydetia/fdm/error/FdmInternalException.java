package com.cydetia.fdm.error;

/**
 * An internal error of the FDM (chart and layout) code, known by its error number.
 */
public class FdmInternalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int errorNumber;

    public FdmInternalException(int errorNumber, Throwable cause) {
        // With a cause the message reads e.g. "FDM internal error 12: " followed by the cause's
        // message.
        super("FDM internal error " + errorNumber + (cause == null ? "" : ": " + cause.getMessage()), cause);
        this.errorNumber = errorNumber;
    }

    public int getErrorNumber() {
        return errorNumber;
    }
}
