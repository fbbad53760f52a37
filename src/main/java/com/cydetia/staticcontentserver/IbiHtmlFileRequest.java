package com.cydetia.staticcontentserver;

import com.cydetia.config.WFConfigFileHandler;
import com.cydetia.config.WFConfigFileType;
import com.cydetia.util.StringEscapeUtils;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * Represents a request for a file.
 *
 */
public class IbiHtmlFileRequest implements Serializable {
    private static final long serialVersionUID = 8528005376862970230L;

    private static Logger logger = Logger.getLogger(IbiHtmlFileRequest.class.getPackage().getName());

    private static final String WELCOME_PAGE = "index.html";

    private static String urlPathSeperator = "/";

    private String         rootPath;
    private WFConfigFileType configFileType;
    private String          aliasRoot;
    private String          ctxRoot;
    private String          authUser;

    private String reqURI;
    private String fileName;
    private String extension;
    private String mimetype;

    private long fileLastModified;
    private long reqModSince;

    private int retStatus;

    private byte[] fileContents;

    private boolean returnGZFiles = false;

    // File extensions for which a precompressed GZ variant of the file is looked up
    static final Set<String> gzipIncludeSet = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("js", "json", "css", "htm", "html", "txt")));

    @SuppressWarnings("unused")
    private IbiHtmlFileRequest()
    {}

    /**
     * Request A file.
     *
     * @param authUser  User that will be used to authorize the request
     * @param configFileType
     * @param rootPath  Root directory of the files
     * @param ctxRoot   The path to the root of the context
     * @param aliasRoot   The alias substitute path
     * @param reqURI    External request URI
     * @param modSince  Last time the browser requested the file
     */
    public IbiHtmlFileRequest(String authUser, WFConfigFileType configFileType, String rootPath, String ctxRoot, String aliasRoot, String reqURI,
                              long modSince) {
        this.authUser      = authUser;
        this.configFileType = configFileType;
        this.ctxRoot       = ctxRoot;
        this.reqURI        = reqURI;
        this.rootPath      = rootPath;
        this.aliasRoot    = aliasRoot;
        this.reqModSince   = modSince;

        // Runs after every field is assigned because it reads them. It also sets extension and the
        // GZ flag as side effects.
        this.fileName = genFileName();
    }

    /**
     * Gets date in mills since file was last modified.
     *
     * @return date in mills
     */
    public long getReqModSince() {
        return reqModSince;
    }

    /**
     * Set request date
     *
     * @param modSince
     */
    public void setReqModSince(long modSince) {
        this.reqModSince = modSince;
    }

    /**
     * Gets last time source file was modified
     *
     * @return date in mills
     */
    public long getFileLastModified() {
        return fileLastModified;
    }

    /**
     * Sets lasts time source file was modified.
     *
     * @param lstModified date in mills
     */
    public void setFileLastModified(long lstModified) {
        this.fileLastModified = lstModified;
    }

    /**
     * Get the userId that should be used to authenticate the request
     *
     * @return  userId or zero length String
     */
    public String getAuthUser() {
        return authUser;
    }

    /**
     * Sets userId that will be used to authenticate the request
     *
     * @param authUser
     */
    public void setAuthUser(String authUser) {
        // Null is stored as an empty string here, while the constructor stores its argument
        // unchanged.
        this.authUser = (authUser == null) ? "" : authUser;
    }

    /**
     * Gets the request file's extension.
     *
     * @return  file's extension
     */
    public String getExtension() {
        return extension;
    }

    /**
     * Gets the fully qualified filename of the request.
     * @return
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Set the filename to be retrieved.
     *
     * @param fileName
     */
    public void setFilename(String fileName) {
        // Replaces only the path. Extension and the GZ flag still reflect the name built by the
        // constructor.
        this.fileName = fileName;
    }

    /**
     * Gets the requested URI.
     *
     * @return  requested URI
     */
    public String getReqURI() {
        return reqURI;
    }

    /**
     * From the request create a fully qualify path to a file.
     *
     * @return  fully qualify path to the file to be retrieved
     */
    @SuppressWarnings("null")
    private String genFileName() {
        // Get the requested file by pulling off the root from the external request, then add the document root directory
        int ctxLength = reqURI.indexOf(ctxRoot) + ctxRoot.length();
        // Keeps everything after the first occurrence of ctxRoot, e.g. reqURI "/app/js/a.js" with
        // ctxRoot "/app" gives "/js/a.js".
        String appFileName = reqURI.substring(ctxLength);

        StringBuilder fullPath = null;
        if (configFileType != null) {
            String afterSubAlias = appFileName;
            // The alias prefix is stripped only for config-file lookups; the document-root branch
            // keeps it in the path.
            if (appFileName.startsWith(aliasRoot)) {
                afterSubAlias = appFileName.substring(aliasRoot.length());
            }
            // A non-null read path wins; otherwise the default path is used.
            String existFile = WFConfigFileHandler.getReadFilePath(configFileType, afterSubAlias);
            if (existFile != null) {
                fullPath = new StringBuilder(existFile);
            } else {
                String possibleFile = WFConfigFileHandler.getDefaultFilePath(configFileType, afterSubAlias);
                fullPath = new StringBuilder(possibleFile);
            }
        } else {
            fullPath = new StringBuilder(rootPath.length() + appFileName.length() + 1);
            fullPath.append(rootPath.trim());
            fullPath.append(appFileName.trim());
        }

        // If the request is the alias itself, treat it as the alias directory
        // rootPath/aliasRoot --> rootPath/aliasRoot/
        String alias = ctxRoot + urlPathSeperator + aliasRoot;
        if (reqURI.endsWith(alias)) {
            // reqURI itself is changed, so getReqURI later returns it with the trailing slash.
            // This has to run before the welcome-page check so that a bare alias request ends in
            // index.html.
            reqURI = reqURI + urlPathSeperator;
            fullPath.append(urlPathSeperator);
        }

        // If the file ends in a directory, append welcome_page
        if (reqURI.endsWith(urlPathSeperator)) {
            fullPath.append(WELCOME_PAGE);
        }

        // Resolves "." and ".." segments and yields null when ".." climbs above the start, e.g.
        // "/docs/../../etc" gives null.
        String fullFileName = FilenameUtils.normalize(fullPath.toString());

        // The resolved file has to stay inside the document root
        if (fullFileName != null && configFileType == null && !isUnderRoot(rootPath.trim(), fullFileName)) {
            fullFileName = null;
        }

        // Store the extension, just incase we have static content
        extension = FilenameUtils.getExtension(fullFileName);

        // Use the GZ file instead if one exists
        String gzFileName = getGZFilenameIfExists(fullFileName);
        // getGZFilenameIfExists sets the flag read here, so it must be called first. Its result is
        // null unless the flag is set.
        if (isReturnGZFiles()) {
            fullFileName = gzFileName;
        }

        if (logger.isDebugEnabled()) {
            StringBuilder debugMsg = new StringBuilder(128);
            debugMsg.append("*USR:").append(authUser).append(" CXP:").append(ctxRoot).append(" ALS:").append(aliasRoot).append(" URI:").append(reqURI)
                    .append(" AFN:").append(appFileName).append(" FFN:").append(fullFileName);
            logger.debug(StringEscapeUtils.replaceCRLF(debugMsg));
        }

        return fullFileName;
    }

    /**
     * Checks whether a normalized path lies within the given root directory.
     *
     * @param root  root directory
     * @param path  normalized path
     * @return true if the path is the root or below it
     */
    private static boolean isUnderRoot(String root, String path) {
        String base = FilenameUtils.normalizeNoEndSeparator(root);
        if (base == null || base.length() == 0) {
            // An empty or unnormalizable root counts every path as inside.
            return true;
        }
        if (path.equals(base)) {
            return true;
        }
        // The trailing separator stops "/docs2/a" from matching root "/docs".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Function will change what filename gets returned if a GZ filename exists
     *
     * @param fullFileName
     * @return
     */
    private String getGZFilenameIfExists(String fullFileName) {
        // Reset on each lookup so a miss never keeps an earlier true.
        returnGZFiles = false;
        // Check to see if the extension is in the gzip include set
        if (gzipIncludeSet.contains(extension)) {
            String gzExtention = ".gz";
            // Compressed JS is stored as file.js_closure.gz
            if("js".equals(extension)) {
                // e.g. "app.js" is looked up as "app.js_closure.gz" and "site.css" as
                // "site.css.gz".
                gzExtention = "_closure.gz";
            }

            String gzFullFilename = fullFileName + gzExtention;
            // Check to see if the GZ version of the filename exists
            File file = new File(gzFullFilename);
            // Checked against the file system on every call; nothing is cached.
            if (file.exists()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("*.GZ: true");
                }
                returnGZFiles = true;
                return gzFullFilename;
            }
        }
        return null;
    }

    public boolean isReturnGZFiles() {
        return returnGZFiles;
    }

    public void setRetStatus(int retStatus) {
        this.retStatus = retStatus;
    }

    public int getRetStatus() {
        return retStatus;
    }

    public byte[] getFileContents() {
    	return this.fileContents;
    }

    public void setFileContents(byte[] fc) {
    	this.fileContents = fc;
    }

    public final void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    public String getMimetype() {
        return this.mimetype;
    }
}
