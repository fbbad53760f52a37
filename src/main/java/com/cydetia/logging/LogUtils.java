package com.cydetia.logging;

import com.cydetia.common.ApplicationValues;

/**
 * Logging helpers.
 */
public final class LogUtils {

    /** setting that switches on the internal (deep) traces */
    public static final String IBI_INTERNAL_TRACE = "IBI_INTERNAL_TRACE";

    private LogUtils() {
    }

    /**
     * @return true if the internal traces are on (setting IBI_INTERNAL_TRACE)
     */
    public static boolean isIBIInternal() {
        // Only the text true, in any case, switches the traces on; a missing (null) setting reads
        // as off.
        return "true".equalsIgnoreCase(ApplicationValues.getIBIInitParameter(IBI_INTERNAL_TRACE));
    }
}
