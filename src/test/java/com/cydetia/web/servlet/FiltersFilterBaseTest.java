/*
 * Exercises getFileText of IBIFilterBase against three sources: a file of the running webapp, an
 * HTTP URL served by a short-lived JDK HttpServer, and an IBFS: path resolved below the folder
 * named by the IBI_REPOSITORY_ROOT system property. In every success the text comes back with each
 * line ended by the platform line separator, the last line included. A missing webapp file or
 * repository item throws IOException.
 */
package com.cydetia.web.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.cydetia.testsupport.WebappServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.jupiter.api.Test;

/**
 * The page sources of IBIFilterBase (used by the logon challenge pages): a webapp file, a URL (a peer started
 * here) or a repository item (IBFS:, a file below the repository folder).
 */
class FiltersFilterBaseTest {

    /**
     * In this anonymous subclass performFilter does nothing, because only the inherited
     * getFileText is under test. The instance initializer sets the inherited fc field, so the
     * filter has a FilterConfig without a container calling init.
     */
    private static final IBIFilterBase filter = new IBIFilterBase() {
        {
            fc = new FilterConfig() {
                public String getFilterName() {
                    return "FiltersTestFilter";
                }

                public ServletContext getServletContext() {
                    // Hands out the context of the test webapp, so webapp paths such as
                    // ibi_html/elc/logon.htm resolve against its files.
                    return WebappServer.start().getServletContext();
                }

                public String getInitParameter(String name) {
                    return null;
                }

                public Enumeration<String> getInitParameterNames() {
                    return Collections.emptyEnumeration();
                }
            };
        }

        @Override
        public void performFilter(ServletRequest req, ServletResponse res, FilterChain chain) {
        }
    };

    @Test
    void pagesComeFromTheWebappAUrlOrTheRepository() throws Exception {
        String nl = System.lineSeparator();
        assertEquals("<html><head><title>Sign in</title></head><body id=\"logon\">Please sign in.</body></html>" + nl,
                filter.getFileText("ibi_html/elc/logon.htm"));
        // A webapp file that does not exist throws IOException instead of returning any text.
        assertThrows(IOException.class, () -> filter.getFileText("/ibi_html/elc/none.htm"));

        // Port 0 lets the system pick a free port, which is read back through getAddress. The peer
        // echoes the request path, so the result shows which URL was fetched.
        HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        peer.createContext("/page", exchange -> {
            byte[] body = ("page at " + exchange.getRequestURI() + "\nline 2").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        peer.start();
        try {
            assertEquals("page at /page/elc\rline 2".replace("\r", nl) + nl,
                    filter.getFileText("http://127.0.0.1:" + peer.getAddress().getPort() + "/page/elc"));
        } finally {
            // Stopping with no delay inside finally releases the port even when an assertion
            // fails.
            peer.stop(0);
        }

        Path root = Files.createTempDirectory("filterstest-repository");
        Files.createDirectories(root.resolve("WFC/Repository/Public"));
        Files.write(root.resolve("WFC/Repository/Public/logon.htm"), "<p>from the repository</p>".getBytes(StandardCharsets.UTF_8));
        System.setProperty("IBI_REPOSITORY_ROOT", root.toString());
        try {
            assertEquals("<p>from the repository</p>" + nl, filter.getFileText("IBFS:/WFC/Repository/Public/logon.htm"));
            assertThrows(IOException.class, () -> filter.getFileText("IBFS:/WFC/Repository/Public/none.htm"));
        } finally {
            // Cleared in finally so that later tests do not resolve IBFS paths into this temporary
            // folder.
            System.clearProperty("IBI_REPOSITORY_ROOT");
        }
    }
}
