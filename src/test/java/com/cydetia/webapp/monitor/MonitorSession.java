package com.cydetia.webapp.monitor;

import com.cydetia.testsupport.WebappServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A browser session on the test webapp: it keeps the session cookie that the
 * session viewer's first page sets.
 */
final class MonitorSession {
    /**
     * Null until traced sets it; until then get sends no cookie.
     */
    private String cookie;

    /** Open a session (the viewer page makes it) and set its trace level. */
    static MonitorSession traced(String level) throws IOException {
        MonitorSession s = new MonitorSession();
        HttpURLConnection c = s.get("/wfsessionviewer.jsp?IBIMON_setTrace=" + level);
        String setCookie = c.getHeaderField("Set-Cookie");
        // Only name=value is kept, so the value can be sent back as a Cookie header.
        s.cookie = setCookie.substring(0, setCookie.indexOf(';'));
        // Reading the body completes the request before the session is used.
        WebappServer.body(c);
        return s;
    }

    HttpURLConnection get(String path) throws IOException {
        HttpURLConnection c = WebappServer.open(path);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        return c;
    }

    HttpURLConnection post(String path, String contentType, byte[] body) throws IOException {
        // get only opens the connection and adds the cookie; the method has to be set before the
        // output stream connects, or HttpURLConnection throws ProtocolException.
        HttpURLConnection c = get(path);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        return c;
    }

    String body(String path) throws IOException {
        return WebappServer.body(get(path));
    }

    /** @return the session's trace folder, as the viewer's title names it */
    File traceFolder() throws IOException {
        // The first token of the viewer's title is the folder name under target/sessiontraces.
        Matcher m = Pattern.compile("<title>(\\S+) ").matcher(body("/wfsessionviewer.jsp"));
        if (!m.find()) {
            throw new IllegalStateException("the session has no trace folder");
        }
        return new File("target/sessiontraces", m.group(1));
    }
}
