package com.cydetia.ibfs.error;

/**
 * An error of the repository (IBFS): a code of {@link IBFSErrors} with its detail.
 */
public class IBFSException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The code and the raw detail are kept beside the formatted message.
     */
    private final int errorCode;
    private final String detail;

    public IBFSException(int errorCode) {
        this(errorCode, (String) null);
    }

    public IBFSException(int errorCode, String detail) {
        super(IBFSErrors.getText(errorCode, detail));
        this.errorCode = errorCode;
        this.detail = detail;
    }

    public IBFSException(int errorCode, Throwable cause) {
        // The detail is the cause's message. A null cause, or a null message, gives the text with
        // an empty detail.
        super(IBFSErrors.getText(errorCode, cause == null ? null : cause.getMessage()), cause);
        this.errorCode = errorCode;
        this.detail = cause == null ? null : cause.getMessage();
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * @param lang the language of the user (the texts are kept in one language)
     * @return the message for the user
     */
    public String getLocalizedIBFSMessage(String lang) {
        // The language is not used; this is always the same text as getMessage.
        return getMessage();
    }

    /**
     * @return the message with its code, for the log
     */
    public String getLogMessage() {
        // For example "[1001] Item not found: a.fex".
        return "[" + errorCode + "] " + getMessage();
    }
}
