package com.cydetia.filesourceutil;

/**
 * Constants used for the datasource master, data and access files.
 * 
 */
public class IBIDatasourceConstants {

	// MDF VARIABLES

	/**
	 * The field name max length
	 */
	public static final int MDF_FIELD_NAME_MAX_LENGTH = 50;

	/**
	 * The field alias max length
	 */
	public static final int MDF_FIELD_ALIAS_MAX_LENGTH = 50;

	/**
	 * The MDF file name max length
	 */
	public static final int MDF_FILE_NAME_MAX_LENGTH = 50;

	/**
	 * File extension for the MDF file
	 */
	public static final String MF_FILE_EXTENTION = "mas";

	/**
	 * File extension for the DF file
	 */
	public static final String DF_FILE_EXTENTION = "txt";

	/**
	 * File extension for the ACX file
	 */
	public static final String AF_FILE_EXTENTION = "acx";

	/**
	 * Tag for the Filename field
	 */
	public static final String MF_FILE_FILENAME = "FILENAME";

	/**
	 * The suffix tag
	 */
	public static final String MF_FILE_SUFFIX = "SUFFIX";

	/**
	 * The default suffix
	 */
	public static final String MF_FILE_SUFFIX_DEFAULT = "DFIX";

	/**
	 * The dataset tag
	 */
	public static final String MF_FILE_DATASET = "DATASET";

	/**
	 * The segment tag
	 */
	public static final String MF_FILE_SEGMENT = "SEGMENT";

	/**
	 * The segment type tag
	 */
	public static final String MF_FILE_SEGTYPE = "SEGTYPE";

	/**
	 * The field name tag
	 */
	public static final String MF_FILE_FIELDNAME = "FIELDNAME";

	/**
	 * The alias tag
	 */
	public static final String MF_FILE_ALIAS = "ALIAS";

	/**
	 * The usage type tag
	 */
	public static final String MF_FILE_USAGE = "USAGE";

	/**
	 * The actual type tag
	 */
	public static final String MF_FILE_ACTUAL = "ACTUAL";

	// ACX VARIABLES

	/**
	 * The segment name tag
	 */
	public static final String AF_FILE_SEGNAME = "SEGNAME";

	/**
	 * The default segment name.
	 */
	public static final String AF_FILE_SEGNAME_DEFAULT = "DFIX";

	/**
	 * The delimiter tag
	 */
	public static final String AF_FILE_DELIMITER = "DELIMITER";

	/**
	 * The default delimiter
	 */
	public static final String AF_FILE_DELIMITER_DEFAULT = "TAB";

	/**
	 * The header definition tag
	 */
	public static final String AF_FILE_HEADER = "HEADER";

	/**
	 * The No value for the header definition
	 */
	public static final String AF_FILE_HEADER_NO = "NO";

	/**
	 * The Yes value for the header definition
	 */
	public static final String AF_FILE_HEADER_YES = "YES";

	/**
	 * The default value for the header definition
	 */
	public static final String AF_FILE_HEADER_DEFAULT = "NO";
}
