/*
 * Serves static files for a set of URL alias roots that come from servlet init parameters. init
 * reads each parameter as an alias root and its location. It builds an IbiHtmlReqConfig for either
 * a configuration file type or an existing document directory, and hands the map to the shared
 * IbiHtmlCustomFileServer. GET and POST both go through doAppRoot, which asks that server for the
 * file. renderView then writes a 404, a bodyless 304, or the content with Last-Modified, type,
 * length and optional gzip headers. customFileServer is assigned only in init.
 */
package com.cydetia.staticcontentserver;

import com.cydetia.common.ApplicationValues;
import com.cydetia.config.WFConfigFileHandler;
import com.cydetia.config.WFConfigFileType;
import com.cydetia.logging.LogNames;
import com.cydetia.util.StringEscapeUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Servlet implementation class IbiHtmlControllerServlet
 */
public final class IbiHtmlControllerServlet extends HttpServlet {

	private static final long serialVersionUID = -5160079666221938250L;
	/**
	 * Package name passed to Configurator to raise and later restore the log level during init.
	 */
	private static final String LOGGERNAME = IbiHtmlControllerServlet.class.getPackage().getName();
	protected static final transient Logger logger = LogManager.getLogger(IbiHtmlControllerServlet.class);
	/**
	 * Second logger for the startup environment messages, so they also reach the stdout log.
	 */
	private static Logger stdout = LogManager.getLogger(LogNames.stdout.loggerName());

	private static final String VERSIONID="2.3.2";

	private transient IbiHtmlCustomFileServer customFileServer;
	private final HashMap<String, IbiHtmlReqConfig> aliasRootx = new HashMap<String, IbiHtmlReqConfig>();

	/**
	 * prefix used to determine if the alias location represents a WFConfigFileType
	 */
	private static final String WFConfigFileType_prefix = "WFConfigFileType:";

	/**
	 * @see HttpServlet#HttpServlet()
	 */
	public IbiHtmlControllerServlet() {
		super();
	}

	/**
	 * doGet: same as doPost and use the same shared request function
	 */
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
		doAppRoot(req, resp);
	}

	/**
	 * doPost: same as doGet and use the same shared request function
	 */
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
		doAppRoot(req, resp);
	}

	/**
	 * doAppRoot: The Primary get/post shared request function for IbiHtmlControllerServlet
	 *
	 * @param req
	 * @param resp
	 * @throws java.io.IOException
	 */
	private void doAppRoot(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {

		try {
			String remoteUser = req.getRemoteUser();
			String requestURI = req.getRequestURI();
			String contextPath = req.getContextPath();

			// Returns -1 when the header is absent; a value that is not a date throws and ends in
			// the 503 below.
			long reqModifiedSince = req.getDateHeader("If-Modified-Since");

			// A null result means the path had a ".." segment or no alias entry matched, and both
			// become a 404.
			IbiHtmlFileRequest fileReq = customFileServer.serveFile(remoteUser, requestURI, contextPath, reqModifiedSince);
			if(fileReq != null) {
				renderView(resp, fileReq);
			}else {
				reportProblem(resp);
			}
		} catch (Exception e) {
			// Any exception from lookup or rendering is logged by message only and answered with
			// 503.
			logger.error(e.getMessage());
			resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Service Not Available");
		}
	}

	/**
	 * renderView: function to output the content of the matching file request
	 *
	 * @param response
	 * @param fileReq
	 * @throws java.io.IOException
	 */
	private void renderView(HttpServletResponse response, IbiHtmlFileRequest fileReq) throws java.io.IOException {
		if(fileReq.getRetStatus()==HttpServletResponse.SC_NOT_FOUND){
			reportProblem(response);
			return;
		}
		long fileLastModified = fileReq.getFileLastModified();
		int httpStatus = fileReq.getRetStatus();
		// A conditional request for an unchanged file gets only the status, with no Last-Modified,
		// type or body.
		if(httpStatus==HttpServletResponse.SC_NOT_MODIFIED) {
			if (logger.isInfoEnabled()) {
				logger.info(StringEscapeUtils.replaceCRLF(fileReq.getReqURI() + " " + fileReq.getRetStatus() + " -"));
			}
			response.setStatus(fileReq.getRetStatus());
			return;
		}
		byte[] bytes = fileReq.getFileContents();

		if (logger.isInfoEnabled()) {
			logger.info(StringEscapeUtils.replaceCRLF(fileReq.getReqURI() + " " + fileReq.getRetStatus() + " " + bytes.length));
		}
		int contentLength = bytes.length;
		// Discards anything already buffered so the body holds only the file bytes.
		response.resetBuffer();
		response.setStatus(fileReq.getRetStatus());
		response.setDateHeader("Last-Modified", fileLastModified);

		String contentType = fileReq.getMimetype();
		if (contentType != null) {
			response.setContentType(contentType);
		}

		response.setContentLength(contentLength);
		response.setBufferSize(contentLength);

		// The bytes are sent as stored, so gzip files are only labelled here; Vary tells caches
		// that the response depends on Accept-Encoding.
		if (fileReq.isReturnGZFiles()) {
			response.setHeader("Content-Encoding", "gzip");
			response.setHeader("Vary", "Accept-Encoding");
		}
		try (ServletOutputStream out = response.getOutputStream()) {
			if (logger.isDebugEnabled()) {
				logger.debug(StringEscapeUtils.replaceCRLF("sending response: uri=" + fileReq.getReqURI() + " mime=" + contentType + " size=" + response.getBufferSize()));
			}

			// an empty file has no bytes to write
			if (contentLength > 0) {
				// Skipped for empty content because contentLength - 1 would be -1, an invalid
				// length for write; together the two calls send every byte.
				out.write(bytes, 0, contentLength - 1);
				out.write(bytes, contentLength - 1, 1);
			}

			if (logger.isTraceEnabled()) {
				logger.trace(StringEscapeUtils.replaceCRLF("sending response: uri=" + fileReq.getReqURI() + " *Completed"));
			}
			out.flush();
			response.flushBuffer();
		} catch (IOException e) {
			// Write failures are logged and not rethrown, since the status and headers may already
			// be committed.
			logger.error(StringEscapeUtils.replaceCRLF("Possible write ERROR: " + fileReq.getReqURI() + " - " + e));
		}
	}

	/**
	 * reportProblem: report file not found
	 * @param response
	 * @throws java.io.IOException
	 */
	private void reportProblem(HttpServletResponse response) throws java.io.IOException {
		response.sendError(HttpServletResponse.SC_NOT_FOUND, "File Not Found");
	}

	/**
	 * @see Servlet#init(ServletConfig)
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		File sRootDir = null;
		String aliasRoot = "";
		String aliasLocation = "";
		String documentRoot = null;

		// The previous level is saved and the package logger forced to INFO so the environment
		// report below is always written; it is restored at the end of init.
		Level sLogLevel = logger.getLevel();
		Configurator.setLevel(LOGGERNAME, Level.INFO);

		logger.info("************ Start Display Current Environment ******(v"+IbiHtmlControllerServlet.VERSIONID+")**");

		/**
		 * Extract all associated aliasmappings
		 */
		for (Enumeration<String> e = config.getInitParameterNames(); e.hasMoreElements();) {
			// Each init parameter name is an alias root and its value is the location; sRootDir
			// and documentRoot are overwritten on every pass.
			aliasRoot = e.nextElement();
			aliasLocation = config.getInitParameter(aliasRoot);

			//
			// this check if the aliasLocation starts with a prefix for a configuration type
			//    if so should be used to determine the actual location of the virtual application root
			//
			if ((null != aliasLocation) && (aliasLocation.startsWith(WFConfigFileType_prefix))) {
				// A config-type entry keeps only the alias and the file type, with no document
				// root or aliasInclude; an unrecognised type name is logged and the parameter
				// skipped.
				String fileTypeStr=aliasLocation.substring(WFConfigFileType_prefix.length());
				WFConfigFileType configFileType=WFConfigFileType.getWFConfigFileTypeFromString(fileTypeStr);

				if(configFileType==null) {
					stdout.error("WebFOCUS Static Content aliasRoot: " + aliasRoot + " aliasLocation: " + aliasLocation+" Unknown WFConfigFileType: " + fileTypeStr);
					logger.error("WebFOCUS Static Content aliasRoot: " + aliasRoot + " aliasLocation: " + aliasLocation +" Unknown WFConfigFileType: " + fileTypeStr);
					continue;
				}

				IbiHtmlReqConfig cfgObj = new IbiHtmlReqConfig();
				cfgObj.setAliasRoot(aliasRoot);
				cfgObj.setConfigFileType(configFileType);

				if(stdout.isInfoEnabled()) {
					stdout.info("Initializing WebFOCUS Static Content: ");
					stdout.info("         aliasRoot: " + aliasRoot);
					stdout.info("         aliasConfigFileType: " + configFileType.name() +" searchs at root locations::");
					logger.info(StringEscapeUtils.replaceCRLF("[" + aliasRoot + "] ConfigFileType=" + configFileType.name() +" searchs at root locations::"));
					int icnt=0;

					// The candidate root paths are listed here only for the log, and only when
					// stdout info logging is on.
					for (String srcPath : WFConfigFileHandler.findConfigRootPaths(configFileType)) {
						stdout.info("                 ["+icnt+"] : " + srcPath);
						logger.info(StringEscapeUtils.replaceCRLF("                 "+icnt+" "+srcPath));
						icnt++;
					}

				}
				aliasRootx.put(aliasRoot, cfgObj);
				continue;
			}


			// A $[name] placeholder is expanded first; when there is none, substVars returns null
			// and the whole value is looked up as an init parameter name instead.
			documentRoot = substVars(aliasLocation);
			if (null==documentRoot) {
				documentRoot = ApplicationValues.getIBIInitParameter(aliasLocation);
			}

			sRootDir = new File(FilenameUtils.getFullPath(documentRoot), FilenameUtils.getName(documentRoot));

			Boolean isRootDir = sRootDir.exists() && sRootDir.isDirectory();

			if (isRootDir) {
				IbiHtmlReqConfig cfgObj = new IbiHtmlReqConfig();
				cfgObj.setAliasRoot(aliasRoot);

				// aliasInclude is true for "/approot" or when the directory path ends with the
				// alias text, for example alias "/docs" with root "/srv/site/docs". serveFile then
				// appends the alias to the context path when building the request.
				if ("/approot".equals(aliasRoot)){
					cfgObj.setAliasInclude(true);
				} else if (documentRoot.endsWith(aliasRoot)){
					cfgObj.setAliasInclude(true);
				} else {
					cfgObj.setAliasInclude(false);
				}
				cfgObj.setDocumentRoot(documentRoot);

				if(stdout.isInfoEnabled()) {
					stdout.info("Initializing WebFOCUS Static Content: ");
					stdout.info("         aliasRoot: " + aliasRoot);
					stdout.info("         aliasLocation: " + aliasLocation);
					stdout.info("         documentRoot: " + documentRoot);
				}
				logger.info(StringEscapeUtils.replaceCRLF("[" + aliasRoot + "] Document root=" + documentRoot));

				aliasRootx.put(aliasRoot, cfgObj);
			}else {
				stdout.error(StringEscapeUtils.replaceCRLF("[" + aliasRoot + "] Document root= (" + aliasLocation + "->'" + documentRoot) + "') --NOT Found");
				logger.error(StringEscapeUtils.replaceCRLF("[" + aliasRoot + "] Document root= (" + aliasLocation + "->'" + documentRoot) + "') --NOT Found");
			}
		}

		/**
		 * Initialize the file server with the alias mappings
		 */
		customFileServer = IbiHtmlCustomFileServer.getInstance();
		// The file server is one shared instance, so if several servlets initialise, the map from
		// the last one replaces the others.
		customFileServer.setAliasRootx(aliasRootx);

		logger.info("************ End Display Current Environment ************");

		// Only a non-null saved level is restored; otherwise the package logger stays at INFO.
		if (null!=sLogLevel) {
			Configurator.setLevel(LOGGERNAME, sLogLevel);
		}
	}

	/**
	 * getServletInfo: Return information about IbiHtmlControllerServlet
	 */
	@Override
	public String getServletInfo() {
		return "WebFOCUS Static Content Server Service";
	}

	/**
	 * substVars: function to replace a $[name] string with property content
	 * @param val
	 * @return the substituted string, or null if no variable is present
	 */
	private String substVars(String val) {
		// substringBetween finds only the first $[...] placeholder, though every copy of that same
		// token is replaced. Example: "$[root]/html" with parameter root set to "/srv" gives
		// "/srv/html". If the lookup returns null, StringUtils.replace leaves the text unchanged,
		// and a blank name such as "$[ ]" yields null.
		String substitutedStr = null;
		String delimStart = "$[";
		String delimEnd = "]";
		String templateValue = StringUtils.substringBetween(val, delimStart, delimEnd);
		if (StringUtils.isNotBlank(templateValue)) {
			String replacement = ApplicationValues.getIBIInitParameter(templateValue);
			String searchString = delimStart + templateValue + delimEnd;
			substitutedStr = StringUtils.replace(val, searchString, replacement);
		}
		return substitutedStr;
	}

}
