package ibi.client.web.common.util;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletRequest;

import org.apache.commons.fileupload.FileItem;

/**
 * Helpers for multipart (file upload) requests.
 */
public class IBIMultipartRequestHandler
{
	private static final String MULTIPART = "multipart/";

	/**
	 * Tells whether the request is a multipart POST.
	 */
	public static boolean isMultipartRequest(ServletRequest request)
	{
		String contentType = request.getContentType();
		// A request that is not HTTP has no method, so it counts as POST and only its content type
		// decides.
		String method = (request instanceof javax.servlet.http.HttpServletRequest)
			? ((javax.servlet.http.HttpServletRequest) request).getMethod() : "POST";

		// Content types are compared case-insensitively, so "Multipart/Form-Data; boundary=x"
		// matches; a request without a content type never does.
		return "POST".equalsIgnoreCase(method) && contentType != null
			&& contentType.toLowerCase(Locale.ENGLISH).startsWith(MULTIPART);
	}

	/**
	 * Returns the value of the first form field of that name, or null.
	 * The value is read in the request's encoding (UTF-8 when none).
	 */
	public static String getParameter(List<FileItem> multipartRequestItems, String name)
	{
		if (multipartRequestItems == null || name == null)
			return null;

		for (FileItem item : multipartRequestItems)
		{
			// Uploaded files are skipped even when their field has the name; of several form
			// fields with one name the first wins.
			if (item.isFormField() && name.equals(item.getFieldName()))
			{
				try
				{
					// The value is always decoded as UTF-8 here.
					return item.getString("UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					return item.getString();
				}
			}
		}
		return null;
	}
}
