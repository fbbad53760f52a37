package com.cydetia.logging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logger of the session traces: the messages go to the logger "session.&lt;name&gt;".
 */
public final class SessionLogger {

    private final Logger logger;

    private SessionLogger(String name) {
        // Every name gets the session. prefix, so log configuration can route all session traces
        // by that prefix; e.g. class a.B logs to session.a.B.
        this.logger = LogManager.getLogger("session." + name);
    }

    /**
     * @param clazz the class that logs
     * @return its session logger
     */
    public static SessionLogger getLog(Class<?> clazz) {
        return new SessionLogger(clazz.getName());
    }

    /**
     * @param name the area that logs
     * @return its session logger
     */
    public static SessionLogger getLog(String name) {
        return new SessionLogger(name);
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public void trace(String msg) {
        logger.trace(msg);
    }

    public void error(String msg) {
        logger.error(msg);
    }
}
