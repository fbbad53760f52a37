package ibi.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

/**
 * A URL read line by line (resource files of the web application).
 */
public class IBIurl implements Serializable {

    private static final long serialVersionUID = 1L;

    /** scheme "://" at the start: an absolute URL */
    private static final Pattern PROTOCOL = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*://.*", Pattern.DOTALL);

    private final URL url;
    private final boolean useCaches;
    private final boolean allowUserInteraction;
    /**
     * Not serialized: a deserialized instance starts closed and must be opened again.
     */
    private transient BufferedReader reader;

    /**
     * @param url the URL to read
     * @param useCaches whether the connection may use caches
     * @param allowUserInteraction whether the connection may ask the user
     */
    public IBIurl(URL url, boolean useCaches, boolean allowUserInteraction) {
        this.url = url;
        this.useCaches = useCaches;
        this.allowUserInteraction = allowUserInteraction;
    }

    /**
     * @param path a path or URL
     * @return true when it starts with a protocol ("http://", "https://", ...), i.e. is absolute
     */
    public static boolean startsWithProtocol(String path) {
        return path != null && PROTOCOL.matcher(path).matches();
    }

    public URL get_url() {
        return url;
    }

    /**
     * Opens the URL for reading in the platform's encoding.
     * @throws IOException if it cannot be opened
     */
    public void open() throws IOException {
        open(null);
    }

    /**
     * Opens the URL for reading.
     * @param encoding charset name (Java names like "UTF8", "Cp1047" too), null for the platform's
     * @throws IOException if it cannot be opened
     */
    public void open(String encoding) throws IOException {
        // Any earlier reader is closed first, so opening again restarts at the first line.
        close();
        if (url == null) {
            throw new IOException("no URL");
        }
        URLConnection connection = url.openConnection();
        connection.setUseCaches(useCaches);
        connection.setAllowUserInteraction(allowUserInteraction);
        // Java aliases such as "UTF8" are accepted; an unknown name throws an unchecked charset
        // exception rather than an IOException.
        Charset charset = encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
        reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
    }

    /**
     * @return the next line, null at the end
     * @throws IOException if not open or on a read error
     */
    public String readLine() throws IOException {
        if (reader == null) {
            throw new IOException("not open: " + url);
        }
        // Stays open after the end; only close releases the stream.
        return reader.readLine();
    }

    /**
     * Closes the URL if it is open.
     * @throws IOException on a close error
     */
    public void close() throws IOException {
        if (reader != null) {
            // Cleared before closing, so the object counts as closed even if close throws.
            BufferedReader r = reader;
            reader = null;
            r.close();
        }
    }
}
