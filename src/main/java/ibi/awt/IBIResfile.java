package ibi.awt;

import ibi.util.IBIurl;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The strings of a resource file: lines {@code key=value} ({@code #} starts a comment), read
 * when the object is made. Subclasses read other formats by overriding {@link #do_file}.
 */
public class IBIResfile implements Serializable {
    private static final long serialVersionUID = 1L;

    /** key to string */
    protected Map<String, String> string_table = new HashMap<String, String>();

    /**
     * Reads the file.
     *
     * @param getter the file
     * @param applet not used by the web tier
     * @param codebase not used by the web tier
     * @param defaults not used by the web tier
     * @param encoding the charset of the file, or null for the default
     */
    public IBIResfile(IBIurl getter, Object applet, Object codebase, Object defaults, String encoding) {
        // Without a URL nothing is read, so the table stays empty and getString returns null for
        // every key.
        if (getter != null && getter.get_url() != null) {
            do_file(getter, encoding);
        }
    }

    /**
     * @return the string of the key, or null
     */
    public String getString(String key) {
        return string_table.get(key);
    }

    /**
     * Reads the {@code key=value} lines of the file into the string table.
     */
    protected void do_file(IBIurl getter, String encoding) {
        try {
            if (encoding == null) {
                getter.open();
            } else {
                getter.open(encoding);
            }
            String line;
            while ((line = getter.readLine()) != null) {
                int eq = line.indexOf('=');
                // Comment lines and lines without '=' are skipped. The key is the text before the
                // first '=' and the value is the rest, both trimmed, so "a = b=c" gives key a and
                // value "b=c".
                if (line.trim().startsWith("#") || eq < 0) {
                    continue;
                }
                // A repeated key keeps the last value in the file.
                string_table.put(line.substring(0, eq).trim(), unescape(line.substring(eq + 1).trim(), encoding));
            }
        } catch (IOException e) {
            // a file that cannot be read gives no strings
        } finally {
            try {
                getter.close();
            } catch (IOException e) {
                // closing
            }
        }
    }

    /**
     * Replaces the escapes {@code \\uXXXX}, {@code \\n}, {@code \\t} and {@code \\\\} of a line.
     *
     * @param line the line
     * @param encoding the charset the line was read in (the escapes are the same in all)
     * @return the line unescaped
     */
    public String unescape(String line, String encoding) {
        // A line without a backslash is returned as it is.
        if (line == null || line.indexOf('\\') < 0) {
            return line;
        }
        StringBuilder sb = new StringBuilder(line.length());
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // A lone backslash at the end of the line is kept.
            if (c != '\\' || i + 1 == line.length()) {
                sb.append(c);
                continue;
            }
            char n = line.charAt(++i);
            if (n == 'u' && i + 4 < line.length()) {
                try {
                    sb.append((char) Integer.parseInt(line.substring(i + 1, i + 5), 16));
                    i += 4;
                } catch (NumberFormatException e) {
                    sb.append('\\').append(n);
                }
            } else if (n == 'n') {
                sb.append('\n');
            } else if (n == 't') {
                sb.append('\t');
            } else {
                // Any other escaped character is kept without its backslash, so \\ gives one
                // backslash and \= gives '='.
                sb.append(n);
            }
        }
        return sb.toString();
    }
}
