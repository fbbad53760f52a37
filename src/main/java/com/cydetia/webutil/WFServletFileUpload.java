/*
 * Parses a multipart servlet request into file items through the Commons FileUpload parent class,
 * then compares a form field with a token taken from request attributes. If they do not match,
 * every parsed item is deleted and the parse fails, so callers get either the full item list or an
 * exception.
 */
package com.cydetia.webutil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.commons.lang3.StringUtils;

/**
 * This generic class to be used for uploading files. This class would parse
 * request for upload and check the CSRF token.
 */
public class WFServletFileUpload extends ServletFileUpload {
	public WFServletFileUpload() {
		super();
	}

	public WFServletFileUpload(FileItemFactory fileItemFactory) {
		super(fileItemFactory);
	}

	public List<FileItem> parseRequest(HttpServletRequest request)
			throws FileUploadException {
		List<FileItem> list = super.parseRequest(new ServletRequestContext(
				request));
		String CSRFTokenName = (String) request
				.getAttribute("CSRFTokenName");
		String CSRFToken = (String) request
				.getAttribute("CSRFToken");
		// The check runs only when the CSRFToken attribute is non-blank. If it is null, empty or
		// whitespace, the parsed list is returned without any comparison.
		if (StringUtils.isNotBlank(CSRFToken)) {
			String formToken = WFMultipartRequestUtils.getParameter(list,
					CSRFTokenName);
			// A missing form field (null) and a different value are handled the same way. Each
			// item's stored data is deleted before throwing, so nothing written during parsing is
			// left behind for a rejected request.
			if (formToken == null || !CSRFToken.equals(formToken)) {
				for (FileItem item : list) {
					item.delete();
				}
				throw new FileUploadException("Invalid CSRF token");
			}
		}
		return list;
	}
}
