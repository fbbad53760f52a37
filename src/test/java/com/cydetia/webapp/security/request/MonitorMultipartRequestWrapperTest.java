/*
 * Builds a request by hand from a dynamic proxy and an in-memory multipart body, then checks
 * WFMultipartRequestWrapper. Text parts must become parameters after any query parameter of the
 * same name, a file part must not, and the raw body must stay readable more than once until close.
 */
package com.cydetia.webapp.security.request;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class MonitorMultipartRequestWrapperTest {

    @Test
    void theFormFieldsAreParametersAndTheBodyStaysReadableUntilClosed() throws Exception {
        // Three parts with boundary B: a text field with a non-ASCII letter to test UTF-8
        // decoding, a file part, and a second value for q.
        byte[] body = ("--B\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nh\u00e9llo\r\n"
            + "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nDATA\r\n"
            + "--B\r\nContent-Disposition: form-data; name=\"q\"\r\n\r\ntwo\r\n--B--\r\n").getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        // A minimal ServletInputStream over the byte array; isFinished turns true once every byte
        // has been read.
        ServletInputStream stream = new ServletInputStream() {
            public int read() {
                return in.read();
            }

            public boolean isFinished() {
                return in.available() == 0;
            }

            public boolean isReady() {
                return true;
            }

            public void setReadListener(ReadListener l) {
            }
        };
        // The proxy answers only the listed calls; any other method returns null.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
                switch (m.getName()) {
                    case "getInputStream": return stream;
                    case "getContentType": return "multipart/form-data; boundary=B";
                    case "getContentLength": return body.length;
                    case "getCharacterEncoding": return "UTF-8";
                    case "getMethod": return "POST";
                    // The query string already gives q=one, so the body's q=two must come after it
                    // in getParameterValues.
                    case "getParameterMap": return Collections.singletonMap("q", new String[] {"one"});
                    default: return null;
                }
            });
        WFMultipartRequestWrapper wrapper = new WFMultipartRequestWrapper(request);
        assertEquals("h\u00e9llo", wrapper.getParameter("note"));
        assertArrayEquals(new String[] {"one", "two"}, wrapper.getParameterValues("q"));
        // The file part, having a filename, is not a parameter.
        assertEquals(null, wrapper.getParameter("file"));
        // The underlying stream can be read only once, yet both reads must return every byte of
        // the body.
        assertArrayEquals(body, wrapper.getInputStream().readAllBytes());
        assertArrayEquals(body, wrapper.getInputStream().readAllBytes());
        wrapper.close();
        // After close, getInputStream must fail with IOException.
        assertThrows(IOException.class, wrapper::getInputStream);
    }
}
