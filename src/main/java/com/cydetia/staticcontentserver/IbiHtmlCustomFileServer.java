package com.cydetia.staticcontentserver;

import com.cydetia.common.ApplicationValueNotificationInterface;
import com.cydetia.common.ApplicationValues;
import com.cydetia.config.WFConfigFileType;
import com.cydetia.util.StringEscapeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * class to serve files from the defined aliasRoots
 */
public class IbiHtmlCustomFileServer implements ApplicationValueNotificationInterface {

	protected static final transient Logger logger = LogManager.getLogger(IbiHtmlCustomFileServer.class);

	/**
	 * m_CustomFileServer
	 */
	private static IbiHtmlCustomFileServer m_CustomFileServer = null;

	/**
	 * urlPathSeperator
	 */
	private static  String urlPathSeperator = "/";

	/**
	 * cache
	 */
	private Hashtable<String, IbiHtmlCacheEntry> cache = null;

	/**
	 * mimeType
	 */
	private final IbiHtmlMimeTypes mimeType;

	/**
	 * aliasRootx
	 */
	private HashMap<String, IbiHtmlReqConfig> aliasRootx;

	/**
	 * IbiHtmlCustomFileServer
	 */
	private IbiHtmlCustomFileServer() {
		// Hashtable synchronises each call, which matters because the single instance serves
		// concurrent requests.
		cache = new java.util.Hashtable<>(128);
		mimeType = IbiHtmlMimeTypes.getInstance();
		mimeType.mimeTypesToLog();
		applicationValueStateChange();
		ApplicationValues.environmentStateChange(this);
		if (logger.isInfoEnabled()) {
			logger.info("CFS initialized");
		}
	}

	/**
	 * Synchronised so that concurrent first callers still create only one instance.
	 */
	public static synchronized IbiHtmlCustomFileServer getInstance() {
		if (m_CustomFileServer == null) {
			m_CustomFileServer = new IbiHtmlCustomFileServer();
		}
		return m_CustomFileServer;
	}

	/**
	 * serveFile function to return content of a file based on request parameters
	 *
	 * @param remoteUser
	 * @param requestURI
	 * @param contextPath
	 * @param reqModSince
	 * @return IbiHtmlFileRequest
	 * @throws java.io.IOException
	 */
	public IbiHtmlFileRequest serveFile(String remoteUser, String requestURI, String contextPath,long reqModSince) throws java.io.IOException {
		String reqURI = URLDecoder.decode(requestURI, StandardCharsets.UTF_8.toString());
		// Strips everything up to the end of the first occurrence of the context path. Example:
		// "/app/approot/js/a.js" with context "/app" gives "/approot/js/a.js", and its first
		// segment makes appFileDirRoot "/approot"; an empty remainder gives "/".
		int ctxLength = reqURI.indexOf(contextPath) + contextPath.length();
		String appFileName = reqURI.substring(ctxLength);
		// Checked after URL decoding, so an encoded %2e%2e is caught as well.
		if (hasParentSegment(appFileName)) {
			logWarn(null, "path outside of root");
			return null;
		}
		String[] parts = appFileName.split(urlPathSeperator);
		String appFileDirRoot = urlPathSeperator + (parts.length > 1 ? parts[1] : "");
		boolean isAliasRoot = aliasRootx.containsKey(appFileDirRoot);
		IbiHtmlReqConfig reqCfg = null;
		if (!isAliasRoot) {
			if (logger.isDebugEnabled()) {
				logger.debug("context usage- " + StringEscapeUtils.replaceCRLF(appFileDirRoot));
			}
			reqCfg = aliasRootx.get("/*");
		}else {
			reqCfg = aliasRootx.get(appFileDirRoot);
		}

		if(reqCfg == null) {
			logWarn(null, "no file info");
			return null;
		}

		String rootPath = reqCfg.getDocumentRoot();
		WFConfigFileType configFileType = reqCfg.getConfigFileType();
		String aliasRoot = reqCfg.getAliasRoot();
		boolean aliasInclude = reqCfg.isAliasInclude();
		String ctxRoot = contextPath;
		if (aliasInclude) {
			ctxRoot = ctxRoot+aliasRoot;
		}

		IbiHtmlFileRequest fileReq = new IbiHtmlFileRequest(remoteUser, configFileType, rootPath, ctxRoot, aliasRoot, reqURI, reqModSince);
		File file = new File(fileReq.getFileName());
		// Preset to 404 so every early return below reports not found; fileContentRetriever moves
		// it to 200 or 304.
		fileReq.setRetStatus(HttpServletResponse.SC_NOT_FOUND);
		if (file.isDirectory()) {
			logWarn(fileReq, "file is a directory");
			return fileReq;
		}

		if (!file.exists()) {
			logWarn(fileReq, "file not found");
			return fileReq;
		}

		if (!file.isFile()) {
			logWarn(fileReq, "not a normal file");
			return fileReq;
		}
		fileReq.setFilename(file.getCanonicalPath());
		try {
			byte[] bytes = fileContentRetriever(file, fileReq);
			if (bytes == null) {
				logError(fileReq, "error occured retrieving content");
				return fileReq;
			}
			fileReq.setFileContents(bytes);
		}catch (Exception e) {
			logError(fileReq, "Error getting file:" + e);
		}
		return fileReq;
	}

	/**
	 * hasParentSegment: checks whether the path contains a parent directory segment
	 * @param path
	 * @return true if any segment of the path is ".."
	 */
	private static boolean hasParentSegment(String path) {
		// Splits on both forward and back slashes, so "a/../b" and "a\..\b" match, while a name
		// like "a..b" does not.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * fileContentRetriever: function to retrieve file contents
	 * @param file
	 * @param fileReq
	 * @return
	 * @throws Exception
	 */
	private byte[] fileContentRetriever(File file, IbiHtmlFileRequest fileReq) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Retrieve content from: " + StringEscapeUtils.replaceCRLF(file.getCanonicalPath()));
		}
		byte[] bytes=null;
		String cacheKey = fileReq.getFileName();

		String characterSet = mimeType.getCharacterSet();
		long fileLastModified = file.lastModified();

		// Last-Modified, MIME type and status 200 are set before the cache lookup, so they apply
		// on both the cached path and the disk path.
		fileReq.setFileLastModified(fileLastModified);
		fileReq.setMimetype(mimeType.getMimeType(fileReq.getExtension()));
		fileReq.setRetStatus(HttpServletResponse.SC_OK);
		if (logger.isTraceEnabled()) {
			logger.trace(StringEscapeUtils.replaceCRLF( "lastMod=" + fileLastModified + " reqMod=" + fileReq.getReqModSince()));
		}

		IbiHtmlCacheEntry entry = cache.get(cacheKey);
		// A cached entry is used only if it is at least as new as the file on disk; a newer file
		// is read again and replaces the entry.
		if (entry != null && entry.lastModified >= fileLastModified) {
			// -1 means the request had no If-Modified-Since. The file time is cut to whole seconds
			// because HTTP dates carry no milliseconds, so 1700000000123 becomes 1700000000000 and
			// a header equal to that second gives 304. The first request for a file always takes
			// the disk branch and gets 200.
			if (fileReq.getReqModSince() != -1 && fileReq.getReqModSince() >= fileLastModified / 1000 * 1000) {
				fileReq.setRetStatus(HttpServletResponse.SC_NOT_MODIFIED);
			}
			// read from cache
			if (logger.isDebugEnabled()) {
				logger.debug("Reading from cache: " + StringEscapeUtils.replaceCRLF(cacheKey));
			}
			bytes = entry.byteStream;
		} else {
			// file not in cache or outdated
			bytes = readFile(file);
			// Only text content that is not served gzipped is re-encoded, and the converted bytes
			// are what gets cached.
			if (null != characterSet && !mimeType.isBinary(fileReq.getExtension()) && !fileReq.isReturnGZFiles()) {
				bytes = convertUsingCharSet(bytes, characterSet);
			}

			entry = new IbiHtmlCacheEntry(bytes, fileLastModified);
			cache.put(cacheKey, entry);
		}

		return bytes;
	}

	/**
	 * readFile: function to read file from system
	 * @param file
	 * @return
	 * @throws Exception
	 */
	private byte[] readFile(File file) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Reading from disk: " + StringEscapeUtils.replaceCRLF(file.getName()));
		}

		byte[] buf = null;
		try (FileInputStream fis = new FileInputStream(file)) {
			// The array is sized from the file length at this moment, and readNBytes fills at most
			// that many bytes.
			int length = (int) file.length();
			buf=new byte[length];
			fis.readNBytes(buf, 0, length);
		} catch(Exception e) {
			throw e;
		}

		return buf;
	}

	/**
	 * convertUsingCharSet: convert the data using the character set
	 * @param bBuf
	 * @param characterSet
	 * @return
	 * @throws java.io.UnsupportedEncodingException
	 */
	private byte[] convertUsingCharSet(byte[] bBuf, String characterSet) throws java.io.UnsupportedEncodingException {
		if (logger.isDebugEnabled()) {
			logger.debug("Convert using character set: " + StringEscapeUtils.replaceCRLF(characterSet));
		}
		// Decoding and re-encoding with the same character set replaces byte sequences that are
		// malformed in that set with the charset's replacement.
		String sBuf = new String(bBuf, characterSet);
		return sBuf.getBytes(characterSet);
	}

	/**
	 * log the error message
	 * @param fileReq
	 * @param sMsg
	 */
	private void logError(IbiHtmlFileRequest fileReq, String sMsg) {
		logger.error(StringEscapeUtils.replaceCRLF(fmtLogMessage(fileReq, sMsg)));
	}

	private void logWarn(IbiHtmlFileRequest fileReq, String sMsg) {
		if(logger.isInfoEnabled()){
			logger.warn(StringEscapeUtils.replaceCRLF(fmtLogMessage(fileReq, sMsg)));
		}
	}

	/***
	 * fmtLogMessage: function to format a log entry
	 * @param fileReq
	 * @param sMsg
	 * @return
	 */
	private String fmtLogMessage(IbiHtmlFileRequest fileReq, String sMsg) {
		StringBuilder logMessage = new StringBuilder(128);

		if (fileReq!=null) {
			logMessage.append(fileReq.getReqURI()).append(" -> ").append(fileReq.getFileName()).append(' ');
		} else {
			logMessage.append("Invalid Request ");
		}
		// Every message reports 404, including those from logError.
		logMessage.append(HttpServletResponse.SC_NOT_FOUND).append(" - ").append(sMsg);
		return logMessage.toString();
	}

	/**
	 * Clears the file cache when the application values change
	 */
	@Override
	public final void applicationValueStateChange() {
		if (logger.isDebugEnabled()) {
			logger.debug("State Change, clearing cache...");
		}
		// Cleared so that files are read again after an application value change; the constructor
		// also calls this once.
		cache.clear();
	}

	/**
	 * setAliasRootx: set the requested HashMap property
	 * @param aliasRootx
	 */
	public final void setAliasRootx(HashMap<String, IbiHtmlReqConfig> aliasRootx) {
		// Stored by reference, not copied; serveFile reads it on every call and would fail on a
		// null map.
		this.aliasRootx = aliasRootx;
	}

}
