package com.cydetia.filters;

import com.cydetia.testsupport.WebappServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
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
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        bytes = in == null ? new byte[0] : in.readAllBytes();
    }

    /**
     * @param path the path after the context path
     * @param headers request header names and values, in pairs
     */
    static FiltersHttp get(String path, String... headers) throws IOException {
        HttpURLConnection c = WebappServer.open(path);
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        return new FiltersHttp(c);
    }

    /** adds a servlet to the running webapp, behind the filters */
    static void serve(String path, HttpServlet servlet) {
        WebappServer.start().getServletHandler().addServletWithMapping(new ServletHolder(servlet), path);
    }

    String header(String name) {
        List<String> values = headers.get(name);
        return values == null ? null : values.get(0);
    }

    String body() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    String gunzip() throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
