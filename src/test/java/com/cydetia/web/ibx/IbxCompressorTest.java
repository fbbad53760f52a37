/*
 * Tests IbxCompressor in two ways. Over HTTP at /ibxcompressor, the bundles parameter takes a JSON
 * list or its Base64, and the answer is one gzipped XML document. That document holds the bundle's
 * strings for the locale with its styles and scripts inlined. Called directly through
 * compressBundle over a temporary folder, it shows how relative file names and source-map lines
 * are handled. A bundle that does not exist gives 403.
 */
package com.cydetia.web.ibx;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.testsupport.WebappServer;

import com.cydetia.web.ibx.util.IbxWebIo;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;

/**
 * IbxCompressor at /ibxcompressor merges the sample bundle of src/main/webapp/ibx/sample.
 */
class IbxCompressorTest {

    /**
     * A JSON list of bundle sources, each path relative to the webapp root.
     */
    private static final String BUNDLES = "[{\"src\":\"/ibx/sample/sample_bundle.xml\"}]";

    private static byte[] get(String bundles, String locale) throws Exception {
        // Quotes and braces in the JSON, and + / = in the Base64 form, must be URL-encoded to
        // survive as one parameter value.
        HttpURLConnection c = WebappServer.open("/ibxcompressor?bundles=" + URLEncoder.encode(bundles, "UTF-8")
                + "&locale=" + locale);
        assertEquals(200, c.getResponseCode());
        assertEquals("text/xml", c.getContentType());
        assertEquals("gzip", c.getHeaderField("Content-Encoding"));
        assertTrue(c.getHeaderField("Cache-Control").startsWith("max-age="));
        // get checks the headers on every call and returns the body already decompressed.
        try (GZIPInputStream in = new GZIPInputStream(c.getInputStream())) {
            return in.readAllBytes();
        }
    }

    @Test
    void mergesTheBundleWithItsStringsStyleAndScriptInlined() throws Exception {
        // The same list in Base64; the result is compared byte for byte with the plain JSON form
        // below.
        String base64 = Base64.getEncoder().encodeToString(BUNDLES.getBytes(StandardCharsets.UTF_8));
        byte[] xml = get(base64, "fr");
        String doc = new String(xml, StandardCharsets.UTF_8);
        assertTrue(doc.contains("\"sample.greeting\":\"Bonjour\""), doc);
        assertTrue(doc.contains("\"language\":\"fr\""), doc);
        // The stylesheet's url() is rewritten relative to the webapp root by adding the bundle's
        // folder, ./ibx/sample.
        assertTrue(doc.contains("url('./ibx/sample/images/dot.svg')"), doc);
        assertTrue(doc.contains("function ibxSample()") && doc.contains("//# sourceURL=sample.js"), doc);
        assertTrue(doc.contains("<div class=\"sample-box\">sample</div>"), doc);
        // After inlining, none of the file-reference elements remain.
        assertTrue(!doc.contains("<script-file") && !doc.contains("<style-file") && !doc.contains("<string-file"), doc);
        // the plain JSON list names the same bundles
        assertArrayEquals(xml, get(BUNDLES, "fr"));
        assertTrue(new String(get(BUNDLES, "en"), StandardCharsets.UTF_8).contains("\"sample.greeting\":\"Hello\""));
    }

    @Test
    void inlinesFilesOfTheBundlesFolderAndKeepsTheLinesAfterASourceMap() throws Exception {
        // The temporary folder becomes the servlet context root, with "file:" so
        // FileSystemResourceLoader resolves resource paths on disk.
        Path root = Files.createTempDirectory("ibxroot");
        Path dir = Files.createDirectories(root.resolve("t"));
        // The references cover a ./ prefix, a bare name and a query; the query is dropped to find
        // p.js, whose text appears in the result.
        Files.writeString(dir.resolve("b.xml"), "<ibx-res-bundle name=\"b\"><styles><style-file src=\"./b.css\"/></styles>"
                + "<scripts><script-file src=\"m.js\"/><script-file src=\"p.js?v=2\"/></scripts></ibx-res-bundle>");
        Files.writeString(dir.resolve("b.css"), ".b { color: red; }");
        Files.writeString(dir.resolve("m.js"), "function m() {}\n//# sourceMappingURL=m.js.map\nvar after = 1;\n");
        Files.writeString(dir.resolve("p.js"), "function p() {}");
        MockServletContext context = new MockServletContext("file:" + root, new FileSystemResourceLoader());
        // compressBundle takes null as its second argument here and returns a CacheEntry whose
        // data is the gzipped document.
        IbxCompressor.CacheEntry entry = new IbxCompressor().compressBundle("[{\"src\":\"/t/b.xml\"}]", null,
                new IbxWebIo(new MockHttpServletRequest(context), context, null));
        String doc = new String(new GZIPInputStream(new ByteArrayInputStream(entry.data)).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(doc.contains("loadContext=\"bundle\"") && doc.contains(".b { color: red; }") && doc.contains("function p() {}"), doc);
        // The source-map comment gets the bundle folder as its path, ./t/m.js.map; a split length
        // of 2 means "var after" occurs once, so the line after the comment is kept exactly once.
        assertTrue(doc.contains("//# sourceMappingURL=./t/m.js.map\n") && doc.split("var after").length == 2, doc);
    }

    @Test
    void aMissingBundleIsForbidden() throws Exception {
        HttpURLConnection c = WebappServer.open("/ibxcompressor?bundles="
                + URLEncoder.encode("[{\"src\":\"/ibx/sample/no_such_bundle.xml\"}]", "UTF-8"));
        // A bundle file that does not exist gives 403, not 404.
        assertEquals(403, c.getResponseCode());
    }
}
