/*
 * Checks the filters that serve static files, mostly by requesting paths of the running webapp
 * through FiltersHttp and reading the headers and body. Two tests call a filter directly instead.
 * In one, GzipReader is initialized from a stubbed FilterConfig and ServletContext and copies a
 * packed stream into a stubbed output stream. In the other, Html5ChartExtentionRedirectFilter
 * writes out a stubbed extension list. System properties are set only around the one request that
 * needs them and are cleared in finally, so other tests do not see them.
 */
package com.cydetia.filters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.common.ApplicationValueNames;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.zip.GZIPOutputStream;

import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

/**
 * The filters of static files: pre-gzipped files, response headers, jQuery mapping, cache keys in the path and the
 * chart extensions, through the running webapp with its web.xml settings.
 */
class FiltersStaticFilesTest {

    /**
     * Folder of the chart library's distribution files, which the tests expect to be served from
     * gzip copies.
     */
    private static final String Dist = "/tdg/jschart/distribution/";

    @Test
    void preGzippedSiblingsAreServedWithTheirETag() throws IOException {
        // The .js request is answered from a gzip copy, with Content-Encoding gzip and the type of
        // the plain file.
        FiltersHttp js = FiltersHttp.get(Dist + "tdgchart-min.js");
        assertEquals("gzip", js.header("Content-Encoding"));
        assertEquals("application/javascript", js.header("Content-Type"));
        assertTrue(js.gunzip().contains("{build: \"closure\"}"));
        FiltersHttp css = FiltersHttp.get(Dist + "tdgchart.css");
        assertEquals(".tdgchart{font-family:sans-serif}\n", css.gunzip());
        // Sending the ETag back as If-None-Match gives 304.
        assertEquals(304, FiltersHttp.get(Dist + "tdgchart.css", "If-None-Match", css.header("ETag")).status);
        // a host name that holds the context path does not change the file looked up
        assertTrue(FiltersHttp.getAtHost(Dist + "tdgchart.css", "ibi_apps.test").contains("\r\nContent-Encoding: gzip\r\n"));
        // a resource bundle named in ibx_resource_bundles.txt has its expanded copy, when inlining is on
        assertNull(FiltersHttp.get(Dist + "tdgchart_strings.xml").header("Content-Encoding"));
        // Setting the property around just this request switches the bundle to its inlined gzip
        // copy. It is cleared in finally so later tests see the default.
        System.setProperty("IBI_ENABLE_INLINED_RESOURCE_BUNDLES", "true");
        try {
            assertTrue(FiltersHttp.get(Dist + "tdgchart_strings.xml").gunzip().contains("inlined"));
        } finally {
            System.clearProperty("IBI_ENABLE_INLINED_RESOURCE_BUNDLES");
        }
        // A file outside the distribution folder is served plain, without gzip.
        FiltersHttp source = FiltersHttp.get("/tdg/jschart/js.source/src/tdgchart.js");
        assertNull(source.header("Content-Encoding"));
        assertTrue(source.body().contains("{build: \"source\"}"));
        // old_ibigbl.js is found under any folder.
        assertTrue(FiltersHttp.get("/any/old_ibigbl.js").body().contains("var ibigbl"));
    }

    @Test
    void aGzipStreamIsCopiedToItsEndAtTheRootContext() throws Exception {
        // Gzips a small CSS rule in memory, and the filter must send these exact bytes.
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("a{color:red}".getBytes(StandardCharsets.UTF_8));
        }
        // a stream that tells nothing of its size, as one read out of a packed archive may
        FilterInputStream packed = new FilterInputStream(new ByteArrayInputStream(gz.toByteArray())) {
            @Override
            public int available() {
                // Always reports 0 available bytes, so a copy that stopped when available()
                // returned 0 would send nothing.
                return 0;
            }
        };
        // getResource answers with the URL of an existing file. getResourceAsStream gives the
        // packed stream only for /a.css.gz, the gzip copy the filter looks for, and null for any
        // other path.
        ServletContext context = FiltersHttp.stub(ServletContext.class, "getResource", new File("pom.xml").toURI().toURL(),
                "getResourceAsStream", (Function<Object[], Object>) a -> "/a.css.gz".equals(a[0]) ? packed : null);
        GzipReader reader = new GzipReader();
        // The init parameters map the .css extension to text/css, which makes .css one of the
        // extensions served from gzip copies.
        reader.init(FiltersHttp.stub(FilterConfig.class, "getServletContext", context, "getInitParameterNames",
                Collections.enumeration(List.of(".css")), "getInitParameter",
                (Function<Object[], Object>) a -> ".css".equals(a[0]) ? "text/css" : null));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // An empty context path with URI /a.css makes the looked-up resource /a.css.gz. The output
        // stream stub appends each byte to body.
        reader.doFilter(FiltersHttp.stub(HttpServletRequest.class, "getContextPath", "", "getRequestURI", "/a.css",
                "getRequestURL", new StringBuffer("http://localhost:8080/a.css")),
                FiltersHttp.stub(HttpServletResponse.class, "getOutputStream", new ServletOutputStream() {
                    @Override
                    public void write(int b) {
                        body.write(b);
                    }

                    @Override
                    public boolean isReady() {
                        return true;
                    }

                    @Override
                    public void setWriteListener(WriteListener listener) {
                    }
                }), null);
        // Every byte must arrive, which shows the copy reads up to the end of the stream.
        assertArrayEquals(gz.toByteArray(), body.toByteArray());
    }

    @Test
    void fileHeadersAreAdded() throws Exception {
        // Time before the request, used as the lower bound in the Expires check.
        long before = System.currentTimeMillis();
        FiltersHttp r = FiltersHttp.get("/ibi_html/javaassist/jquery/jquery.plugin.js");
        assertEquals("public", r.header("Cache-Control"));
        // Of the Expires headers, the one dated in 1970 is skipped and the other one is parsed.
        String expires = r.headers.get("Expires").stream().filter(s -> !s.startsWith("Thu, 01 Jan 1970")).findFirst().get();
        long at = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US).parse(expires).getTime();
        // Expires holds whole seconds, so the lower bound rounds the start time down to a second
        // before adding one hour. For example, a start of 10,999 ms allows 10,000 + 3,600,000 ms.
        assertTrue(at >= before / 1000 * 1000 + 3600_000L && at <= System.currentTimeMillis() + 3600_000L, expires);
        // A file under another folder gets no Cache-Control header.
        assertNull(FiltersHttp.get("/ibi_html/javaassist/ibi/html/js/ibigbl.js").header("Cache-Control"));
    }

    @Test
    void jQueryFilesAreMappedToTheConfiguredLocation() throws IOException {
        // A jquery.min.js in any folder is served from the configured jQuery location, but the
        // plugin file is found only under its own jquery folder.
        assertTrue(FiltersHttp.get("/any/path/jquery.min.js").body().contains("jQuery library"));
        assertTrue(FiltersHttp.get("/ibi_html/javaassist/jquery/jquery.plugin.js").body().contains("jQuery plugin"));
        assertEquals(404, FiltersHttp.get("/any/path/jquery.plugin.js").status);
    }

    @Test
    void theCacheKeyIsTakenOutOfThePath() throws IOException {
        // The flush key is a path segment of the form /S, digits, an underscore, digits ending in
        // 1, then F. The static content context is the webapp context followed by that segment.
        String key = ApplicationValueNames.IBI_CACHE_FLUSH_KEY.getIBIInitParameter();
        assertTrue(key.matches("/S\\d+_\\d+1F"), key);
        assertEquals("/ibi_apps" + key, ApplicationValueNames.IBI_STATIC_CONTENT_CONTEXT.getIBIInitParameter());
        // A path that starts with the current key is served as if the key were absent, while
        // another key of the same form gives 404.
        FiltersHttp r = FiltersHttp.get(key + "/tdg/jschart/js.source/src/tdgchart.js");
        assertEquals(200, r.status);
        assertTrue(r.body().contains("{build: \"source\"}"));
        assertEquals(404, FiltersHttp.get("/S1_21F/tdg/jschart/js.source/src/tdgchart.js").status);
    }

    @Test
    void chartExtensionsAreListedAndRedirected() throws IOException {
        // The extension list is JSON sent as text/javascript. It names each extension with enabled
        // and, for the map extension, an empty properties object.
        FiltersHttp list = FiltersHttp.get("/tdg/jschart/distribution/extensions/html5chart_extensions.json");
        assertTrue(list.header("Content-Type").startsWith("text/javascript"));
        assertEquals("{\"com.cydetia.yseop\":{\"enabled\":true},\"com.esri.map\":{\"enabled\":true,\"properties\":{}}}",
                list.body());
        String key = ApplicationValueNames.IBI_CACHE_FLUSH_KEY.getIBIInitParameter();
        // The same list is served when the path starts with the cache key.
        assertEquals(list.body(), FiltersHttp.get(key + "/tdg/jschart/distribution/extensions/html5chart_extensions.json").body());
        // Extension files are found under /extensions/ in any folder, and an unknown extension
        // name gives 404.
        assertTrue(FiltersHttp.get("/x/extensions/libs/extlib.js").body().contains("tdgExtensionLib"));
        assertTrue(FiltersHttp.get("/x/extensions/com.esri.map/com.esri.map.js").body().contains("ESRI map"));
        assertTrue(FiltersHttp.get("/x/extensions/com.cydetia.yseop/com.cydetia.yseop.js").body().contains("Yseop"));
        assertTrue(FiltersHttp.get("/x/extensions/com.esri.map/lib/proxyInfo.js").body().contains("var esriProxyInfo"));
        assertTrue(FiltersHttp.get("/x/extensions/com.esri.map/lib/layerInfo.js").body().contains("var esriLayerInfo"));
        assertEquals(404, FiltersHttp.get("/x/extensions/com.nobody/a.js").status);
    }

    @Test
    void aYseopExtensionKeepsItsOwnUrlAndKey() throws Exception {
        // The configured Yseop extension already has its own url and key.
        String config = "{\"com.cydetia.yseop\":{\"properties\":{\"url\":\"http://localhost/own\",\"key\":\"k1\"}}}";
        ServletContext context = FiltersHttp.stub(ServletContext.class, "getResourceAsStream",
                new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
        StringWriter out = new StringWriter();
        // A default text generation server URL is set, yet the output must equal the config
        // unchanged, showing the extension's own url and key are kept.
        System.setProperty("IBI_TEXT_GENERATION_SERVER_URL", "http://localhost/default");
        try {
            // performFilter is called directly with a null chain, and the stubbed context supplies
            // the config stream.
            new Html5ChartExtentionRedirectFilter().performFilter(FiltersHttp.stub(HttpServletRequest.class,
                    "getContextPath", "/ibi_apps", "getRequestURI", "/ibi_apps/x/extensions/html5chart_extensions.json",
                    "getServletContext", context), FiltersHttp.stub(HttpServletResponse.class, "getWriter", new PrintWriter(out)), null);
        } finally {
            System.clearProperty("IBI_TEXT_GENERATION_SERVER_URL");
        }
        assertEquals(config, out.toString());
    }
}
