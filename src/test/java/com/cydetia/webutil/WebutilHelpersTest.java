package com.cydetia.webutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import com.cydetia.testsupport.WebappServer;
import com.cydetia.webapp.util.WFHttpUtils;

import ibi.awt.IBIResfile;
import ibi.nls.IBInls;

/**
 * The request helpers: localized resource files, language, upload encoding, parameter maps.
 */
class WebutilHelpersTest {

    @Test
    void localizedResourceFilesInTheUsersLanguage() throws Exception {
        // A throwaway webapp root holding only the French resource files.
        Path root = Files.createTempDirectory("webroot");
        Path fr = Files.createDirectories(root.resolve("res/FR"));
        Files.writeString(fr.resolve("FRstrings.txt"), "# strings\ntitle=Bonjour \\u00e0 tous\n");
        Files.writeString(fr.resolve("FRstrings.js"), "var strings =\n{\n\"title\": \"Salut\"\n}\n;");
        MockServletContext context = new MockServletContext("file:" + root, new FileSystemResourceLoader());
        MockHttpServletRequest req = new MockHttpServletRequest();
        // The language cookie selects res/FR and the files prefixed FR, e.g. strings.txt becomes
        // res/FR/FRstrings.txt.
        req.setCookies(new Cookie("IBIWF_language", "fr"));

        IBIResfile res = JspResFile.getResFile(context, req, "/res", "strings.txt");
        assertEquals("Bonjour \u00e0 tous", res.getString("title"));
        // A second lookup returns the same cached object, not a new load.
        assertSame(res, JspResFile.getResFile(context, req, "/res", "strings.txt"));
        assertEquals("Salut", JspResFile.getJsResFile(context, req, "/res", "strings.js").getString("title"));
        // A folder that climbs out of the webapp root is refused.
        assertThrows(IOException.class, () -> JspResFile.getResFile(context, req, "/../res", "strings.txt"));
    }

    @Test
    void languageFromParameterCookieOrBrowser() {
        MockHttpServletRequest req = new MockHttpServletRequest();
        req.addParameter("IBIWF_language", "de");
        assertEquals("de", IBILanguageHelper.getLanguage(req, "en"));
        req = new MockHttpServletRequest();
        req.addPreferredLocale(Locale.FRANCE);
        assertEquals("fr", IBILanguageHelper.getLanguage(req, "en"));
        // unlicensed: the upload encoding is the default one
        assertEquals(IBInls.getEncoding(), IBIEncodingHelper.getUploadEncoding("ja"));
    }

    @Test
    void parameterMapsAddHideAndRebuild() throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/ibi_apps/run");
        req.addParameter("a", "1");
        req.addParameter("b", "2");
        // c=3 is added on top of the request's own parameters.
        HttpRequestMap map = new HttpRequestMap(req, "c", "3");
        // A hidden parameter disappears from both getParameter and the parameter map.
        map.putIntoHidden("b");
        assertNull(map.getParameter("b"));
        assertEquals(new TreeSet<String>(java.util.List.of("a", "c")), new TreeSet<String>(map.getParameterMap().keySet()));

        // The forward wrapper replaces the request's parameters entirely, so "a" is gone. The
        // query string is built from the map with form encoding: space becomes "+" and "&" becomes
        // "%26".
        ForwardRequestWrapper fwd = new ForwardRequestWrapper(req, Map.of("q", new String[] { "a b&c" }));
        fwd.setMethod("post");
        assertEquals("POST", fwd.getMethod());
        assertEquals("q=a+b%26c", fwd.getQueryString());
        assertNull(fwd.getParameter("a"));
        // A forward target that climbs above the webapp root is refused.
        assertThrows(IOException.class, () -> fwd.doforward(new MockHttpServletResponse(), "/x/../../WEB-INF/web.xml"));

        req = new MockHttpServletRequest("POST", "/ibi_apps/run");
        req.addParameter("name", "v&x");
        assertEquals("name=v%26x", WFHttpUtils.getQueryString(req));
        // getParameterValue decodes the value once more: "a%20b" becomes "a b".
        req.addParameter("p", "a%20b");
        assertEquals("a b", WFHttpUtils.getParameterValue(req, "p"));
    }

    @Test
    void lastModifiedOfAPageAtTheWebappRoot() throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest("GET", "/ibi_apps/wfconsolezip.jsp");
        req.setServletPath("/wfconsolezip.jsp");
        // The expected date is that of the newest file directly in the webapp root; subfolders are
        // left out by the isFile filter.
        long newest = -1;
        for (File f : new File("src/main/webapp").listFiles(File::isFile)) {
            newest = Math.max(newest, f.lastModified());
        }
        assertEquals(newest, WFHttpUtils.getLastModified(WebappServer.start().getServletContext(), req));
    }
}
