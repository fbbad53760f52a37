/*
 * Tests two request filters through the running webapp, judged by trace files and status codes.
 * The first test opens a traced session and sends four requests that differ in path, method and
 * declared charset. It then finds the session's trace file through the session viewer's title and
 * checks the encoding recorded for each request. The second test posts multipart bodies and shows
 * that the IBI_MAX_CONTENT_SIZE system property is read per request: 1 makes a 2 MiB upload answer
 * 403, while -1 lets it through.
 */
package com.cydetia.webapp.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.testsupport.WebappServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class MonitorFiltersTest {

    @Test
    void theRequestEncodingFollowsThePatterns() throws Exception {
        // All requests share this cookie, so they are traced into the same session file.
        String cookie = session();
        assertEquals(200, send(cookie, "GET", "/webconsole/N/enc1.htm", null, null).getResponseCode());
        // These statuses are read only to make each request go out. Their effect is judged from
        // the trace alone.
        send(cookie, "GET", "/rs/enc2", null, null).getResponseCode();
        send(cookie, "POST", "/rs/enc3", "application/x-www-form-urlencoded", "a=1".getBytes()).getResponseCode();
        send(cookie, "POST", "/webconsole/N/enc4.htm", "application/x-www-form-urlencoded; charset=ISO-8859-1", "a=1".getBytes()).getResponseCode();

        // The first run of non-blank characters after <title> names this session's trace folder.
        Matcher m = Pattern.compile("<title>(\\S+) ").matcher(WebappServer.body(send(cookie, "GET", "/wfsessionviewer.jsp", null, null)));
        assertTrue(m.find());
        // The trace path is target/sessiontraces/<title word>/session.0.trace, relative to the
        // working directory.
        String trace = new String(Files.readAllBytes(new File("target/sessiontraces/" + m.group(1), "session.0.trace").toPath()),
                StandardCharsets.UTF_8);
        // Each trace line ends with the request URL, a start time and the encoding. The form body
        // of a POST shows up as a query, as in /enc3?a=1.
        assertTrue(trace.matches("(?s).*/enc1\\.htm\\}-\" Started= \\d+ Encoding= UTF-8\n.*"), "not matched: the NLS encoding\n" + trace);
        assertTrue(trace.matches("(?s).*/enc2\\}-\" Started= \\d+ Encoding= null\n.*"), "matched, GET: none\n" + trace);
        assertTrue(trace.matches("(?s).*/enc3\\?a=1\\}-\" Started= \\d+ Encoding= UTF-8\n.*"), "matched, POST: the filter's\n" + trace);
        // A charset declared by the client is recorded as it applies, in lower case: iso-8859-1.
        assertTrue(trace.matches("(?s).*/enc4\\.htm\\?a=1\\}-\" Started= \\d+ Encoding= iso-8859-1\n.*"), "the request's own\n" + trace);
    }

    @Test
    void aMultipartRequestOverTheLimitIsRefused() throws Exception {
        // The body holds 2 MiB of file content plus the part headers. It is accepted while the
        // limit property is unset.
        byte[] body = multipart(2 * 1024 * 1024);
        String type = "multipart/form-data; boundary=XyZ";
        assertEquals(200, send(null, "POST", "/webconsole/N/up", type, body).getResponseCode());
        try {
            // With the limit at 1, the 2 MiB body is refused but a 1000-byte file still passes.
            // The value is therefore not read as a byte count.
            System.setProperty("IBI_MAX_CONTENT_SIZE", "1");
            assertEquals(403, send(null, "POST", "/webconsole/N/up", type, body).getResponseCode());
            assertEquals(200, send(null, "POST", "/webconsole/N/up", type, multipart(1000)).getResponseCode());
            // -1 removes the limit, so the same 2 MiB upload answers 200 again.
            System.setProperty("IBI_MAX_CONTENT_SIZE", "-1");
            HttpURLConnection c = send(null, "POST", "/webconsole/N/up", type, body);
            assertEquals(200, c.getResponseCode());
            assertTrue(WebappServer.body(c).contains("POST up"));
        } finally {
            // Cleared in finally so that a failed assertion leaves no limit behind for later
            // tests.
            System.clearProperty("IBI_MAX_CONTENT_SIZE");
        }
    }

    /**
     * Builds a body with boundary XyZ: a text field named note, then a file part a.txt holding
     * size bytes of the letter a, then the closing boundary. All lines end in CRLF.
     */
    private static byte[] multipart(int size) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhello\r\n--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\n".getBytes());
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) 'a');
        out.write(data);
        out.write("\r\n--XyZ--\r\n".getBytes());
        return out.toByteArray();
    }

    private static String session() throws Exception {
        // Starts a new session with BASIC tracing and keeps its cookie.
        HttpURLConnection c = WebappServer.open("/wfsessionviewer.jsp?IBIMON_setTrace=BASIC");
        String cookie = c.getHeaderField("Set-Cookie");
        // Reading the body completes this exchange before the cookie is reused.
        WebappServer.body(c);
        // Keeps only name=value and drops the attributes after the first semicolon. This throws if
        // the server set no cookie or the cookie has no semicolon.
        return cookie.substring(0, cookie.indexOf(';'));
    }

    /**
     * Prepares a request. With a body, the body is written at once, which sends the request;
     * without one, the request goes out when the caller first reads the status or body. The method
     * is set before the output stream is opened.
     */
    private static HttpURLConnection send(String cookie, String method, String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = WebappServer.open(path);
        c.setRequestMethod(method);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        return c;
    }
}
