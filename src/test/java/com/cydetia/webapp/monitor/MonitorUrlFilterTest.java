/*
 * Checks the monitoring filter from outside. Every request raises a global started-URL counter. In
 * a session with tracing on, each request gets an X-IBI-UrlID and a UrlStart/UrlEnd pair in
 * session.0.trace under the session's trace folder, and at level OUTPUT copies of its output and
 * headers. Other tests check that the session token is left out of traced URLs, that the tracing
 * script lands inside the head even when the title holds an arrow, and that the analytics script
 * follows system properties and the injection switch.
 */
package com.cydetia.webapp.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.monitor.WFMonitorManager;
import com.cydetia.testsupport.WebappServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class MonitorUrlFilterTest {

    @Test
    void eachRequestIsCountedAndATracedSessionTracesItsUrlsAndTheirOutput() throws Exception {
        // bumpTotalStartedURLCount raises the counter and returns it, so calling it before and
        // after one request must show a rise of at least 2. For example, 10 before, 11 after the
        // request, 12 on the second call; requests made at the same time can only raise it
        // further.
        long started = WFMonitorManager.getInstance().getPerf().bumpTotalStartedURLCount();
        HttpURLConnection anonymous = WebappServer.open("/webconsole/NODE1/start.htm");
        assertEquals(200, anonymous.getResponseCode());
        // A request without a session cookie is counted but not traced, so it has no URL id
        // header.
        assertNull(anonymous.getHeaderField("X-IBI-UrlID"), "no session, no URL id");
        assertTrue(WFMonitorManager.getInstance().getPerf().bumpTotalStartedURLCount() >= started + 2);

        MonitorSession session = MonitorSession.traced("OUTPUT");
        HttpURLConnection c = session.get("/webconsole/NODE1/page?x=1");
        String urlId = c.getHeaderField("X-IBI-UrlID");
        String page = WebappServer.body(c);
        assertTrue(urlId.matches("URL\\d+"), urlId);
        assertTrue(page.contains("Web Console of NODE1"), page);
        // The injected block must sit in the head, before </head>.
        assertTrue(page.contains("<!--beginject--><script type='text/javascript'>window.IBIMON="), "tracing script in the head: " + page);
        assertTrue(page.indexOf("<!--beginject-->") < page.indexOf("</head>"));
        // The 404 is traced too; its UrlEnd line with UrlStatus= 404 is checked below.
        assertEquals(404, session.get("/no/such/page").getResponseCode());
        // URLFilter comes before the filters that answer a request themselves (here GzipReader)
        HttpURLConnection css = session.get("/tdg/jschart/distribution/tdgchart.css");
        // Accept-Encoding is set before getHeaderField sends the request, so the compressed answer
        // is what comes back and the request still gets its own traced id.
        css.setRequestProperty("Accept-Encoding", "gzip");
        String cssId = css.getHeaderField("X-IBI-UrlID");
        assertEquals("gzip", css.getHeaderField("Content-Encoding"));
        // IBIMON_htmlinjection=OFF leaves the script out for this one request.
        HttpURLConnection plain = session.get("/webconsole/NODE1/other?IBIMON_htmlinjection=OFF");
        assertFalse(WebappServer.body(plain).contains("beginject"));

        File folder = session.traceFolder();
        String trace = new String(Files.readAllBytes(new File(folder, "session.0.trace").toPath()), StandardCharsets.UTF_8);
        // UrlStart records the type STD, the method and the full URL wrapped in -{ and }-,
        // starting with the loopback address.
        assertTrue(trace.contains("[" + urlId + "] UrlStart UrlID= " + urlId + " UrlType= STD Method= GET URL= \"-{http://127.0.0.1:"), trace);
        // UrlEnd for the same id carries the time, status 200 and the output file name <id>.html,
        // followed by a newline.
        assertTrue(trace.matches("(?s).*\\[" + urlId + "\\] UrlEnd UrlID= " + urlId + " UrlTime= \\d+ UrlStatus= 200 .* File= " + urlId + ".html\n.*"), trace);
        assertTrue(trace.matches("(?s).*UrlEnd UrlID= URL\\d+ UrlTime= \\d+ UrlStatus= 404 .*"), trace);
        assertTrue(trace.contains("[" + cssId + "] UrlStart UrlID= " + cssId + " UrlType= STATIC"), trace);
        String output = new String(Files.readAllBytes(new File(folder, urlId + ".html").toPath()), StandardCharsets.UTF_8);
        // The saved output must equal the page the client received, injected script included.
        assertEquals(page, output);
        String headers = new String(Files.readAllBytes(new File(folder, urlId + ".headers").toPath()), StandardCharsets.UTF_8);
        // The headers file keeps the response headers as name:value, plus a -IBItraceFileType
        // entry naming the output type.
        assertTrue(headers.contains("X-IBI-UrlID:" + urlId) && headers.contains("-IBItraceFileType:html"), headers);
    }

    @Test
    void theTraceLeavesOutTheSessionToken() throws Exception {
        MonitorSession session = MonitorSession.traced("BASIC");
        // The token travels as a query parameter; the trace must keep the URL up to x=1 and close
        // it with }- right after, with no trace of the token parameter.
        String urlId = session.get("/webconsole/NODE1/page?x=1&IBIWF_SES_AUTH_TOKEN=abc").getHeaderField("X-IBI-UrlID");
        String trace = new String(Files.readAllBytes(new File(session.traceFolder(), "session.0.trace").toPath()), StandardCharsets.UTF_8);
        assertTrue(trace.contains("[" + urlId + "] UrlStart") && trace.contains("/page?x=1}-"), trace);
        assertFalse(trace.contains("IBIWF_SES_AUTH_TOKEN"), trace);
    }

    @Test
    void anArrowBeforeACommentKeepsThePage() throws Exception {
        MonitorSession session = MonitorSession.traced("BASIC");
        // The title holds --> without any comment open, and a real comment follows it. The page
        // must still get the script right after <head>.
        String html = "<html><head><title>Step 1 --> Step 2</title><!-- note --></head><body>x</body></html>";
        HttpURLConnection c = session.get("/WFServlet?IBIF_adhocfex=" + URLEncoder.encode(html, "UTF-8"));
        assertEquals(200, c.getResponseCode());
        String page = WebappServer.body(c);
        // substring(12) skips the 12 characters of <html><head>, so everything after the injected
        // block must be the original page unchanged.
        assertTrue(page.startsWith("<html><head><!--beginject-->") && page.endsWith("<!--endinject-->" + html.substring(12)), page);
    }

    @Test
    void theAnalyticsScriptGoesInTheHeadAsTheSettingsSay() throws Exception {
        MonitorSession session = MonitorSession.traced("BASIC");
        // System properties are global to the JVM, so the finally block clears all three for later
        // tests.
        System.setProperty("IBI_FEATURE_GoogleAnalytics", "true");
        System.setProperty("IBI_analytics_enable", "TRUE");
        System.setProperty("IBI_analytics_key", "G-TEST1");
        try {
            String page = session.body("/webconsole/NODE1/page");
            assertTrue(page.contains("<script async src='https://www.googletagmanager.com/gtag/js?id=G-TEST1'>"), page);
            // With injection off, the analytics script is left out too.
            page = session.body("/webconsole/NODE1/page?IBIMON_htmlinjection=OFF");
            assertFalse(page.contains("googletagmanager"), page);
        } finally {
            for (String p : new String[] {"IBI_FEATURE_GoogleAnalytics", "IBI_analytics_enable", "IBI_analytics_key"}) {
                System.clearProperty(p);
            }
        }
    }
}
