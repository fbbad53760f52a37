/*
 * Drives the session viewer page over HTTP through MonitorSession, which carries the session
 * cookie from one request to the next, and checks what the page shows for a traced session. The
 * first test makes two requests whose X-IBI-UrlID headers name them. It then reads the viewer as
 * HTML, as plain text narrowed around one URL id, as a single trace file, as a zip and as a
 * performance summary, before changing the trace level and options. The other tests check that the
 * session keeps its title and trace level across Basic sign-in, and that a session cannot open
 * another session's trace folder or an unknown monitor id.
 */
package com.cydetia.webapp.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.ibfs.OsloRepositoryFixture;
import com.cydetia.testsupport.WebappServer;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

class MonitorSessionViewerTest {

    @Test
    void theViewerShowsTheTracedSessionAndItsFiles() throws Exception {
        // Level OUTPUT is set before any other request, so both requests below are traced and get
        // an X-IBI-UrlID header. The output link checked below shows that this level also keeps
        // each page's output as <id>.html.
        MonitorSession session = MonitorSession.traced("OUTPUT");
        String urlId = session.get("/webconsole/EDASERVE/a").getHeaderField("X-IBI-UrlID");
        // A path the server does not have, so the trace holds a 404 URL after the successful one.
        // Its id is the anchor for the STOP filter further down.
        String missingId = session.get("/missing.jsp").getHeaderField("X-IBI-UrlID");

        String page = session.body("/wfsessionviewer.jsp");
        // The current trace level shows as the selected option in the level list.
        assertTrue(page.contains("<option value='OUTPUT' selected >"), page);
        assertTrue(page.contains("Id:" + urlId + " GET /ibi_apps/webconsole/EDASERVE/a"), page);
        assertTrue(page.contains("IBIMON_fileId=" + urlId + ".html"), "link to the output: " + page);
        // The 404 of /missing.jsp is shown highlighted. The next assertion calls HTTPStatus
        // directly to check that 302, given as a number or as a string, counts as no fault.
        assertTrue(page.contains("<span style='background-color:orange;'>NOT_FOUND(404)</span>"), page);
        assertTrue(HTTPStatus.getHTTPStatus(302).isAok() && HTTPStatus.getHTTPStatus("302").isAok(), "a redirect is no fault");
        assertTrue(page.contains("Existing session traces"), page);

        // TEXT output with IBIMON_urlId and IBIMON_count=1 narrows the trace to exactly one URL:
        // the one with that id, from its start up to its UrlEnd line, leaving out the 404 request
        // made after it.
        String text = session.body("/wfsessionviewer.jsp?IBIMON_outputType=TEXT&IBIMON_urlId=" + urlId + "&IBIMON_count=1");
        assertTrue(text.contains(urlId + " ") && text.contains("UrlEnd UrlID= " + urlId), text);
        assertTrue(!text.contains("/missing.jsp"), "one URL only: " + text);
        // START1 moves the window one URL past the given id, so the same count of 1 now yields the
        // /missing.jsp request instead.
        text = session.body("/wfsessionviewer.jsp?IBIMON_outputType=TEXT&IBIMON_filter=START1&IBIMON_urlId=" + urlId + "&IBIMON_count=1");
        assertTrue(text.contains("/missing.jsp") && !text.contains("EDASERVE/a"), "the next URL: " + text);
        // STOP anchored on the later id yields the URL before it, the reverse of START1.
        text = session.body("/wfsessionviewer.jsp?IBIMON_outputType=TEXT&IBIMON_filter=STOP&IBIMON_urlId=" + missingId + "&IBIMON_count=1");
        assertTrue(!text.contains("/missing.jsp") && text.contains("EDASERVE/a"), "the URL before: " + text);

        // IBIMON_fileId serves a file from the session's trace folder; a name stepping out of that
        // folder must give an error text instead of content.
        assertTrue(session.body("/wfsessionviewer.jsp?IBIMON_fileId=" + urlId + ".html").contains("Web Console of EDASERVE"));
        assertTrue(session.body("/wfsessionviewer.jsp?IBIMON_fileId=../x.html").startsWith("Error:Not a trace file"));

        // Entry names in the zip carry a leading folder, which the loop strips so the check can
        // compare bare names such as session.0.trace.
        HttpURLConnection zip = session.get("/wfsessionviewer.jsp?IBIMON_viewType=ZIP");
        assertEquals("application/zip", zip.getContentType());
        List<String> names = new ArrayList<String>();
        try (ZipInputStream in = new ZipInputStream(zip.getInputStream())) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName().substring(e.getName().indexOf('/') + 1));
            }
        }
        assertTrue(names.contains("session.0.trace") && names.contains(urlId + ".html"), names.toString());

        String perf = session.body("/wfsessionviewer.jsp?IBIMON_fileId=SESPERF");
        // The regex spans lines ((?s)) and needs at least one URL counted, with lastJSPerf still
        // null.
        assertTrue(perf.matches("(?s)\\{\\s*\"sessionPerf\": \\{.*\"URLs\": [1-9].*\"lastJSPerf\": null.*"), perf);

        // RESET starts a second trace file in the same folder; the page then lists an entry
        // numbered 2 and marks an entry with an asterisk.
        page = session.body("/wfsessionviewer.jsp?IBIMON_setTrace=RESET");
        assertTrue(page.contains("2: ") && page.contains(" *</option>"), "a second trace file: " + page);
        // Turning tracing OFF in the same request as IBIMON_fexOptions=EchoAllSqlOn shows that the
        // option string is split into the ECHO=All and SQL=On checkboxes.
        page = session.body("/wfsessionviewer.jsp?IBIMON_setTrace=OFF&IBIMON_fexOptions=EchoAllSqlOn");
        assertTrue(page.contains("<option value='OFF' selected >"), page);
        assertTrue(page.contains("value='All' name='ECHO' CHECKED") && page.contains("value='On' name='SQL' CHECKED"), page);
        page = session.body("/wfsessionviewer.jsp?IBFS_cacheLevel=None");
        assertTrue(page.contains("<option value='' style='background-color: lightgray;'>No caching</option>"), page);
    }

    @Test
    void aSessionKeepsItsMonitorIdAcrossBasicSignIn() throws Exception {
        // Without MonitorSession, so the test sets the Authorization header on both requests
        // itself and copies only the name=value part of Set-Cookie into the second request.
        HttpURLConnection first = WebappServer.open("/wfsessionviewer.jsp?IBIMON_setTrace=OUTPUT");
        first.setRequestProperty("Authorization", OsloRepositoryFixture.ADMIN);
        // Keeps only the title element up to its closing tag. The regex below expects a name
        // ending in an underscore and 16 hex digits, the same form as the IBIMON_monId value in
        // the next test.
        String title = WebappServer.body(first).replaceAll("(?s).*(<title>[^<]*).*", "$1");
        HttpURLConnection next = WebappServer.open("/wfsessionviewer.jsp");
        next.setRequestProperty("Authorization", OsloRepositoryFixture.ADMIN);
        next.setRequestProperty("Cookie", first.getHeaderField("Set-Cookie").split(";")[0]);
        String page = WebappServer.body(next);
        assertTrue(title.matches("<title>\\S+_[0-9A-F]{16} Session Viewer"), title);
        // The second, again signed-in request must land in the same traced session: same title and
        // same trace level.
        assertTrue(page.contains(title) && page.contains("<option value='OUTPUT' selected >"), page);
    }

    @Test
    void aFolderOfAnotherSessionIsNotShown() throws Exception {
        MonitorSession mine = MonitorSession.traced("BASIC");
        // The other session's folder path has backslashes turned into slashes so that cutting at
        // sessiontraces/ works on any OS. What is left is the path below that folder.
        String other = MonitorSession.traced("BASIC").traceFolder().getPath().replace('\\', '/');
        String path = other.substring(other.indexOf("sessiontraces/") + "sessiontraces/".length());
        // Another session's folder is answered as if it did not exist, and a made-up monitor id as
        // no session.
        String page = mine.body("/wfsessionviewer.jsp?IBIMON_sessionPath=" + path);
        assertTrue(page.contains("Session trace folder does not exist: " + path), page);
        page = mine.body("/wfsessionviewer.jsp?IBIMON_monId=0123456789ABCDEF");
        assertTrue(page.contains("No session for monitor id 0123456789ABCDEF"), page);
        // A request with no cookie still gets the performance JSON, so a new session is monitored
        // from its first request.
        HttpURLConnection none = WebappServer.open("/wfsessionviewer.jsp?IBIMON_fileId=SESPERF");
        assertTrue(WebappServer.body(none).contains("\"sessionPerf\""), "a new session is live at once");
    }
}
