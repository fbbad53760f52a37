package com.cydetia.webutil;

import ibi.client.web.common.util.IBIMultipartRequestHandler;

import java.util.List;

import org.apache.commons.fileupload.FileItem;

/**
 * Helpers for the items of a parsed multipart request.
 */
public class WFMultipartRequestUtils {

	/**
	 * Returns the value of the first form field of that name, or null.
	 */
	public static String getParameter(List<FileItem> items, String name) {
		// Delegates unchanged to IBIMultipartRequestHandler.getParameter.
		return IBIMultipartRequestHandler.getParameter(items, name);
	}
}
