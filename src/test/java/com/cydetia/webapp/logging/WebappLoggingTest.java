/*
 * Checks WFLoggerDataRegistry, which hands out one FileOutputStream per trace base name and
 * session and starts each new file with a header of system properties, general info and session
 * details. File names are built from the base name, the user when given, and the hex hash of the
 * session id. close(base) ends the shared streams, so the next request for that session opens a
 * new one.
 */
package com.cydetia.webapp.logging;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Per-session trace files: one file per base name and session, starting with the system, build
 * and session header.
 */
class WebappLoggingTest {

    @Test
    void sessionTraceFileHasItsHeaderAndIsSharedUntilClosed() throws Exception {
        Path dir = Files.createTempDirectory("traces");
        String base = dir.resolve("wftrace.txt").toString();
        WFLoggerDataRegistry registry = WFLoggerDataRegistry.getInstance();
        // Without a session id no stream is handed out.
        assertNull(registry.getFileOutputStream(null, "jsmith", base, false));

        FileOutputStream fos = registry.getFileOutputStream("SES1", "jsmith", base, false);
        // The same session, user and base return the same stream object, so every write of a
        // session lands in one file.
        assertSame(fos, registry.getFileOutputStream("SES1", "jsmith", base, false));
        fos.write("first line of the session\n".getBytes(StandardCharsets.UTF_8));
        // A second session without a user gets its own file, whose name leaves the user part out.
        registry.getFileOutputStream("SES2", null, base, false);
        registry.close(base);

        // The name is the base without .txt, then _jsmith, then _ and the hex of
        // "SES1".hashCode(), then .txt.
        Path file = dir.resolve("wftrace_jsmith_" + Integer.toHexString("SES1".hashCode()) + ".txt");
        String text = Files.readString(file);
        assertTrue(text.indexOf("SYSTEM PROPERTIES") < text.indexOf("Gen Info - [Label]: "), text);
        assertTrue(text.contains("System Property - [java.version]: "), text);
        assertTrue(text.contains("Session - [User]: jsmith") && text.contains("Session - [SesId]: SES1"), text);
        assertTrue(text.endsWith("first line of the session\n"), text);
        assertTrue(Files.exists(dir.resolve("wftrace_" + Integer.toHexString("SES2".hashCode()) + ".txt")));

        // after closing, the session gets a new file stream
        FileOutputStream again = registry.getFileOutputStream("SES1", "jsmith", base, true);
        assertTrue(again != fos);
        // Closes SES1's stream by session id so that no file stays open in the temporary folder.
        registry.closeBySession("SES1");
    }
}
