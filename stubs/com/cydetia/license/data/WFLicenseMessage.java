package com.cydetia.license.data;

/**
 * Stand-in for a message of the licence server: an HTTP status and its text.
 */
public class WFLicenseMessage {
    private final int status;
    private final String message;

    public WFLicenseMessage(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
