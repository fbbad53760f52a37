/*
 * Runs a small JDK HttpServer as the help server, points the webapp's help proxy at it through
 * system properties, then fetches /ibi_help pages through the webapp. The peer answers with a text
 * naming the path, Cookie and Accept-Language it received, so assertions see what the proxy
 * forwarded, and it sets a HELPSESSION cookie whenever the request lacks one. The last test points
 * the proxy at an HTTPS server with a self-signed certificate and then at a closed port, reloading
 * the proxy's settings each time, and restores the first host afterwards.
 */
package com.cydetia.webutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.testsupport.WebappServer;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.servlet.Servlet;

import org.eclipse.jetty.servlet.ServletHolder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Help pages at /ibi_help/* fetched from a local help server.
 */
class WebutilHelpProxyTest {

    /**
     * Started once for the whole class and stopped after all tests.
     */
    private static HttpServer peer;
    /**
     * Numbers the HELPSESSION cookies handed out, so each new help session gets a distinct value:
     * h1, h2 and so on.
     */
    private static final AtomicInteger visits = new AtomicInteger();

    @BeforeAll
    static void startPeer() throws IOException {
        peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // the help server: a page naming what it was asked and sent; its first answer opens its own session
        peer.createContext("/ibi_help/", ex -> {
            // Any path ending in missing.htm answers 404, everything else 200, with the same echo
            // body either way.
            int status = ex.getRequestURI().getPath().endsWith("missing.htm") ? 404 : 200;
            byte[] b = ("page " + ex.getRequestURI() + " cookies=" + ex.getRequestHeaders().getFirst("Cookie")
                    + " lang=" + ex.getRequestHeaders().getFirst("Accept-Language")).getBytes(StandardCharsets.UTF_8);
            if (ex.getRequestHeaders().getFirst("Cookie") == null || !ex.getRequestHeaders().getFirst("Cookie").contains("HELPSESSION")) {
                ex.getResponseHeaders().add("Set-Cookie", "HELPSESSION=h" + visits.incrementAndGet() + "; Path=/ibi_help");
            }
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            // The length is the byte count of the UTF-8 body, not its character count.
            ex.sendResponseHeaders(status, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        peer.start();
        // Port 0 let the OS choose a free port; the real one is read back here.
        System.setProperty("IBI_HELP_PROXY_HOST", "127.0.0.1:" + peer.getAddress().getPort());
        System.setProperty("IBI_HELP_PROXY_CONTEXT", "/ibi_help");
        System.setProperty("IBI_HELP_CONTEXT", "/ibi_help");
    }

    @AfterAll
    static void stopPeer() {
        peer.stop(0);
    }

    private static HttpURLConnection open(String path, String cookie) throws IOException {
        HttpURLConnection c = WebappServer.open(path);
        // Each request carries a cookie and a French Accept-Language, so the echo shows whether
        // both were passed on.
        c.setRequestProperty("Cookie", cookie);
        c.setRequestProperty("Accept-Language", "fr-FR");
        return c;
    }

    @Test
    void helpPagesComeFromTheHelpServerWithTheCookiesRelayed() throws IOException {
        HttpURLConnection c = open("/ibi_help/topics/index.htm?topic=a", "IBIWF_language=fr");
        assertEquals(200, c.getResponseCode());
        String body = WebappServer.body(c);
        assertTrue(body.startsWith("page /ibi_help/topics/index.htm?topic=a cookies=IBIWF_language=fr lang=fr-FR"), body);
        assertTrue(c.getContentType().startsWith("text/html"));
        // The proxy answers with no-store, and its Set-Cookie carries a JSESSIONID session, whose
        // name=value part is kept for the next call.
        assertTrue(c.getHeaderField("Cache-Control").contains("no-store"));
        String session = c.getHeaderField("Set-Cookie").replaceAll(";.*", "");
        assertTrue(session.contains("JSESSIONID="), session);

        // the help server's cookie, kept in the session, goes back with the next page; the language cookie too
        body = WebappServer.body(open("/ibi_help/next.htm", session + "; IBIWF_language=de"));
        // The client sends only the session cookie and the language cookie, so a HELPSESSION value
        // in the echo can only have been added by the proxy.
        assertTrue(body.startsWith("page /ibi_help/next.htm cookies="), body);
        assertTrue(body.contains("HELPSESSION=h") && body.contains("IBIWF_language=de"), body);
    }

    @Test
    void errorsAndPostAreRefused() throws IOException {
        // A 404 from the help server reaches the client as 404, and a POST is refused with 405.
        assertEquals(404, open("/ibi_help/missing.htm", "IBIWF_language=en").getResponseCode());
        HttpURLConnection c = open("/ibi_help/index.htm", "IBIWF_language=en");
        c.setRequestMethod("POST");
        assertEquals(405, c.getResponseCode());
    }

    /** points the help proxy at another help server */
    private static void helpServer(String host, String secure) throws Exception {
        System.setProperty("IBI_HELP_PROXY_HOST", host);
        System.setProperty("IBI_HELP_PROXY_SECURE", secure);
        // The servlet is taken out of its Jetty holder wrapper so that applicationValueStateChange
        // rereads the properties just set, and the next request uses them.
        Servlet help = WebappServer.start().getServletHandler().getServlet("IBIHelpProxy").getServlet();
        ((IBIHelpProxy) ((ServletHolder.Wrapper) help).getWrapped()).applicationValueStateChange();
    }

    @Test
    void unreachableOrUntrustedHelpServerIsAnError() throws Exception {
        // Saved so that finally can point the proxy back at the class's peer.
        String host = System.getProperty("IBI_HELP_PROXY_HOST");
        // an https help server whose certificate signs itself
        File ks = File.createTempFile("help", ".p12");
        // Only the unique name is wanted; removing the file lets keytool create the keystore at
        // that path itself.
        ks.delete();
        ks.deleteOnExit();
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keyalg", "RSA", "-alias", "help", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "changeit")
                .inheritIO().start().waitFor();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the defaults; only the key side
        // matters for the server.
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        secure.createContext("/ibi_help/", ex -> {
            ex.sendResponseHeaders(200, 4);
            try (OutputStream out = ex.getResponseBody()) {
                out.write("page".getBytes(StandardCharsets.UTF_8));
            }
        });
        secure.start();
        try {
            // With secure on, the proxy must reject the self-signed certificate and answer 502.
            helpServer("127.0.0.1:" + secure.getAddress().getPort(), "true");
            assertEquals(502, open("/ibi_help/index.htm", "IBIWF_language=en").getResponseCode());
            // Binding to port 0 and then closing the socket leaves a port where nothing listens;
            // the request after that fails to connect and must also give 502.
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                helpServer("127.0.0.1:" + closed.getLocalPort(), "false");
            }
            assertEquals(502, open("/ibi_help/index.htm", "IBIWF_language=en").getResponseCode());
        } finally {
            secure.stop(0);
            System.clearProperty("IBI_HELP_PROXY_SECURE");
            // Restores the original host with secure off, so the other tests reach the plain peer.
            helpServer(host, "false");
        }
    }
}
