package com.cydetia.filesourceutil;

import ibi.client.web.common.datasource.IBI_DatasourceMFDFieldMetadata;

/**
 * Metadata of one field of a parsed data file. The same thing as
 * {@link IBI_DatasourceMFDFieldMetadata} under the name this package uses, so
 * that the rows of both parser sets can be used alike.
 */
public class IBIDatasourceMFDFieldMetadata extends IBI_DatasourceMFDFieldMetadata
{
	/**
	 * Adds no members; the parsers tell the metadata row from data rows by this array type.
	 */
	private static final long serialVersionUID = 3127618523458906271L;
}
