/*
 * Sends each message to every logger in a fixed array, in array order. Each logger still applies
 * its own level, so a message appears only in the loggers where that level is on.
 */
package com.cydetia.logging;

import org.apache.logging.log4j.Logger;

/**
 * Logs each message to several loggers; a level is on when it is on for one of them.
 */
public final class MultiLogger {

    private final Logger[] loggers;

    private MultiLogger(Logger[] loggers) {
        // Cloning the array means that later changes to the caller's array do not change which
        // loggers are written to.
        this.loggers = loggers.clone();
    }

    /**
     * @param loggers the loggers
     * @return a logger writing to all of them
     */
    public static MultiLogger createLog(Logger[] loggers) {
        return new MultiLogger(loggers);
    }

    public boolean isTraceEnabled() {
        // Returns true as soon as any one logger allows the level; with an empty array this
        // returns false and the logging methods write nothing.
        for (Logger l : loggers) {
            if (l.isTraceEnabled()) {
                return true;
            }
        }
        return false;
    }

    public boolean isDebugEnabled() {
        for (Logger l : loggers) {
            if (l.isDebugEnabled()) {
                return true;
            }
        }
        return false;
    }

    public boolean isErrorEnabled() {
        for (Logger l : loggers) {
            if (l.isErrorEnabled()) {
                return true;
            }
        }
        return false;
    }

    public void trace(String msg) {
        // Passes a null throwable to the two-argument form, so both forms share one loop.
        trace(msg, null);
    }

    public void trace(String msg, Throwable t) {
        for (Logger l : loggers) {
            l.trace(msg, t);
        }
    }

    public void debug(String msg) {
        debug(msg, null);
    }

    public void debug(String msg, Throwable t) {
        for (Logger l : loggers) {
            l.debug(msg, t);
        }
    }

    public void error(String msg) {
        error(msg, null);
    }

    public void error(String msg, Throwable t) {
        for (Logger l : loggers) {
            l.error(msg, t);
        }
    }
}
