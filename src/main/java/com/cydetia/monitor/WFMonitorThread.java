package com.cydetia.monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * CPU time of the thread that serves a request.
 */
public class WFMonitorThread {
    private static final ThreadMXBean threads = ManagementFactory.getThreadMXBean();

    /** @return the CPU time of the current thread in nanoseconds, or 0 when the JVM does not measure it */
    public static long getThreadCPUTime() {
        try {
            // getCurrentThreadCpuTime throws UnsupportedOperationException where unsupported; the
            // catch keeps 0 as the single answer for no measurement.
            return threads.isCurrentThreadCpuTimeSupported() ? threads.getCurrentThreadCpuTime() : 0L;
        } catch (UnsupportedOperationException e) {
            return 0L;
        }
    }
}
