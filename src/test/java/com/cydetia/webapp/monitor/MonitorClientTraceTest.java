/*
 * Tests WFClientTrace, which takes posted client traces and performance data and answers through
 * the X-IBI-WFClientTrace header. Over HTTP, a request with no session is refused and a guest
 * session's post gets PRIORSESSION with a redirect. The second test calls processRequest directly,
 * using proxy request, session and response objects that record headers, status, content type and
 * body into a map. Each direct call runs with its request bound in Spring's RequestContextHolder,
 * which unbind clears after each test, and walks the answers for a session without tracing, at
 * BASIC and at DEBUG.
 */
package com.cydetia.webapp.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydetia.monitor.WFSessionMonitor;
import com.cydetia.monitor.WFSessionTrace;
import com.cydetia.security.WFNeutralSecurityUtils;
import com.cydetia.testsupport.WebappServer;
import com.cydetia.webapp.security.util.WFManagedSecurityUtilsStrategy;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class MonitorClientTraceTest {

    @Test
    void theServletAnswersBrowsersWithoutASignedInSession() throws Exception {
        // No cookie is sent, so the server has no session for this request.
        HttpURLConnection c = WebappServer.open("/WFClientTrace?IBIMON_monId=X&IBIMON_level=ERROR");
        assertEquals(403, c.getResponseCode());
        assertEquals("NOSESSION", c.getHeaderField("X-IBI-WFClientTrace"));

        // The guest's post carries no monitor id, and the servlet answers with a redirect.
        MonitorSession guest = MonitorSession.traced("BASIC");
        c = guest.post("/WFClientTrace", "application/x-www-form-urlencoded", "IBIMON_level=ERROR&IBIMON_trace=x".getBytes());
        assertEquals(302, c.getResponseCode());
        assertEquals("PRIORSESSION", c.getHeaderField("X-IBI-WFClientTrace"));
    }

    /** The answers to a signed-in user's session, the servlet called directly. */
    @Test
    void aSignedInSessionGetsTheAnswerOfItsTraceSetting() throws Exception {
        // Sets the static security strategy for the direct calls below, since no listener runs for
        // them.
        WFNeutralSecurityUtils.setStrategy(new WFManagedSecurityUtilsStrategy());
        // nanoTime makes the session id new on every run, so no earlier trace setting applies to
        // it.
        String sessionId = "client-trace-" + System.nanoTime();
        // The encoded form of the id is what this session's IBIMON_monId parameter must carry.
        String monId = WFSessionMonitor.getEncodedSessionId(sessionId);
        WFClientTrace servlet = new WFClientTrace();

        // This new session has no trace level set, so a log trace is answered NOTTRACING.
        assertEquals("NOTTRACING", call(servlet, sessionId, "IBIMON_level", "ERROR", "IBIMON_trace", "boom").get("X-IBI-WFClientTrace"));
        // The js_perf post is also answered NOTTRACING, yet the next call shows its numbers were
        // still counted.
        assertEquals("NOTTRACING", call(servlet, sessionId, "IBIMON_area", "js_perf", "IBIMON_urlId", "URL1",
                "IBIMON_trace", "{\"fetchedReqs\":4,\"firstContentfulPaint\":250}").get("X-IBI-WFClientTrace"));
        // GETSESPERF, sent with this session's encoded id, reads back the collected performance
        // data as text/json.
        Map<String, String> perf = call(servlet, sessionId, "IBIMON_monId", monId, "IBIMON_jsTrace", "GETSESPERF");
        assertEquals("OK", perf.get("X-IBI-WFClientTrace"));
        assertEquals("200 text/json", perf.get("status") + ' ' + perf.get("type"));
        // The regex also fixes the field order: numPerfPosted, then firstContentfulPaint, then
        // fetchedReqs.
        assertTrue(perf.get("body").matches("(?s).*\"numPerfPosted\": 1,.*\"firstContentfulPaint\": 250,.*\"fetchedReqs\": 4,.*"), perf.get("body"));

        // At BASIC an INFO trace is accepted and a DEBUG trace is TOOFINE. An unknown level name
        // gives UNKNOWNLEVEL, and js_perf text that is not JSON gives BADJSON.
        setTrace(sessionId, "BASIC");
        assertEquals("OK", call(servlet, sessionId, "IBIMON_level", "INFO", "IBIMON_area", "page", "IBIMON_trace", "loaded").get("X-IBI-WFClientTrace"));
        assertEquals("TOOFINE", call(servlet, sessionId, "IBIMON_level", "DEBUG", "IBIMON_trace", "x").get("X-IBI-WFClientTrace"));
        assertEquals("UNKNOWNLEVEL", call(servlet, sessionId, "IBIMON_level", "LOUD", "IBIMON_trace", "x").get("X-IBI-WFClientTrace"));
        assertEquals("BADJSON", call(servlet, sessionId, "IBIMON_area", "js_perf", "IBIMON_trace", "{oops").get("X-IBI-WFClientTrace"));
        // Raising the session to DEBUG makes the same DEBUG trace OK.
        setTrace(sessionId, "DEBUG");
        assertEquals("OK", call(servlet, sessionId, "IBIMON_level", "DEBUG", "IBIMON_trace", "x").get("X-IBI-WFClientTrace"));
        assertEquals("JSPOPUPSET", call(servlet, sessionId, "IBIMON_jsTrace", "POPUP").get("X-IBI-WFClientTrace"));
        // A monId that does not match this session makes the servlet redirect, which the response
        // proxy records as status 302.
        Map<String, String> prior = call(servlet, sessionId, "IBIMON_monId", "0000000000000001", "IBIMON_level", "ERROR");
        assertEquals("PRIORSESSION 302", prior.get("X-IBI-WFClientTrace") + ' ' + prior.get("status"));
    }

    @AfterEach
    void unbind() {
        // Clears the request bound by bind so that no later test finds it in RequestContextHolder.
        RequestContextHolder.resetRequestAttributes();
    }

    private static void setTrace(String sessionId, String level) {
        // A request for this session is bound before the level is set, just as for the servlet
        // calls. Its parameter and answer maps stay empty.
        bind(sessionId, new HashMap<String, String>(), new HashMap<String, String>());
        new WFSessionTrace(sessionId, null, null).setTraceLevel(level, null);
    }

    /** POST the parameters as user tester of the session; answers the headers, status, type and body. */
    private static Map<String, String> call(WFClientTrace servlet, String sessionId, String... parms) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        // parms holds name, value pairs, so an odd count throws on the missing value.
        for (int i = 0; i < parms.length; i += 2) {
            params.put(parms[i], parms[i + 1]);
        }
        Map<String, String> answer = new HashMap<String, String>();
        // The proxy response records a status only on setStatus or sendRedirect, so 200 is the
        // default.
        answer.put("status", "200");
        // bind also stores the request in RequestContextHolder, so code that looks it up there
        // sees the same request that processRequest receives.
        servlet.processRequest(bind(sessionId, params, answer), response(answer));
        return answer;
    }

    private static HttpServletRequest bind(String sessionId, Map<String, String> params, Map<String, String> answer) {
        HttpSession session = (HttpSession) Proxy.newProxyInstance(MonitorClientTraceTest.class.getClassLoader(),
            new Class<?>[] {HttpSession.class}, (p, m, a) -> "getId".equals(m.getName()) ? sessionId : null);
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(MonitorClientTraceTest.class.getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
                // Only these methods answer, and anything else, such as headers or cookies,
                // returns null. getRemoteUser makes every call come from user tester.
                switch (m.getName()) {
                    case "getParameter": return params.get(a[0]);
                    case "getSession": return session;
                    case "getRemoteUser": return "tester";
                    case "getMethod": return "POST";
                    case "getContextPath": return "/ibi_apps";
                    default: return null;
                }
            });
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        return request;
    }

    private static HttpServletResponse response(Map<String, String> answer) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ServletOutputStream out = new ServletOutputStream() {
            @Override
            public void write(int b) {
                body.write(b);
                // The body entry is rebuilt from all bytes after each byte, so it always holds the
                // full text written so far, decoded as UTF-8.
                answer.put("body", new String(body.toByteArray(), StandardCharsets.UTF_8));
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(MonitorClientTraceTest.class.getClassLoader(),
            new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
                switch (m.getName()) {
                    // Headers are stored by name, so a later header with the same name replaces
                    // the earlier one in the map.
                    case "addHeader": answer.put((String) a[0], (String) a[1]); return null;
                    case "setStatus": answer.put("status", String.valueOf(a[0])); return null;
                    // Only the 302 is kept; the redirect target is dropped.
                    case "sendRedirect": answer.put("status", "302"); return null;
                    case "setContentType": answer.put("type", (String) a[0]); return null;
                    // getWriter falls to the default and returns null, so this response only
                    // serves code that writes through the output stream.
                    case "getOutputStream": return out;
                    default: return null;
                }
            });
    }
}
