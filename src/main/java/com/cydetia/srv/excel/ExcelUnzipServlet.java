/*
 * Accepts a ZIP archive as the raw POST body and answers with a plain-text multipart MIME document
 * built by ZipToMime, which writes XML entries as indented text and all other entries as Base64.
 */
package com.cydetia.srv.excel;

import com.cydetia.util.StringEscapeUtils;

import ibi.nls.IBInls;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ExcelUnzipServlet extends HttpServlet {

	private static final long serialVersionUID = 6284035247734745440L;
	private static Logger logger = Logger.getLogger(ExcelUnzipServlet.class);

	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		response.setContentType("text/plain");

		ServletOutputStream out = response.getOutputStream();
		InputStream in = request.getInputStream();
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(in));
		
		ZipToMime ztm = null;
		try {
			// IBInls.getEncoding() picks the charset that PrettyPrintXML writes XML parts in; the
			// MIME header lines are always written as UTF-8.
			ztm = new ZipToMime(zis, out, IBInls.getEncoding());
			ztm.createMimeComponents();
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);
			// The message is HTML-escaped because it can appear in the container's HTML error
			// page.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, StringEscapeUtils.escapeHtml(e.getMessage()));
		} finally {
			if (ztm != null) {
				try {
					ztm.close();
				} catch (IOException err) {
					// A failure while closing only sets the status and sends no error body.
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}				
			}
		}
		
		in.close();
		out.close();
	}
}
