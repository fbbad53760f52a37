/*
 * Sends requests through the webapp's filter chain over HTTP with the FiltersHttp helper, then
 * checks what each request-side filter did to the status, headers and body. The servlets
 * registered once in servlets() give the filters something to wrap: one reports what it sees of
 * the request, one throws, one writes an Excel-typed table and one stores a forced failure in the
 * session. Several tests carry a session cookie from one response into the next request, so the
 * order of calls within a test matters.
 */
package com.cydetia.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.valuevalidation.objects.ForceFail;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The filters that act on the request: echo, value validation, reverse proxy, cookies, logon challenge pages,
 * EXL2K responses, through the running webapp with its web.xml settings.
 */
class FiltersRequestTest {

    /**
     * Registers the test servlets once before any test runs, and the tests below depend on these
     * paths being served.
     */
    @BeforeAll
    static void servlets() {
        FiltersHttp.serve("/filterstest/request", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                // With a set parameter, the servlet sends a WFSession cookie of that value lasting
                // one hour, which lets the cookie test see what the filter does to outgoing
                // cookies.
                if (req.getParameter("set") != null) {
                    Cookie cookie = new Cookie("WFSession", req.getParameter("set"));
                    cookie.setMaxAge(3600);
                    res.addCookie(cookie);
                }
                // Writes context path, URI, URL, parameter names, cookies and query string,
                // separated by bars. Tests split on the bar to pick out one field, e.g. field 2 is
                // the URL.
                StringBuilder sb = new StringBuilder();
                sb.append(req.getContextPath()).append('|').append(req.getRequestURI()).append('|').append(req.getRequestURL());
                sb.append('|').append(Collections.list(req.getParameterNames())).append('|');
                // getCookies returns null when the request carries no cookies, so the loop runs
                // over an empty array in that case.
                for (Cookie c : req.getCookies() == null ? new Cookie[0] : req.getCookies()) {
                    sb.append(c.getName()).append('=').append(c.getValue()).append(';');
                }
                sb.append('|').append(req.getQueryString());
                res.setContentType("text/plain");
                res.getWriter().write(sb.toString());
            }
        });
        FiltersHttp.serve("/filterstest/fail", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) {
                // Throws on every call, so the logging test can watch an exception leave the
                // servlet.
                throw new IllegalStateException("broken");
            }
        });
        FiltersHttp.serve("/filterstest/exl2k", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                // The Excel content type and a one-cell HTML table give the EXL2K test a body for
                // the filter to name and, for Internet Explorer, to wrap.
                res.setContentType("application/vnd.ms-excel");
                res.getWriter().write("<html><body><table><tr><td>1</td></tr></table></body></html>");
            }
        });
        FiltersHttp.serve("/filterstest/forcefail", new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) {
                // Stores a ForceFail naming parameter b under the session attribute name, so later
                // requests in this session are reported as failing on b.
                req.getSession().setAttribute("com_cydetia_valuevalidation_objects_ForceFail", new ForceFail("b"));
            }
        });
    }

    @Test
    void echoWritesThePathEscaped() throws Exception {
        // The echo filter answers by itself, writing the path after the context as plain text and
        // dropping the query string.
        FiltersHttp r = FiltersHttp.get("/echo/a/b?c=d");
        assertEquals(200, r.status);
        assertTrue(r.header("Content-Type").startsWith("text/plain"));
        assertEquals("/echo/a/b", r.body());
        // getAtHost sends the given Host header and returns the raw response text, so endsWith
        // checks the body after the blank line. A host name that contains the context name must
        // not change the path that is written.
        assertTrue(FiltersHttp.getAtHost("/echo/a/b", "ibi_apps.test").endsWith("\r\n/echo/a/b"));
        // at the root context, too, only the path is written
        StringWriter out = new StringWriter();
        // Calls the filter directly with stubs for an empty context path. The chain passed is
        // null, which the test relies on the filter never using.
        new EchoFilter().doFilter(FiltersHttp.stub(HttpServletRequest.class, "getContextPath", "", "getRequestURI", "/echo/a",
                "getRequestURL", new StringBuffer("http://localhost:8080/echo/a")),
                FiltersHttp.stub(HttpServletResponse.class, "getWriter", new PrintWriter(out)), null);
        assertEquals("/echo/a", out.toString());
    }

    @Test
    void valuesAreValidatedInEachMode() throws IOException {
        // The value of a decodes to a script tag and fails validation, while b is plain and
        // passes.
        String bad = "/filterstest/request?a=%3Cscript%3Ealert(1)%3C/script%3E&b=ok";
        // With no IBIVAL_returnmode, the request still reaches the servlet and returns 200. The
        // failure shows only in the X-IBI-ValidationFailure-Name-0 header.
        FiltersHttp log = FiltersHttp.get(bad);
        assertEquals(200, log.status);
        assertEquals("a", log.header("X-IBI-ValidationFailure-Name-0"));
        // ENFORCE and TERMINATE both reject the request with 400.
        assertEquals(400, FiltersHttp.get(bad + "&IBIVAL_returnmode=ENFORCE").status);
        assertEquals(400, FiltersHttp.get(bad + "&IBIVAL_returnmode=TERMINATE").status);

        // XMLENFORCE answers with an XHTML document that lists each failed variable with its
        // message and title, and adds a header with passed set to false. JSONENFORCE gives the
        // same content as one JSON object.
        FiltersHttp xml = FiltersHttp.get(bad + "&IBIVAL_returnmode=XMLENFORCE");
        assertTrue(xml.header("Content-Type").startsWith("application/xhtml+xml"));
        assertTrue(xml.body().contains("<Status passed='false' />"), xml.body());
        assertTrue(xml.body().contains("<Variable  name='a' text='The value of parameter a is not valid.' "
                + "title='Invalid value for a sent to /filterstest/request' />"), xml.body());
        assertEquals("false", xml.header("X-IBI-ValidationFailure-passed"));

        FiltersHttp json = FiltersHttp.get(bad + "&IBIVAL_returnmode=JSONENFORCE");
        assertEquals("{\"jsontype\":\"Prevalidate\",\"passed\":\"false\",\"failedVariables\":[{\"name\":\"a\","
                + "\"text\":\"The value of parameter a is not valid.\",\"title\":\"Invalid value for a sent to "
                + "/filterstest/request\"}]}", json.body());

        // XMLTEST and JSONTEST answer with the check result, here passed true, rather than the
        // servlet's output.
        assertTrue(FiltersHttp.get("/filterstest/request?b=ok&IBIVAL_returnmode=XMLTEST").body()
                .contains("<Status passed='true' />"));
        assertTrue(FiltersHttp.get("/filterstest/request?b=ok&IBIVAL_returnmode=JSONTEST").body()
                .contains("\"passed\":\"true\""));
        // the designer's parameters follow the rules of DesignerParms, with their own messages
        assertEquals("{\"jsontype\":\"Prevalidate\",\"passed\":\"false\",\"failedVariables\":[{\"name\":\"is508\","
                + "\"text\":\"The value of is508 must be true or false.\",\"title\":\"Invalid value for is508 sent to "
                + "/designer\"},{\"name\":\"tool\",\"text\":\"The value of tool is not one of the designer's tools.\","
                + "\"title\":\"Invalid value for tool sent to /designer\"}]}",
                FiltersHttp.get("/designer?is508=maybe&tool=chart&tool=nothing&type=fex&IBIVAL_returnmode=JSONTEST").body());
        // the checks run once for a request, not again on its forward (/TED forwards to the editor page)
        assertEquals(List.of("a"), FiltersHttp.get("/TED?a=%3Cscript%3E").headers.get("X-IBI-ValidationFailure-Name-0"));
        // a test mode is only taken from the url; a valid request passes on
        assertTrue(FiltersHttp.get("/filterstest/request?b=ok&IBIVAL_returnmode=JSONENFORCE").body()
                .startsWith("/ibi_apps|"));
        // a value the session's forced failures name fails, though valid
        String session = FiltersHttp.get("/filterstest/forcefail").header("Set-Cookie").split(";")[0];
        // The session cookie from the forcefail request carries the ForceFail, so b=ok is reported
        // as failing.
        assertEquals("b", FiltersHttp.get("/filterstest/request?b=ok", "Cookie", session).header("X-IBI-ValidationFailure-Name-0"));
    }

    @Test
    void aProxiedRequestSeesTheProxysContext() throws IOException {
        // A WF_proxyUrl header makes the servlet see /portal/wf as its context, both in the URI
        // and in the URL. The URL's host stays the test server's.
        FiltersHttp r = FiltersHttp.get("/filterstest/request?x=1", "WF_proxyUrl", "/portal/wf");
        String url = r.body().split("\\|")[2];
        assertTrue(r.body().startsWith("/portal/wf|/portal/wf/filterstest/request|"), r.body());
        assertTrue(url.startsWith("http://127.0.0.1:") && url.endsWith("/portal/wf/filterstest/request"), url);
        // Sent as a parameter, the proxy URL works the same way and is hidden from
        // getParameterNames, as is old_proxyURL, which leaves only [x].
        FiltersHttp p = FiltersHttp.get("/filterstest/request?WF_proxyUrl=/p&x=1&old_proxyURL=z");
        assertTrue(p.body().startsWith("/p|/p/filterstest/request|") && p.body().contains("|[x]|"), p.body());
        // the query string keeps the values encoded
        FiltersHttp q = FiltersHttp.get("/filterstest/request?WF_proxyUrl=/p&q=a%26b%3Dc+d%25");
        // The expected query has WF_proxyUrl removed and ends with &, one after each kept pair.
        assertTrue(q.body().endsWith("|q=a%26b%3Dc+d%25&"), q.body());
    }

    @Test
    void namedCookiesAreKeptInTheSession() throws IOException {
        // The servlet's WFSession cookie passes through the filter, which sends the browser a
        // dummy value and keeps the real one in the session.
        FiltersHttp set = FiltersHttp.get("/filterstest/request?set=secret");
        List<String> cookies = set.headers.get("Set-Cookie");
        // The other Set-Cookie header is taken as the session cookie, and only its name=value part
        // before the first semicolon is sent back.
        String session = cookies.stream().filter(c -> !c.startsWith("WFSession")).findFirst().get().split(";")[0];
        // the browser gets the dummy value, the session keeps the real one
        assertTrue(cookies.stream().anyMatch(c -> c.startsWith("WFSession=dummy")), cookies.toString());
        // A forged WFSession sent by the browser is replaced by the session's value, and unrelated
        // cookies pass unchanged.
        FiltersHttp next = FiltersHttp.get("/filterstest/request", "Cookie", session + "; WFSession=forged; other=1");
        assertTrue(next.body().contains("WFSession=secret;"), next.body());
        assertTrue(next.body().contains("other=1;"), next.body());
        assertFalse(next.body().contains("forged"), next.body());
    }

    @Test
    void logonChallengePagesFollowTheTestCounter() throws IOException {
        String loggedOn = "You are signed in.";
        String logon = "Please sign in.";
        // testlogon=true gives the logged-on page and a new counter of 10 to 19 requests
        assertTrue(FiltersHttp.get("/x/loggedOn.elc?testlogon=true").body().contains(loggedOn));
        assertTrue(FiltersHttp.get("/x/logon.elc").body().contains(logon));
        int passed = 0;
        // Counts the 404 answers for another .elc page until the filter starts answering with the
        // sign-in page. The count must fall within the 10 to 19 range that testlogon=true set.
        while (FiltersHttp.get("/x/other.elc").status == 404) {
            passed++;
        }
        assertTrue(passed >= 10 && passed <= 19, "passed " + passed);
        // Once the counter has run out, both other pages and loggedOn.elc give the sign-in page
        // until testlogon=true is sent again.
        assertTrue(FiltersHttp.get("/x/other.elc").body().contains(logon));
        assertTrue(FiltersHttp.get("/x/loggedOn.elc").body().contains(logon));
        FiltersHttp page = FiltersHttp.get("/x/loggedOn.elc?testlogon=true");
        assertTrue(page.body().contains(loggedOn));
        assertTrue(page.header("Content-Type").startsWith("text/html"));
    }

    @Test
    void excelResponsesGetAnAttachmentNameAndTheEnvelopeForIE() throws IOException {
        // A Trident user agent marks Internet Explorer, which gets the table wrapped in a MIME
        // worksheet envelope that ends with a boundary line. The attachment name is wf followed by
        // digits and .xls.
        FiltersHttp ie = FiltersHttp.get("/filterstest/exl2k", "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Trident/7.0; rv:11.0) like Gecko");
        assertTrue(ie.header("Content-Disposition").matches("attachment;filename=\"wf\\d+\\.xls\""));
        assertTrue(ie.body().startsWith("MIME-Version: 1.0\nX-Document-Type: Worksheet\n"), ie.body());
        assertTrue(ie.body().contains("\n\n<html>") && ie.body().endsWith("\n--====Boundary====--"), ie.body());
        // Other browsers get the body unchanged but still get an attachment header, while a
        // response not typed as Excel gets none.
        FiltersHttp chrome = FiltersHttp.get("/filterstest/exl2k", "User-Agent", "Mozilla/5.0 Chrome/120.0");
        assertTrue(chrome.body().startsWith("<html>"), chrome.body());
        assertTrue(chrome.header("Content-Disposition").startsWith("attachment;"));
        assertNull(FiltersHttp.get("/echo/x").header("Content-Disposition"));
    }

    @Test
    void aFailureDownTheProxyFilterIsLogged() throws IOException {
        List<String> errors = new ArrayList<>();
        // Collects the message of each logged throwable at ERROR level or more severe.
        AbstractAppender appender = new AbstractAppender("errors", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent e) {
                if (e.getLevel().isMoreSpecificThan(Level.ERROR) && e.getThrown() != null) {
                    errors.add(e.getThrown().getMessage());
                }
            }
        };
        appender.start();
        // The appender is attached to the IBIFilterBase logger, so it catches what that filter
        // logs when the servlet throws.
        Logger logger = (Logger) LogManager.getLogger("com.cydetia.web.servlet.IBIFilterBase");
        logger.addAppender(appender);
        try {
            // The servlet's exception becomes a 500. The appender is removed in finally so it
            // never outlives this test.
            assertEquals(500, FiltersHttp.get("/filterstest/fail").status);
        } finally {
            logger.removeAppender(appender);
        }
        assertTrue(errors.contains("broken"), errors.toString());
    }
}
