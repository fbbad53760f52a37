package ibi.awt;

import com.cydetia.util.PathTraversal;
import com.cydetia.util.PathTraversalException;

import ibi.util.IBIurl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;

/**
 * Finds the resource file of a language in the webapp: {@code /<LANG>/<LANG><file>}, else the
 * English one, {@code /EN/EN<file>}.
 */
public class GetResfile {

    /**
     * @param application the webapp
     * @param language the language (2 letters)
     * @param fileName the file name after the language prefix
     * @return the strings of the file found (none if neither file exists)
     */
    public IBIResfile getResfile(ServletContext application, String language, String fileName)
            throws MalformedURLException, PathTraversalException {
        // A null language means English, and the language is upper-cased. Language fr with file
        // strings.txt gives /FR/FRstrings.txt.
        String lang = language == null ? "EN" : language.toUpperCase();
        URL url = application.getResource(PathTraversal.identifyPathTraversal('/' + lang + '/' + lang + fileName));
        try {
            // A missing or unreadable language file falls back to English. The English URL is not
            // tested here.
            if (url == null) {
                throw new IOException("no " + lang + " file");
            }
            testFile(url);
        } catch (IOException e) {
            lang = "EN";
            url = application.getResource(PathTraversal.identifyPathTraversal("/EN/EN" + fileName));
        }
        // The encoding is looked up for the language actually used, after any fallback.
        return new IBIResfile(new IBIurl(url, false, false), null, null, null, getFileEncoding(lang));
    }

    /**
     * @param language the language of a resource file
     * @return the charset of the resource files: UTF-8 for every language
     */
    public String getFileEncoding(String language) {
        return "UTF8";
    }

    /**
     * Invoked to test that a file can be read, can be overridden.
     */
    protected void testFile(URL u) throws IOException {
        // Opening and closing the stream is the whole test; an IOException means the file is
        // unreadable.
        u.openStream().close();
    }
}
