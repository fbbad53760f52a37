/*
 * Tests the static content the embedded webapp serves under /approot/ from files written into
 * target/approot/staticsample. It also tests the shared MIME table that IbiHtmlMimeTypes and
 * WFMimeTypesBean read. The @BeforeAll step writes the files the tests request, except latin1.txt,
 * which its own test writes, so each test needs that step and the running WebappServer. One test
 * changes the character set of the IbiHtmlMimeTypes singleton and restores it in a finally block,
 * because the server and the other tests share that instance.
 */
package com.cydetia.staticcontentserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.testsupport.WebappServer;
import com.cydetia.web.bean.WFMimeTypesBean;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The static content server at /approot/* (the applications folder, IBI_APPROOT_DIRECTORY = target/approot)
 * and the MIME table of approotConfig.xml.
 */
class StaticContentServerTest {

    /**
     * Request path under the webapp context; WebappServer.url adds the host, the port and
     * /ibi_apps in front of it.
     */
    private static final String SAMPLE = "/approot/staticsample/";

    /**
     * A relative path, resolved against the working directory, so the tests must run from the
     * folder whose target/approot the server reads.
     */
    private static final Path APP = Paths.get("target/approot/staticsample");

    /**
     * The script stored only in compressed form; the gzip test compares the decompressed response
     * with it character for character.
     */
    private static final String SCRIPT = "function sampleApp() { return 'sample'; }\n";

    @BeforeAll
    static void writeTheApplicationFiles() throws Exception {
        Files.createDirectories(APP);
        Files.writeString(APP.resolve("index.html"), "<html><body><h1>Sample application</h1></body></html>\n");
        Files.writeString(APP.resolve("style.css"), "body { font-family: sans-serif; }\n");
        // This file's text differs from SCRIPT, so the gzip test can tell which of the two files
        // the server sent.
        Files.writeString(APP.resolve("app.js"), "// not sent: the pre-gzipped sibling is\n");
        // The .js_closure.gz sibling of app.js; a request for app.js is expected to return these
        // compressed bytes.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(APP.resolve("app.js_closure.gz")))) {
            out.write(SCRIPT.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void servesFilesWithTheirTypeDateAndWelcomePage() throws Exception {
        HttpURLConnection c = WebappServer.open(SAMPLE + "index.html");
        assertEquals(200, c.getResponseCode());
        assertEquals("text/html", c.getContentType());
        long lastModified = c.getLastModified();
        // Dividing both values by 1000 compares whole seconds, because the HTTP date carries no
        // milliseconds and the file time may.
        assertEquals(APP.resolve("index.html").toFile().lastModified() / 1000, lastModified / 1000);
        assertTrue(WebappServer.body(c).contains("<h1>Sample application</h1>"));

        // A request for the folder itself must return the content of index.html.
        c = WebappServer.open(SAMPLE);
        assertEquals(200, c.getResponseCode());
        assertTrue(WebappServer.body(c).contains("<h1>Sample application</h1>"));

        c = WebappServer.open(SAMPLE + "style.css");
        assertEquals("text/css", c.getContentType());
    }

    @Test
    void answers304OnlyWhenTheFileIsNotNewer() throws Exception {
        HttpURLConnection first = WebappServer.open(SAMPLE + "style.css");
        long lastModified = first.getLastModified();
        // Reading the body finishes the first exchange before the next connections are opened.
        WebappServer.body(first);

        HttpURLConnection same = WebappServer.open(SAMPLE + "style.css");
        // Sending back the server's own Last-Modified means the file is not newer than the
        // client's copy, so the answer is 304.
        same.setIfModifiedSince(lastModified);
        assertEquals(304, same.getResponseCode());

        HttpURLConnection older = WebappServer.open(SAMPLE + "style.css");
        // One hour (3600_000 ms) earlier makes the file newer than the client's copy, so the full
        // body comes back with 200.
        older.setIfModifiedSince(lastModified - 3600_000L);
        assertEquals(200, older.getResponseCode());
        assertTrue(WebappServer.body(older).contains("font-family"));
    }

    @Test
    void sendsThePreGzippedScript() throws Exception {
        HttpURLConnection c = WebappServer.open(SAMPLE + "app.js");
        assertEquals(200, c.getResponseCode());
        // HttpURLConnection does not decompress gzip by itself, so the test unwraps the stream;
        // the type still follows the .js name, not .gz.
        assertEquals("gzip", c.getHeaderField("Content-Encoding"));
        assertEquals("application/javascript", c.getContentType());
        try (GZIPInputStream in = new GZIPInputStream(c.getInputStream())) {
            assertEquals(SCRIPT, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void missingFilesAndPathsOutsideTheRootAre404() throws Exception {
        assertEquals(404, WebappServer.open(SAMPLE + "missing.txt").getResponseCode());
        // Each %2F is an encoded slash; decoded, the path climbs two levels to the webapp's
        // WEB-INF/web.xml and must answer 404 instead of serving it.
        assertEquals(404, WebappServer.open(SAMPLE + "..%2F..%2FWEB-INF%2Fweb.xml").getResponseCode());
    }

    @Test
    void textIsSentInTheConfiguredCharacterSet() throws Exception {
        // In ISO-8859-1 é is one byte, while UTF-8 would give two, so comparing bytes shows which
        // character set the server used.
        byte[] latin1 = "caf\u00e9\n".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(APP.resolve("latin1.txt"), latin1);
        IbiHtmlMimeTypes mimeTypes = IbiHtmlMimeTypes.getInstance();
        // Keeps the configured value so it can be put back, since the running server and the other
        // tests use the same singleton.
        String configured = mimeTypes.getCharacterSet();
        mimeTypes.setCharacterSet("ISO-8859-1");
        try {
            assertArrayEquals(latin1, WebappServer.open(SAMPLE + "latin1.txt").getInputStream().readAllBytes());
        } finally {
            mimeTypes.setCharacterSet(configured);
        }
    }

    @Test
    void aPathWithoutAnAliasSegmentIsNotServed() throws Exception {
        // A normal request succeeds first, so the null below cannot come from a server that is not
        // running.
        assertEquals(200, WebappServer.open(SAMPLE + "index.html").getResponseCode());
        // Called directly with null, a path that is only the context path, and -1, serveFile
        // returns null, meaning it serves no file.
        assertNull(IbiHtmlCustomFileServer.getInstance().serveFile(null, "/ibi_apps", "/ibi_apps", -1));
    }

    @Test
    void mimeTypesBeanReadsTheSameTable() {
        WFMimeTypesBean bean = new WFMimeTypesBean();
        // Keys are extensions without a dot; an unknown extension gives null, not a default type.
        assertEquals("text/css", bean.getMimeType("css"));
        assertEquals("image/png", bean.getMimeType("png"));
        assertNull(bean.getMimeType("nosuchext"));
        assertTrue(IbiHtmlMimeTypes.getInstance().isBinary("png"));
    }
}
