package com.cydetia.filesourceutil;

/**
 * This class contains the all definitions and default values used for the different formats used can be handled by an MFD
 * {@link IBIDatasourceMFDFieldMetadata} entry.
 * 
 */
public class IBIDatasourceMFDFieldDataTypes {

	/* Variable format Alphavariable, followed by "V" */
	/**
	 * The type name
	 */
	public static final String ALPHAVARIABLE_TYPE = "avar";

	/**
	 * The maximum length
	 */
	public static final int ALPHAVARIABLE_TYPE_MAX_SIZE = 4093;

	/**
	 * The default format
	 */
	public static final String ALPHAVARIABLE_DEFAULT_FORMAT = "A250V";

	/**
	 * The default actual type
	 */
	public static final String ALPHAVARIABLE_DEFAULT_ACTUAL = "A" + ALPHAVARIABLE_TYPE_MAX_SIZE + "V";

	/* Variable format Alphanumeric */

	/**
	 * The type name
	 */
	public static final String CHAR_TYPE = "char";

	/**
	 * The maximum length
	 */
	public static final int CHAR_TYPE_MAX_SIZE = 256;

	/**
	 * The default format
	 */
	public static final String CHAR_DEFAULT_FORMAT = "A50";

	/**
	 * The default actual type
	 */
	public static final String CHAR_DEFAULT_ACTUAL = "A" + CHAR_TYPE_MAX_SIZE;

	/* Variable format Integer */

	/**
	 * The type name
	 */
	public static final String INTEGER_TYPE = "int";

	/**
	 * The maximum length
	 */
	public static final int INTEGER_TYPE_MAX_SIZE = 9;

	/**
	 * The default format
	 */
	public static final String INTEGER_DEFAULT_FORMAT = "I6";

	/**
	 * The default actual type
	 */
	public static final String INTEGER_DEFAULT_ACTUAL = "A" + INTEGER_TYPE_MAX_SIZE;

	/* Variable format Floating Point */

	/**
	 * The type name
	 */
	public static final String FLOAT_TYPE = "float";

	/**
	 * The maximum length
	 */
	public static final int FLOAT_TYPE_MAX_SIZE = 9;

	/**
	 * The default format
	 */
	public static final String FLOAT_DEFAULT_FORMAT = "F6.2"; // .2 default

	/**
	 * The default actual type
	 */
	public static final String FLOAT_DEFAULT_ACTUAL = "A" + FLOAT_TYPE_MAX_SIZE;

	/* Variable format Floating Point Double Precision */

	/**
	 * The type name
	 */
	public static final String DOUBLE_TYPE = "double";

	/**
	 * The maximum length
	 */
	public static final int DOUBLE_TYPE_MAX_SIZE = 15;

	/**
	 * The default format
	 */
	public static final String DOUBLE_DEFAULT_FORMAT = "D12.2"; // .2 default

	/**
	 * The default actual type
	 */
	public static final String DOUBLE_DEFAULT_ACTUAL = "A" + DOUBLE_TYPE_MAX_SIZE;

	/* Variable format Date */

	/**
	 * The type name
	 */
	public static final String DATE_TYPE = "date";

	/**
	 * The MFD prefix for the actual date
	 */
	public static final String MFD_DATE_FORMAT_ACTUAL_PREFIX = "A8";

	/**
	 * The default format
	 */
	public static final String DATE_DEFAULT_FORMAT = "MDYY";

	/**
	 * The default actual type
	 */
	public static final String DATE_DEFAULT_ACTUAL = IBIMFDDateFormat.getDateFormatActual(DATE_DEFAULT_FORMAT);

}
