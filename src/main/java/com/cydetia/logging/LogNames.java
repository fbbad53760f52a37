package com.cydetia.logging;

import org.apache.log4j.Logger;

/**
 * Names of the shared loggers.
 */
public enum LogNames {

    /** messages meant for the console (start-up, configuration) */
    stdout("com.cydetia.stdout");

    private final String loggerName;

    LogNames(String loggerName) {
        this.loggerName = loggerName;
    }

    /**
     * @return the name of the logger
     */
    public String loggerName() {
        return loggerName;
    }

    /**
     * @return the logger
     */
    public Logger getLogger() {
        // Looked up on each call; log4j hands back the same logger for the same name, so no
        // instance is cached here.
        return Logger.getLogger(loggerName);
    }
}
