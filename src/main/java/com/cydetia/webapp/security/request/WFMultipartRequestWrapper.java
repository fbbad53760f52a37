/*
 * Copies a multipart request body into a temporary file, then parses that copy with Commons
 * FileUpload and appends each form field's value to the container's own parameters, so every
 * parameter lookup on this wrapper sees the multipart fields too. Each stream opened on the file
 * is recorded in a shared list: the one the parser reads and each one getInputStream returns.
 * close() closes them all and deletes the file, so it must be called once the request is done. The
 * constructor calls it itself on failure and then rethrows.
 */
package com.cydetia.webapp.security.request;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

/**
 * A multipart request whose form fields are parameters like those of any
 * other form, so that the checks on parameters see them. The body is kept in
 * a temporary file, so the parts can still be read from the request's input
 * stream, as often as needed; {@link #close()} deletes the file.
 */
public class WFMultipartRequestWrapper extends HttpServletRequestWrapper {
    /**
     * Holds the whole request body. It is created in the constructor and deleted by close().
     */
    private final File body;
    /**
     * Insertion order keeps the container's parameter names first, then any new form field names
     * in the order the parser returns them.
     */
    private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
    /**
     * Guarded by the synchronized open() and close(), so a stream is never added while close() is
     * walking the list.
     */
    private final List<InputStream> opened = new ArrayList<InputStream>();

    public WFMultipartRequestWrapper(HttpServletRequest request) throws IOException, FileUploadException {
        super(request);
        // Created before the try, so the close() in the catch always has a file to delete.
        body = File.createTempFile("wfmultipart", ".body");
        try {
            // Consumes the container's input stream, so all later reads must go to the copy.
            // REPLACE_EXISTING is needed because createTempFile has already made the empty file;
            // without it the copy fails with FileAlreadyExistsException.
            Files.copy(request.getInputStream(), body.toPath(), StandardCopyOption.REPLACE_EXISTING);
            parameters.putAll(request.getParameterMap());
            String encoding = request.getCharacterEncoding() != null ? request.getCharacterEncoding() : StandardCharsets.UTF_8.name();
            ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
            // The overridden context makes the parser read the temporary copy instead of the
            // container stream, which is already consumed.
            List<FileItem> items = upload.parseRequest(new ServletRequestContext(request) {
                @Override
                public InputStream getInputStream() throws IOException {
                    return open();
                }
            });
            for (FileItem item : items) {
                if (item.isFormField()) {
                    // Values are appended after any existing ones. A query string a=1 plus a form
                    // field a=2 gives a = ["1", "2"].
                    String[] values = parameters.get(item.getFieldName());
                    List<String> all = new ArrayList<String>();
                    if (values != null) {
                        Collections.addAll(all, values);
                    }
                    all.add(item.getString(encoding));
                    parameters.put(item.getFieldName(), all.toArray(new String[0]));
                }
                // Frees whatever storage the item used, file parts included. Their bytes stay
                // readable through the kept body.
                item.delete();
            }
        } catch (IOException | FileUploadException | RuntimeException e) {
            // Removes the file and closes any stream the parser opened, then rethrows the same
            // exception.
            close();
            throw e;
        }
    }

    private synchronized InputStream open() throws IOException {
        InputStream in = new FileInputStream(body);
        opened.add(in);
        return in;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Each call opens a fresh stream at the start of the body. close() closes it, even if the
        // caller never does.
        final InputStream in = open();
        return new ServletInputStream() {
            private boolean finished = false;

            @Override
            public int read() throws IOException {
                int b = in.read();
                // Becomes true only once a read returns -1.
                finished = b < 0;
                return b;
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                int n = in.read(buf, off, len);
                finished = n < 0;
                return n;
            }

            @Override
            public boolean isFinished() {
                return finished;
            }

            @Override
            public boolean isReady() {
                // Reads are blocking file reads, so the stream is always reported ready.
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                throw new IllegalStateException("not asynchronous");
            }
        };
    }

    @Override
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return Collections.unmodifiableMap(parameters);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    @Override
    public String[] getParameterValues(String name) {
        String[] values = parameters.get(name);
        // Returns a copy, so callers cannot alter the stored values.
        return values == null ? null : values.clone();
    }

    /** Close the streams read from the kept body, and delete it. */
    public synchronized void close() {
        // A failed close is ignored, so the other streams and the deletion still go ahead.
        for (InputStream in : opened) {
            try {
                in.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
        opened.clear();
        // If the file cannot be deleted now, for example while a stream is still open on some
        // platforms, it is deleted when the JVM exits.
        if (!body.delete() && body.exists()) {
            body.deleteOnExit();
        }
    }
}
