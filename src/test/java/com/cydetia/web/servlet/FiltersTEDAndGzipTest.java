/*
 * Drives the webapp over HTTP to check two things: /TED returns the editor page, gzipped when the
 * client accepts gzip, and on /rs requests only text bodies are compressed. Before the tests, a
 * servlet registered at /rs/filterstest writes one fixed body under whatever content type the type
 * parameter names. The same body is therefore tried as text/plain and as application/json.
 */
package com.cydetia.web.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.testsupport.WebappServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The TED launcher, and the gzip filters (GzipFilter on the views, GzipContentTextFilter on the reporting
 * requests, the latter for text only), through the running webapp.
 */
class FiltersTEDAndGzipTest {

    /**
     * Runs once before the tests and adds the echo servlet to the shared webapp's handler under
     * /rs, where the reporting-request gzip filter applies.
     */
    @BeforeAll
    static void servlet() {
        WebappServer.start().getServletHandler().addServletWithMapping(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                res.setContentType(req.getParameter("type"));
                // The body always ends in xx"}. The tests check that ending after decompression to
                // see that the whole body came through.
                res.getWriter().write("{\"value\": \"" + "x".repeat(200) + "\"}");
            }
        }), "/rs/filterstest");
    }

    /**
     * Only builds the connection. The request goes out on the first read of a header, the status
     * or the body, so callers can still change the method.
     */
    private static HttpURLConnection open(String path, boolean gzip) throws IOException {
        HttpURLConnection c = WebappServer.open(path);
        if (gzip) {
            // Without this header nothing is compressed, as the last assertion of the reporting
            // test shows.
            c.setRequestProperty("Accept-Encoding", "gzip, deflate");
        }
        return c;
    }

    private static String gunzip(HttpURLConnection c) throws IOException {
        // Reads the whole raw body first and then inflates it. It throws an IOException if the
        // body is not in gzip format.
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(c.getInputStream().readAllBytes()))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void tedForwardsToTheEditorPage() throws IOException {
        HttpURLConnection c = open("/TED", false);
        assertEquals(200, c.getResponseCode());
        assertNull(c.getHeaderField("Content-Encoding"));
        String body = WebappServer.body(c);
        assertTrue(body.contains("<textarea id=\"wf_ace_editor\""), body);
        // setRequestMethod comes before getHeaderField, because reading the header is what sends
        // this POST.
        HttpURLConnection post = open("/TED", true);
        post.setRequestMethod("POST");
        assertEquals("gzip", post.getHeaderField("Content-Encoding"));
        String zipped = gunzip(post);
        assertTrue(zipped.contains("<textarea id=\"wf_ace_editor\""), zipped);
    }

    @Test
    void onlyTextIsGzippedOnReportingRequests() throws IOException {
        HttpURLConnection text = open("/rs/filterstest?type=text/plain", true);
        assertEquals("gzip", text.getHeaderField("Content-Encoding"));
        assertTrue(gunzip(text).endsWith("xx\"}"));
        HttpURLConnection json = open("/rs/filterstest?type=application/json", true);
        // JSON does not count as text for this filter, so it passes uncompressed even though gzip
        // is accepted.
        assertEquals(200, json.getResponseCode());
        assertNull(json.getHeaderField("Content-Encoding"));
        assertTrue(WebappServer.body(json).endsWith("xx\"}"));
        // text/plain without Accept-Encoding stays uncompressed.
        assertNull(open("/rs/filterstest?type=text/plain", false).getHeaderField("Content-Encoding"));
    }
}
