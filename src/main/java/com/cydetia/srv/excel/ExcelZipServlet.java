/*
 * Does the reverse of ExcelUnzipServlet: it takes the MIME document from the MIME request
 * parameter, turns it into bytes and lets MimeToZip rebuild the archive straight into the response
 * as application/zip. GET and POST are handled the same way, and each request first sets a
 * timestamped log file name in its thread's logging context.
 */
package com.cydetia.srv.excel;

import com.cydetia.util.StringEscapeUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * The Excel MIME export using zip
 */
public class ExcelZipServlet extends HttpServlet {

	private static final long serialVersionUID = -1813604140990390044L;

	// GET
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		byte mimebytes[] = null;
		ServletOutputStream out = null;

		Logger logger = initLogging();

		if (logger.isDebugEnabled()) {
			Date today = new Date();
			logger.debug("ExcelZipServlet run on " + today);
		}

		String mime; 
		
		try {
			// This must run before getParameter so the MIME parameter is decoded as UTF-8. The
			// same name is read back below and used to turn the parameter into bytes.
			request.setCharacterEncoding(StandardCharsets.UTF_8.name());
			String encoding = request.getCharacterEncoding();

			if (logger.isDebugEnabled())
				logger.debug("getCharacterEncoding returned: " + StringEscapeUtils.replaceCRLF(encoding));

			response.setContentType("application/zip");
			
			out = response.getOutputStream();

			mime = request.getParameter("MIME");

			// getParameter returns null when the parameter is absent, and the message points to
			// the container's post size limit as a likely cause.
			if (mime == null) {
				throw new ServletException(
						"request.getParameter(\"MIME\") returned null. Check maxPostSize.");
			}

			if (logger.isDebugEnabled())
				logger.debug("Length of MIME parameter is: " + mime.length());
			
			mimebytes = mime.getBytes(encoding);
		}
		catch (Exception e) {
			logger.error("Exception in servlet initialization", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, StringEscapeUtils.escapeHtml(e.getMessage()));
			// Returning here stops the ZIP step from running without input bytes.
			return;
		};
		
		MimeToZip mtz = null;

		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(mimebytes);

			// Entries are written to the response while the MIME text is still being parsed, so
			// output starts before parsing ends.
			mtz = new MimeToZip(new ZipOutputStream(out));
			mtz.processMimeFile(stream);
		} catch (Exception e) {
			logger.error("Exception while zipping MIME input", e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, StringEscapeUtils.escapeHtml(e.getMessage()));			
		} finally {
			if (mtz != null) {
				try {
					// Closing the ZipOutputStream writes the archive's central directory; without
					// it the response is not a complete ZIP.
					mtz.close();
				} catch (IOException e) {
					logger.error("Exception while closing ZIP output stream", e);
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, StringEscapeUtils.escapeHtml(e.getMessage()));
				}				
			}
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doGet(request, response);
	}

	private Logger initLogging() {
		// Builds a name such as graph-yyyy-MM-dd-HH-mm-ss-SSS.log from the current time, down to
		// the millisecond.
		String name = String.format("%s-%s.log", "graph", FastDateFormat
				.getInstance("yyyy-MM-dd-HH-mm-ss-SSS").format(new Date()));

		ThreadContext.put("wfGraphLogFileName", name);

		return Logger.getLogger("IBIGraphServlet");

	}
}
