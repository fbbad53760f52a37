/*
 * Stand-in for the reporting server client's merged trace: the trace of the
 * reporting server calls that one URL makes, written by the server client to
 * the file that the monitor names for the thread.
 */
package ibi.webfoc.wfutil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class WFMergedTrace {
    private static final ThreadLocal<String> threadTracePath = new ThreadLocal<String>();

    /**
     * @param tracePath the file that this thread's server calls are traced to, or null for no trace
     */
    public static void setThreadTracePath(String tracePath) {
        threadTracePath.set(tracePath);
    }

    /**
     * End this thread's trace.
     *
     * @return the number of lines that the thread's trace file holds, 0 when none was written
     */
    public static long closeUpThreadTrace() {
        String tracePath = threadTracePath.get();
        threadTracePath.remove();
        if (tracePath == null) {
            return 0;
        }
        Path path = Paths.get(tracePath);
        if (!Files.isRegularFile(path)) {
            return 0;
        }
        try {
            return Files.readAllLines(path, StandardCharsets.UTF_8).size();
        } catch (IOException e) {
            return 0;
        }
    }
}
