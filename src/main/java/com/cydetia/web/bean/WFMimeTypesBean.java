/*
 * Looks up the MIME type for a file extension by delegating to the IbiHtmlMimeTypes instance that
 * is obtained when the bean is created.
 */
package com.cydetia.web.bean;

import com.cydetia.staticcontentserver.IbiHtmlMimeTypes;

import java.io.Serializable;

/**
 * Just return mime types
 * 
 */
public final class WFMimeTypesBean implements Serializable {
	private static final long serialVersionUID = -4190049321794886446L;
	private final IbiHtmlMimeTypes minetypes = IbiHtmlMimeTypes.getInstance();

	public String getMimeType(final String ext) {
		return minetypes.getMimeType(ext);
	}

}
