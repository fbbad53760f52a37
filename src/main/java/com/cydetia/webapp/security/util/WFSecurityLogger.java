package com.cydetia.webapp.security.util;

import org.apache.log4j.Logger;

/**
 * The loggers of the web tier's security checks.
 */
public enum WFSecurityLogger {
    /**
     * The logger name is the package of the security checks.
     */
    SECLOG("com.cydetia.webapp.security");

    private final String loggerName;

    private WFSecurityLogger(String loggerName) {
        this.loggerName = loggerName;
    }

    /**
     * Looked up on each call. log4j returns the same Logger for the same name.
     */
    public Logger getLogger() {
        return Logger.getLogger(loggerName);
    }
}
