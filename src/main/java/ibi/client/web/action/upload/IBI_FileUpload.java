package ibi.client.web.action.upload;

import ibi.client.web.action.IBIAbstractClientAction;

import java.util.List;

import org.apache.commons.fileupload.FileItem;

/**
 * Base of the actions that handle a multipart (file upload) request: holds
 * the parsed items of the request.
 */
public abstract class IBI_FileUpload extends IBIAbstractClientAction {

	/** Name of the file field that holds the uploaded source. */
	public static final String UPLOAD_SOURCE_FIELD_NAME = "IBI_UPLOAD_SOURCE";

	/**
	 * Set by the controller before actionPerformed. While it is null, getUploadSource returns
	 * null.
	 */
	private List<FileItem> multipartRequestItems;

	public List<FileItem> getMultipartRequestItems() {
		return multipartRequestItems;
	}

	public void setMultipartRequestItems(List<FileItem> multipartRequestItems) {
		this.multipartRequestItems = multipartRequestItems;
	}

	/**
	 * Returns the uploaded file of the field IBI_UPLOAD_SOURCE, or null when
	 * the request has none.
	 */
	protected FileItem getUploadSource() {
		if (multipartRequestItems != null) {
			for (FileItem item : multipartRequestItems) {
				// Skips form fields and file inputs left empty (no file name). The first matching
				// item wins.
				if (!item.isFormField() && UPLOAD_SOURCE_FIELD_NAME.equals(item.getFieldName())
						&& item.getName() != null && item.getName().length() > 0) {
					return item;
				}
			}
		}
		return null;
	}
}
