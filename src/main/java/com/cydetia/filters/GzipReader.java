package com.cydetia.filters;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.common.ApplicationValues;
import com.cydetia.util.StringEscapeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet Filter that delivers pre-gzipped versions of requested resources.
 * <P>
 * For a requested file whose suffix is configured with a mimetype, this filter looks for a gzipped variant of that
 * file and delivers it with gzip content encoding. The variants checked are:
 * <UL>
 * <LI>"_closure.gz" appended to javascript files</LI>
 * <LI>"_expanded.gz" appended to resource bundle xml files, when inlined resource bundles are enabled</LI>
 * <LI>".gz" appended to the file name</LI>
 * </UL>
 * Requests with parameters, requests matching an excluded prefix and "anywhere files" are passed on unchanged.
 */
public class GzipReader implements Filter {
    // ==============================================================
    // MEMBERS
    //
    protected final transient Log logger = LogFactory.getLog(GzipReader.class);
    
    /**
     * Keys are file suffixes including the dot, such as ".js", mapped to the content type to send.
     * Only init parameters whose names start with '.' are added.
     */
    private final HashMap<String, String> mimetable = new HashMap<String, String>();

    /**
     * @see Filter#destroy()
     */
    @Override
    public void destroy() {
    }

    /**
     * The filter configuration object we are associated with. If this value is null, this filter instance is not
     * currently configured.
     */
    FilterConfig filterConfig = null;
    
    /** Default Constructor. */
    public GzipReader() {
        //  Do Nothing
    }
    
    /**
     * Maps the fully qualified urls of the "anywhere files", configured via the ListOfAnywhereFiles init parameter in
     * the web.xml, to their file names (the part after the last '/'). Requests whose file name matches one of these
     * are passed on unchanged, and requests ending with such a file name are forwarded to the fully qualified url.
     */
    private final Map<String, String> tableOfAnywhereFiles = new HashMap<String, String>();
    private final List<String> tableOfExcludes = new ArrayList<String>();
    /**
     * Holds bare file names, without directories, taken from ibx_resource_bundles.txt.
     */
    Set<String> ibxResourceBundlesSet = new TreeSet<>();
    /**
     * When true, _init has been skipped, all tables are empty, and the missing-mimetype error is
     * not logged.
     */
    private boolean development = false;
    
     /**
     * Called by the web container to indicate to a filter that it is being
     * placed into service.  The servlet container calls the init
     * method exactly once after instantiating the filter. The init
     * method must complete successfully before the filter is asked to do any
     * filtering work.
     * @param filterConfig <code>FilterConfig</code> in use an extension of the GzipFilter
     */
    @Override
    public void init(final FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
        if (logger.isTraceEnabled()) {
            logger.trace("GzipReader::init: enter");
        }
        // Ugly JUNITS workaround
        // We can't get to the web.xml applied settings to this filter from the
        // junits, so look
        // at a system property that's been artificially set up only in our junit
        // test suites
        // to bypass init
        if ("false".equalsIgnoreCase(System.getProperty("JUNIT_CONFIG_NAME", "false"))) {
            _init();
        }
        else{
        	development = true;
        }
    }
    
    private void _init() {
        // Initialize the hashtable of allowable mimetypes.
        final Enumeration<String> parameters = filterConfig.getInitParameterNames();
    	while (parameters.hasMoreElements()) {
            final String filetype = parameters.nextElement();
            String mimetype = filterConfig.getInitParameter(filetype);
            // We should never expect a mimetype on this line, but let's make sure, just the same
            if (mimetype != null) {
                // The value later becomes the Content-Type header, so control characters are
                // turned into spaces.
                mimetype = mimetype.replaceAll("[\n\r\t\f]", " ");
            }
        	// Other parameters, such as ListOfAnywhereFiles, are read separately below and never
        	// enter the mimetable.
        	if (filetype.charAt(0) == '.') {
                mimetable.put(filetype, mimetype);
                if (logger.isInfoEnabled()) {
                    logger.info("GzipReader::init: adding mimetable entry from web.xml - filetype: " + filetype
                            + ", mimetype: " + mimetype);
                }
        	}
        }
        
        // Initialize the hashtable of mappings of "AnyWhere files" in order to support forwarding: each fully
        // qualified uri is mapped to its file name
        final String listOfAnywhereFiles = filterConfig.getInitParameter("ListOfAnywhereFiles");
        if (listOfAnywhereFiles != null) {
            // For example, "/a/b/c.js, /x/d.js" gives "/a/b/c.js" -> "c.js" and "/x/d.js" ->
            // "d.js". Items without a '/' are skipped. Two URIs sharing a file name are both kept
            // because the full URI is the key.
            for (String uri : listOfAnywhereFiles.split(",")) {
                uri = uri.trim();
                if (uri.length() != 0) {
                    final int index = uri.lastIndexOf('/');
                    if (index >= 0) {
                        tableOfAnywhereFiles.put(uri, uri.substring(index + 1));
                        if (logger.isInfoEnabled()) {
                            logger.info("GzipReader::init: adding tableOfAnywhereFiles entry from web.xml - uri: "
                                    + uri + ", substring : " + uri.substring(index + 1));
                        }
                    }
                }
            }
        }
        
        // Initialize the hashtable of exclude prefixes.
        final String listOfExcludePrefixs = filterConfig.getInitParameter("ListOfExcludePrefixs");
        if (listOfExcludePrefixs != null) {
            // Blank items between commas are skipped. Prefixes are later compared against the path
            // after the context path.
            for (String uri : listOfExcludePrefixs.split(",")) {
                uri = uri.trim();
                if (uri.length() != 0) {
                    tableOfExcludes.add(uri);
                    if (logger.isInfoEnabled()) {
                        logger.info("GzipReader::init: adding ListOfExcludePrefixs from web.xml - uri: " + uri);
                    }
                }
            }
        }
        
        // If this file is absent the set stays empty, and only names containing "_bundle.xml"
        // count as bundles.
        final InputStream ibxResourceBundlesStream = this.filterConfig.getServletContext().getResourceAsStream(
                "/ibxtools/ibx_resource_bundles.txt");
        if (ibxResourceBundlesStream != null) {
            // Initialize the set of resource bundle files
            try {
                final List<String> ibxResourceBundles = IOUtils.readLines(ibxResourceBundlesStream,
                        StandardCharsets.UTF_8);
                if (ibxResourceBundles != null) {
                    if (logger.isInfoEnabled()) {
                        final String commaSeparated = String.join(",", ibxResourceBundles);        
                        logger.info("GzipReader::init: ibx_resource_bundles.txt:  " + commaSeparated);
                    }
                    for (String bundlename : ibxResourceBundles) {
                        // Keeps only the last path element, so "a/b/x_res.xml" is stored as
                        // "x_res.xml".
                        final Path path = Paths.get(bundlename).getFileName();
                        if (path != null) {
                            String shortenedName = path.toString();
                            shortenedName = shortenedName.intern();
                            ibxResourceBundlesSet.add(shortenedName);
                        }
                    }
                } else {
                    if (logger.isInfoEnabled()) {
                        logger.info("GzipReader::init: ibxResourceBundles is null for file: "
                                + "/ibxtools/ibx_resource_bundles.txt");
                    }
                }
            }
            catch(final UncheckedIOException e) {
                if (logger.isInfoEnabled()) {
                    logger.info("GzipReader::init: Problem reading ibxtools/ibx_resource_bundles.txt file", e);
                }
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace("GzipReader::init: exit");
        }
    }
    
    /**
     * The <code>doFilter</code> method of the Filter is called by the container
     * each time a request/response pair is passed through the chain due to a
     * client request for a resource at the end of the chain. The FilterChain
     * passed in to this method allows the Filter to pass on the request and
     * response to the next entity in the chain. Processing for this method
     * follows:
     * <ul>
     * <li>Extract the file name following the servlet context path</li>
     * <li>Pass on requests with parameters, excluded prefixes or anywhere file names</li>
     * <li>Make sure the file suffix exists in the mimetable</li>
     * <li>Look up the gzipped variant of the requested resource</li>
     * <li>Set the ETag, content encoding and content type, or answer 304 if unchanged</li>
     * <li>Lastly, copy the gzip contents to the response</li>
     * </ul>
     * @param req filter request
     * @param res filter response
     * @param chain the chain of filters from the servlet container
     * @exception IOException  Thrown during reading and writing the response or servlet
     * @exception ServletException exception thrown during filter operations
     */
    @Override
    public void doFilter(final ServletRequest req, final ServletResponse res, final FilterChain chain)
            throws IOException, ServletException {
        long startMilli = 0;
        if (logger.isTraceEnabled()) { // Adding a possible expensive operation
            logger.trace("GzipReader::doFilter: enter");
            startMilli = System.currentTimeMillis();
        }
        final HttpServletRequest request = (HttpServletRequest) req;
        final HttpServletResponse response = (HttpServletResponse) res;
        
        // Let's identify this request file so that we can check for exclude type parameters and files. In order to be
        // extra careful, we want to find the RequestURI (no scheme or host), after stripping off any ContextPath.
        final String contextPath = request.getContextPath();
        final String requestURI = request.getRequestURI(); // Starts with a '/'
        // If the context path is not found, the whole URI is used as the file name.
        final int beginningOfPath = requestURI.indexOf(contextPath);
        final String filename = beginningOfPath > -1 ? requestURI.substring(beginningOfPath + contextPath.length())
                : requestURI;
        
        // Requests that carry parameters, match an excluded prefix or name an anywhere file are not gzipped by this
        // filter but passed on unchanged.
        String exclude = null;
        // Any '?' or '&' in the name sends the request on unchanged.
        if (filename.indexOf('?') >= 0) {
            exclude = "parms?";
        } else if (filename.indexOf('&') >= 0) {
            exclude = "parms&";
        } else {
            // The loop does not stop at the first match. The last matching prefix becomes the
            // logged reason, but the outcome is the same.
            for (final String excludePrefix : tableOfExcludes) {
                if (filename.startsWith(excludePrefix)) {
                    exclude = "Prefix:" + excludePrefix;
                }
            }
        }
        if (exclude == null) {
            final int lastSlash = filename.lastIndexOf('/');
            // If there's no last slash, then the entire filename will be matched; that's not uncommon
            final String justFileAndExt = lastSlash < 0 ? filename : filename.substring(lastSlash + 1);
            // A request whose last path element equals an anywhere file name is passed on,
            // whatever directory it names.
            if (tableOfAnywhereFiles.containsValue(justFileAndExt)) {
                exclude = "AnyWhereFile:" + justFileAndExt;
            }
        }
        if (exclude != null) {
            chain.doFilter(req, res);
            if (logger.isTraceEnabled()) {
                logger.trace("GzipReader::doFilter: excluded. Millis:" + (System.currentTimeMillis() - startMilli)
                        + ", reason:" + exclude);
            }
            return;
        }
        
        final int period = filename.lastIndexOf('.');
        // "/js/app.min.js" gives ".js". A name with no dot gives "", which never matches, because
        // every key starts with '.'. The last dot in the whole path is used, so "/v1.2/file" gives
        // ".2/file".
        final String suffix = period >= 0 ? filename.substring(period) : "";
        // Look in our mimetable to see if the requested resource has a configured mimetype
        if (logger.isTraceEnabled()) {
            logger.trace("GzipReader doFilter filename: " + filename );
        }
        if (mimetable.containsKey(suffix)) {
            // Now we are trying to determine the gzipped filename that we will use
            // If we don't find one (inputStream == null) then we'll chain on to the real file
            InputStream inputStream = null;
            String useThisFile = null;

            if (logger.isTraceEnabled()) {
                logger.trace("GzipReader Attempting to get a GZip file for: " + filename);
            }
            // So if this isn't known as an "allowed, anywhere file", then we can try checking for some well known
            // file endings that do the same thing
            if (!tableOfAnywhereFiles.containsKey(filename)) {
                for (final Map.Entry<String, String> entry : tableOfAnywhereFiles.entrySet()) {
                    // This is a suffix test on the whole path. With "/a/b/c.js" configured, a
                    // request for "/x/abc.js" ends with "c.js" and is forwarded to "/a/b/c.js".
                    if (filename.endsWith(entry.getValue())) {
                        // We're about to setup things so to recurse out of this filter back into this file, so let's make
                        // this final so that it can be accessed in the context of the HttpServletRequestWrapper
                        final String fullFileName = entry.getKey();
                        // The wrapper reports the anywhere file's full URI, so code handling the
                        // forward sees that path instead of the requested one.
                        final HttpServletRequestWrapper requestWrapper = new HttpServletRequestWrapper(request) {
                            @Override
                            public String getRequestURI() {
                                return fullFileName;
                            }

                            @Override
                            public StringBuffer getRequestURL() {
                                final StringBuffer sb = new StringBuffer();
                                sb.append(super.getScheme());
                                sb.append("://");
                                sb.append(super.getServerName());
                                // The port is always included, even when it is the scheme's
                                // default.
                                sb.append(':');
                                sb.append(super.getServerPort());
                                sb.append(this.getContextPath());
                                sb.append(this.getRequestURI());
                                // The original query string is kept on the rebuilt URL.
                                if (super.getQueryString() != null && super.getQueryString().length() > 0) {
                                    sb.append('?');
                                    sb.append(super.getQueryString());
                                }
                                return sb;
                            }

                            @Override
                            public RequestDispatcher getRequestDispatcher(final String path) {
                                // This method does not actually do very much
                                return super.getRequestDispatcher(path);
                            }
                        };
                        // Forwarding ends this request here. No gzipped variant is looked up for
                        // it.
                        forward(requestWrapper, res, fullFileName);
                        return;
                    }
                }
            }
            
            // Now that we have handled any tableOfAnywhereFiles above for the forwarding of requests, let's try and
            // gzip any remaining files that aren't either meant to be excluded or anywhere files
            // Here, if you've dropped in a new style closure
            // compiled javascript file, we'll let you pass go
            if (".js".equals(suffix)) {
                // Let's keep this file in the place of the raw file, so it's a variation on the gz
                useThisFile = filename + "_closure.gz";
                // For "/js/app.js" this looks for "/js/app.js_closure.gz". If it is missing, the
                // plain ".gz" lookup below still runs.
                inputStream = getResourceAsStream(useThisFile);
            }
            // Here, we pick up resource files that might be processed files by querying our ibx_resource_bundles
            final Path path = Paths.get(filename).getFileName();
            if (path != null) {
                String shortenedName = path.toString();
                shortenedName = shortenedName.intern();
                // Logging only. It does not affect which file is chosen.
                if (".xml".equals(suffix) && !ibxResourceBundlesSet.contains(shortenedName) 
                    && logger.isTraceEnabled()) {
                    logger.trace("GzipReader filename is not in our list of resource bundles " + filename + ",   "
                            + ibxResourceBundlesSet.toString());
                }
                // A name qualifies as a bundle if it contains "_bundle.xml" or its bare name is in
                // the set. Even then, the variant is tried only when inlined resource bundles are
                // enabled.
                if (".xml".equals(suffix)
                        && (filename.indexOf("_bundle.xml") > -1 || ibxResourceBundlesSet.contains(shortenedName))) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("GzipReader Before IBI_ENABLE_INLINED_RESOURCE_BUNDLES check.");
                    }
                    if (ApplicationValues.getIBIInitParameterBoolean(
                            ApplicationValueNames.IBI_ENABLE_INLINED_RESOURCE_BUNDLES)) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("GzipReader IBI_ENABLE_INLINED_RESORUCE_BUNDLES is true");
                        }
                        // This is a resource bundle file, so let's see if we can retrieve a gzipped copy of it
                        // with the "_expanded.gz" suffix.
                        useThisFile = filename + "_expanded.gz";
                        // For "/res/x.xml" this looks for "/res/x.xml_expanded.gz".
                        inputStream = getResourceAsStream(useThisFile);
                        if (logger.isTraceEnabled()) {
                            if (inputStream == null) {
                                logger.trace("GzipReader could not find " + useThisFile);
                            } else {
                                logger.trace("GzipReader found " + useThisFile);
                            }
                        }
                    } else {
                        if (logger.isTraceEnabled()) {
                            logger.trace("GzipReader IBI_ENABLE_INLINED_RESORUCE_BUNDLES is false");
                        }
                    }
                }
            }
            
            // Now that we've checked for optional "_closure.gz" and "_expanded.gz" files, let's see if this file name
            // is itself a gzipped file
            if (inputStream == null) {
                // let's check for a .gz file by appending ".gz" to the end of the filename.
                useThisFile = filename + ".gz";
                // Reached when no earlier variant was found, so "/css/site.css" looks for
                // "/css/site.css.gz".
                inputStream = getResourceAsStream(useThisFile);
            }

            // We've done all we can do. Either we have a gzipped file that we can now deliver up, or we chain on to
            // the real file below.
            if (inputStream != null) {
                if (logger.isTraceEnabled()) {
                    logger.trace("GzipReader is using this file: " + useThisFile);
                }
                try {
                    final String IfNoneMatch = request.getHeader("If-None-Match");
                    final URL url = filterConfig.getServletContext().getResource(useThisFile);
                    // The time is in milliseconds and the ETag is its hex form, so 255 gives "ff".
                    // An unknown time of 0 gives "0".
                    final Long lastModified = url.openConnection().getLastModified();
                    final String eTag = Long.toString(lastModified, 16);
                    // If-None-Match must equal this bare hex string exactly. A quoted or listed
                    // value does not match, and the file is sent again.
                    if ("".equals(eTag) || IfNoneMatch == null || !IfNoneMatch.equals(eTag)) {
                        if (!"".equals(eTag)) {
                            response.setHeader("ETag", eTag);
                        }

                        // The response is marked gzip without checking the request's
                        // Accept-Encoding.
                        response.setHeader("Content-Encoding", "gzip");
                        // Tells caches that the body varies with Accept-Encoding.
                        response.setHeader("Vary", "Accept-Encoding");
                        response.setContentType(mimetable.get(suffix));
                        final OutputStream outputStream = response.getOutputStream();
                        readfile(outputStream, inputStream);
    
                    } else {
                        // 304 response code signals the browser to use the cached value
                        response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    }
                } finally {
                    // Closing in finally releases the stream even when writing the response fails.
                    inputStream.close();
                    inputStream = null;
                }
                if (logger.isTraceEnabled()) {
                    logger.trace("GzipReader::doFilter: read gzip file. Millis:"
                            + (System.currentTimeMillis() - startMilli));
                }
                return;
            }
        } else {
            if (!development) {
                // Logged on every request for an unconfigured suffix, including names with no
                // suffix. The request then passes through.
                logger.error(StringEscapeUtils.replaceCRLF("web.xml configuration error, mimetype missing for file "
                        + "suffix: " + suffix + ", in GzipReader filter declaration"));
            }
        }
        // No gzipped file was delivered, so pass the request on to the real file
        if (logger.isTraceEnabled()) {
            logger.trace("GzipReader::doFilter: chain.doFilter ");
        }
        chain.doFilter(req, res);
        if (logger.isTraceEnabled()) {
            logger.trace("GzipReader::doFilter: gzip file not found. Millis:"
                    + (System.currentTimeMillis() - startMilli));
        }
    }
    
    /**
     * @param useThisFile The postfixed filename to use in the search for a resource file.
     * @return The resource as a stream, or null if it cannot be retrieved.
     */
    private InputStream getResourceAsStream(final String useThisFile) {
        InputStream ret = null;
        try {
            ret = this.filterConfig.getServletContext().getResourceAsStream(useThisFile);
        } catch (final Throwable e) {
            // Intentionally swallowed
        	ret = null;
        }
        return ret;
    }
    
    /**
     * Forwards the request to the given file name using the request dispatcher.
     * <P>
     * A RuntimeException thrown while dispatching is logged and rethrown.
     */
    protected void forward(final ServletRequest req, final ServletResponse res, final String fileName) 
            throws IOException, ServletException {
        try {
            final RequestDispatcher dispatcher = req.getRequestDispatcher(fileName);
            // A null dispatcher surfaces here as a NullPointerException, which is logged and
            // rethrown like any other RuntimeException. forward also fails if the response is
            // already committed.
            dispatcher.forward(req, res);
        } catch (final RuntimeException e) {
            logger.error("req.getRequestDispatcher threw RuntimeException");
            logger.error(e.getMessage(), e);
            throw e;
        }
    }
    
    /**
     * Copies the contents of the input stream, up to its end, to the output stream.
     * 
     * @param outputStream The stuff to output.
     * @param inputStream The gzipped file contents.
     * @exception IOException Exception thrown on IO Errors.
     */
    private void readfile(final OutputStream outputStream, final InputStream inputStream) throws IOException {
        // Reads 64 KiB at a time. Only -1 ends the loop; a read of zero bytes just loops again.
        final byte[] bytes = new byte[65536];
        int numRead = 0;
        while ((numRead = inputStream.read(bytes, 0, bytes.length)) >= 0) {
            if (numRead > 0) {
                outputStream.write(bytes, 0, numRead);
            }
        }
    }
    
    /**
     * Compares this filter to another object using equals.
     * 
     * @param obj The object to compare this object to.
     * @return 0 if equal. 1 if not equal.
     */
    public int compareTo(final Object obj) {
        // Only equality is meaningful. Any two unequal objects both report 1.
        if (this.equals(obj)) {
            return 0;
        }
        return 1;
    }
}
