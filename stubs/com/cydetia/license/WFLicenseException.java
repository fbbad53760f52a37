package com.cydetia.license;

import com.cydetia.license.data.WFLicenseMessage;

/**
 * Stand-in for the licence server client's exception: a refusal, with the server's message if any.
 */
public class WFLicenseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final WFLicenseMessage licenseMessage;

    public WFLicenseException(String message) {
        this(message, null);
    }

    public WFLicenseException(String message, WFLicenseMessage licenseMessage) {
        super(message);
        this.licenseMessage = licenseMessage;
    }

    public WFLicenseMessage getLicenseMessage() {
        return licenseMessage;
    }
}
