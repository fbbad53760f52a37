/*
 * Tests the CSApplication servlet of the running webapp against a small HTTP server on the
 * loopback address that stands in for the portal. startPortal starts that server, which echoes
 * each request back as text and sets a remote cookie. configure points the servlet at it by
 * rewriting csapp.properties and sending REFRESH. Every test request goes through call, which adds
 * an X-Test header and the session cookie that the static field session keeps for all the tests.
 * One test swaps in a raw socket and then restores the portal's port. The last test checks CSLog's
 * level filter on System.out.
 */
package com.cydetia.applications.csapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.testsupport.WebappServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CSApplication: requests proxied to a portal on this machine, repository actions run there, REFRESH, its log. */
class CSApplicationProxyTest {

    private static HttpServer portal;
    /**
     * The "name=value" part of the first Set-Cookie the webapp answered; it is sent on every later
     * call, so all tests share one webapp session.
     */
    private static String session;

    @BeforeAll
    static void startPortal() throws IOException {
        // Port 0 lets the system pick a free port, and the real port is read back after the start.
        portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", x -> {
            String cookie = x.getRequestHeaders().getFirst("Cookie");
            // The tests match on this text: method and URI, the form body URL-decoded so "%3A" and
            // "+" read plainly, then the Cookie and X-Test headers, with "null" when one is
            // absent.
            String answer = x.getRequestMethod() + " " + x.getRequestURI() + "\nbody=" + URLDecoder.decode(
                    new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8)
                    + "\ncookie=" + cookie + "\nx-test=" + x.getRequestHeaders().getFirst("X-Test");
            // The remote cookie is set only on a request without a Cookie header, so a later
            // request showing WFSID=s1 proves that the webapp kept and forwarded it.
            if (cookie == null) {
                x.getResponseHeaders().add("Set-Cookie", "WFSID=s1; Path=/ibi_apps");
            }
            x.getResponseHeaders().add("X-Portal", "yes");
            byte[] b = answer.getBytes(StandardCharsets.UTF_8);
            // Any path containing "missing" gets 404, which the webapp is expected to answer as
            // 500.
            x.sendResponseHeaders(x.getRequestURI().getPath().contains("missing") ? 404 : 200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        portal.start();
        configure(portal.getAddress().getPort());
    }

    private static void configure(int port) throws IOException {
        File props = new File("target/csapp/csapp.properties");
        props.getParentFile().mkdirs();
        // The whole file is replaced on each call, so the port of the last configure wins.
        Files.writeString(props.toPath(), "WebFOCUS_Host=127.0.0.1\nWebFOCUS_Port=" + port
                + "\nWebFOCUS_AppPath=/ibi_apps\nWebFOCUS_SourceContext=/portal\nSessionIDName=WFSID\nLogLevel=info\n");
        // REFRESH must come after the write for the servlet to see the new port; the path contains
        // CSAction, so call skips the X-Portal check.
        assertEquals("Configuration reloaded", call("/CSApplication?CSAction=REFRESH", 200));
    }

    @AfterAll
    static void stopPortal() {
        portal.stop(0);
    }

    private static String call(String path, int status) throws IOException {
        HttpURLConnection c = WebappServer.open(path);
        c.setRequestProperty("X-Test", "hi");
        if (session != null) {
            c.setRequestProperty("Cookie", session);
        }
        assertEquals(status, c.getResponseCode(), path);
        // Only the first cookie is kept, and split drops its attributes: "WFSID=s1;
        // Path=/ibi_apps" gives "WFSID=s1".
        if (session == null && c.getHeaderField("Set-Cookie") != null) {
            session = c.getHeaderField("Set-Cookie").split(";")[0];
        }
        if (status == 200) {
            // A 200 answer without CSAction must have come back from the portal, which the
            // X-Portal header proves.
            assertTrue(path.contains("CSAction") || "yes".equals(c.getHeaderField("X-Portal")));
        }
        return WebappServer.body(c);
    }

    @Test
    void requestsAreProxiedWithTheirParametersHeadersAndTheRemoteCookies() throws IOException {
        String first = call("/CSApplication/c_p_e/home.htm?COUNTRY=ENGLAND", 200);
        // The query moves into a POST body with IBIRS_rand appended, and the path becomes the
        // rs/proxy path followed by AppPath, SourceContext and the file name.
        assertTrue(first.startsWith("POST /ibi_apps/rs/proxy/ibi_apps/portal/home.htm\nbody=COUNTRY=ENGLAND&IBIRS_rand="), first);
        assertTrue(first.endsWith("\nx-test=hi"), first);
        String second = call("/CSApplication/c_p_e/home.htm", 200);
        assertTrue(second.contains("\ncookie=WFSID=s1\n"), second);
        // The portal's 404 reaches the caller as 500.
        call("/CSApplication/missing.htm", 500);
    }

    @Test
    void aParameterWithSeveralValuesIsForwardedWithEachOfThem() throws IOException {
        String body = call("/CSApplication/c_p_e/home.htm?COUNTRY=ENGLAND&COUNTRY=FRANCE", 200);
        assertTrue(body.contains("\nbody=COUNTRY=ENGLAND&COUNTRY=FRANCE&IBIRS_rand="), body);
    }

    @Test
    void theConnectionToThePortalIsClosedAlsoWhenItAnswersAnError() throws Exception {
        try (ServerSocket failing = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            // Accepts one connection for each of the two requests below and answers 404 at once.
            // The read loop ends only when the webapp closes its side, which counts the
            // connection. A 3000 ms silence raises SocketTimeoutException and the count is
            // skipped.
            FutureTask<Integer> closed = new FutureTask<>(() -> {
                int count = 0;
                for (int i = 0; i < 2; i++) {
                    try (Socket c = failing.accept()) {
                        c.setSoTimeout(3000);
                        c.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        while (c.getInputStream().read() != -1) {
                            // the request, then the end of the stream once the proxy closes its connection
                        }
                        count++;
                    } catch (SocketTimeoutException e) {
                        // the connection was left open
                    }
                }
                return count;
            });
            // accept blocks, so the task runs on its own thread while the test sends the requests.
            new Thread(closed).start();
            configure(failing.getLocalPort());
            call("/CSApplication/c_p_e/home.htm", 500);
            call("/CSApplication?CSAction=get&IBIRS_path=IBFS:/WFC/Repository", 500);
            // Both connections must have been closed; get waits at most 20 seconds for the task.
            assertEquals(2, closed.get(20, TimeUnit.SECONDS));
        } finally {
            // Restores the echo portal even when an assertion failed, since the other tests rely
            // on it.
            configure(portal.getAddress().getPort());
        }
    }

    @Test
    void aRepositoryActionRunsThereAndAnUnknownOneIsRefused() throws IOException {
        String body = call("/CSApplication?CSAction=get&IBIRS_path=IBFS:/WFC/Repository&IBIRS_other=x", 200);
        // CSAction=get becomes a POST to /ibi_apps/rs with service and action put first;
        // IBIRS_other does not appear before IBIRS_rand.
        assertTrue(body.startsWith("POST /ibi_apps/rs\nbody=IBIRS_service=ibfs&IBIRS_action=get"
                + "&IBIRS_path=IBFS:/WFC/Repository&IBIRS_rand="), body);
        // signOn goes to /rs/ibfs rather than /rs, and the credentials are forwarded as given.
        assertTrue(call("/CSApplication?CSAction=signOn&IBIRS_userName=u&IBIRS_password=p", 200)
                .startsWith("POST /ibi_apps/rs/ibfs\nbody=IBIRS_service=ibfs&IBIRS_action=signOn&IBIRS_userName=u&IBIRS_password=p"));
        call("/CSApplication?CSAction=format", 500);
    }

    @Test
    void theLogShowsTheMessagesAsSevereAsItsLevelOrMore() {
        // System.out is captured and then put back in finally, so later output still reaches the
        // console.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            // The four cases order the levels debug < info < error: a message appears only when
            // its level is at least the logger's level.
            new CSLog("info").error("error at info");
            new CSLog("info").debug("debug at info");
            new CSLog("error").info("info at error");
            new CSLog("debug").info("info at debug");
        } finally {
            System.setOut(out);
        }
        String log = printed.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("error at info") && log.contains("info at debug"), log);
        assertFalse(log.contains("debug at info") || log.contains("info at error"), log);
    }
}
