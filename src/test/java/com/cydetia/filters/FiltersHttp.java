package com.cydetia.filters;

import com.cydetia.testsupport.WebappServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Requests to the running webapp for the filters' tests, and servlets the tests add to it behind the filters.
 */
final class FiltersHttp {

    final int status;
    final Map<String, List<String>> headers;
    final byte[] bytes;

    private FiltersHttp(HttpURLConnection c) throws IOException {
        status = c.getResponseCode();
        headers = c.getHeaderFields();
        // HttpURLConnection throws from getInputStream on an error status, so error answers are
        // read from the error stream. That stream may be null when there is no body, which gives
        // an empty array.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        bytes = in == null ? new byte[0] : in.readAllBytes();
    }

    /**
     * @param path the path after the context path
     * @param headers request header names and values, in pairs
     */
    static FiltersHttp get(String path, String... headers) throws IOException {
        HttpURLConnection c = WebappServer.open(path);
        // The headers come in name-value pairs. An odd count throws on the missing value.
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        return new FiltersHttp(c);
    }

    /** the raw answer, head and body, to a GET of the path sent with the Host header given */
    static String getAtHost(String path, String host) throws IOException {
        // A raw socket is used so the Host header can hold any name, which HttpURLConnection does
        // not allow by default. "Connection: close" lets readAllBytes end when the server closes
        // the connection.
        URL url = new URL(WebappServer.url(path));
        try (Socket s = new Socket(url.getHost(), url.getPort())) {
            s.getOutputStream().write(("GET " + url.getFile() + " HTTP/1.1\r\nHost: " + host
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * a stand-in of the interface for a filter called directly: each method named in the pairs answers the value
     * beside it (a function is called with the arguments), the others null
     */
    @SuppressWarnings("unchecked")
    static <T> T stub(Class<T> type, Object... answers) {
        Map<Object, Object> map = new HashMap<>();
        for (int i = 0; i < answers.length; i += 2) {
            map.put(answers[i], answers[i + 1]);
        }
        // Methods are matched by name only, so all overloads share one answer. A method left out
        // answers null, which throws if its return type is primitive.
        return type.cast(Proxy.newProxyInstance(FiltersHttp.class.getClassLoader(), new Class<?>[] {type},
                (proxy, m, args) -> map.get(m.getName()) instanceof Function
                        ? ((Function<Object[], Object>) map.get(m.getName())).apply(args) : map.get(m.getName())));
    }

    /** adds a servlet to the running webapp, behind the filters */
    static void serve(String path, HttpServlet servlet) {
        // A servlet added this way sits behind the webapp's filters like any mapped in web.xml.
        WebappServer.start().getServletHandler().addServletWithMapping(new ServletHolder(servlet), path);
    }

    String header(String name) {
        List<String> values = headers.get(name);
        // Only the first value of a repeated header is returned, and null when the header is
        // absent.
        return values == null ? null : values.get(0);
    }

    String body() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * This throws when the body is not gzip data.
     */
    String gunzip() throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
