/*
 * Checks the /resourcebundle servlet through the running webapp. One French bundle is served in
 * three forms: as JSON, inside an ibx string-bundle envelope, and as a JavaScript variable. The
 * language comes either from the path or from Accept-Language, and names that are not bundles
 * answer 404.
 */
package com.cydetia.web.res.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.testsupport.WebappServer;

import java.net.HttpURLConnection;

import org.junit.jupiter.api.Test;

/**
 * ResourceServlet at /resourcebundle forwards to the resource-bundle pages, here with the class path bundle
 * com.cydetia.intl.ibx.sample (French has its own greeting, the title falls back to the base bundle).
 */
class ResourceServletTest {

    /**
     * Every URL in this class is built from this bundle name. The JSON path form appends .res and
     * still resolves to the same bundle.
     */
    private static final String RES = "com.cydetia.intl.ibx.sample";

    @Test
    void jsonIbxAndScriptForms() throws Exception {
        HttpURLConnection c = WebappServer.open("/resourcebundle/json/fr/" + RES + ".res");
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getContentType().startsWith("application/json"));
        // sample.greeting comes from the French bundle and sample.title from the base bundle, so
        // one JSON object mixes both levels.
        assertEquals("{\"sample.greeting\":\"Bonjour\",\"sample.title\":\"Sample\"}", WebappServer.body(c).trim());

        String ibx = WebappServer.body(WebappServer.open("/resourcebundle/ibx/fr/" + RES));
        assertTrue(ibx.contains("<string-bundle><![CDATA[{\"language\":\"fr\",\"strings\":{\"sample.greeting\":\"Bonjour\""), ibx);

        // In the query-string form, varname names the JavaScript variable that the strings object
        // is assigned to.
        assertEquals("var sampleStrings = {\"sample.greeting\":\"Bonjour\",\"sample.title\":\"Sample\"};",
                WebappServer.body(WebappServer.open("/resourcebundle?resource=" + RES + "&lang=fr&varname=sampleStrings")).trim());
    }

    @Test
    void withoutLanguageTheBrowserLanguageIsUsedAndCachedFiveMinutes() throws Exception {
        HttpURLConnection c = WebappServer.open("/resourcebundle/js/" + RES);
        // The path has no language, so this header decides which strings come back. It must be set
        // before getResponseCode, which sends the request.
        c.setRequestProperty("Accept-Language", "fr-FR");
        assertEquals(200, c.getResponseCode());
        assertEquals("max-age=300", c.getHeaderField("Cache-Control"));
        // Without varname the variable here is named sample, the last dot-separated part of the
        // bundle name.
        assertEquals("var sample = {\"sample.greeting\":\"Bonjour\",\"sample.title\":\"Sample\"};", WebappServer.body(c).trim());
    }

    @Test
    void anUnknownBundleIs404() throws Exception {
        assertEquals(404, WebappServer.open("/resourcebundle/json/fr/no.such.bundle").getResponseCode());
    }

    @Test
    void aPrivateFileIsNoBundle() throws Exception {
        // A /WEB-INF path given as the resource is not read as a bundle; it gets the same 404 as
        // an unknown name.
        assertEquals(404, WebappServer.open("/resourcebundle?resource=/WEB-INF/realm&json=true").getResponseCode());
    }
}
