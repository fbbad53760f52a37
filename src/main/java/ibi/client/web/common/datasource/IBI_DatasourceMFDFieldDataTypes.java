package ibi.client.web.common.datasource;

/**
 * Possible data types for an MFD field.
 */
public class IBI_DatasourceMFDFieldDataTypes {

	/** The Constant ALPHAVARIABLE_TYPE. */
	public static final String ALPHAVARIABLE_TYPE = "avar";

	/** The Constant ALPHAVARIABLE_TYPE_MAX_SIZE. */
	public static final int ALPHAVARIABLE_TYPE_MAX_SIZE = 4093;

	/** The Constant ALPHAVARIABLE_DEFAULT_FORMAT. */
	public static final String ALPHAVARIABLE_DEFAULT_FORMAT = "A250V";

	/** The Constant ALPHAVARIABLE_DEFAULT_ACTUAL. */
	public static final String ALPHAVARIABLE_DEFAULT_ACTUAL = "A" + (ALPHAVARIABLE_TYPE_MAX_SIZE) + "V";

	// ------------

	/** The Constant CHAR_TYPE. */
	public static final String CHAR_TYPE = "char";

	/** The Constant CHAR_TYPE_MAX_SIZE. */
	public static final int CHAR_TYPE_MAX_SIZE = 256;

	/** The Constant CHAR_DEFAULT_FORMAT. */
	public static final String CHAR_DEFAULT_FORMAT = "A50";

	/** The Constant CHAR_DEFAULT_ACTUAL. */
	public static final String CHAR_DEFAULT_ACTUAL = "A" + (CHAR_TYPE_MAX_SIZE);

	// ------------

	/** The Constant INTEGER_TYPE. */
	public static final String INTEGER_TYPE = "int";

	/** The Constant INTEGER_TYPE_MAX_SIZE. */
	public static final int INTEGER_TYPE_MAX_SIZE = 9;

	/** The Constant INTEGER_DEFAULT_FORMAT. */
	public static final String INTEGER_DEFAULT_FORMAT = "I6";

	/** The Constant INTEGER_DEFAULT_ACTUAL. */
	public static final String INTEGER_DEFAULT_ACTUAL = "A" + (INTEGER_TYPE_MAX_SIZE);

	// ---------------

	/** The Constant FLOAT_TYPE. */
	public static final String FLOAT_TYPE = "float";

	/** The Constant FLOAT_TYPE_MAX_SIZE. */
	public static final int FLOAT_TYPE_MAX_SIZE = 9;

	/** The Constant FLOAT_DEFAULT_FORMAT. */
	public static final String FLOAT_DEFAULT_FORMAT = "F6.2";

	/** The Constant FLOAT_DEFAULT_ACTUAL. */
	public static final String FLOAT_DEFAULT_ACTUAL = "A" + (FLOAT_TYPE_MAX_SIZE);

	// -------------

	/** The Constant DOUBLE_TYPE. */
	public static final String DOUBLE_TYPE = "double";

	/** The Constant DOUBLE_TYPE_MAX_SIZE. */
	public static final int DOUBLE_TYPE_MAX_SIZE = 15;

	/** The Constant DOUBLE_DEFAULT_FORMAT. */
	public static final String DOUBLE_DEFAULT_FORMAT = "D12.2";

	/** The Constant DOUBLE_DEFAULT_ACTUAL. */
	public static final String DOUBLE_DEFAULT_ACTUAL = "A" + (DOUBLE_TYPE_MAX_SIZE);

	// --------------

	/** The Constant DATE_TYPE. */
	public static final String DATE_TYPE = "date";

	/**
	 * Prefix of the actual format of an MFD DATE.
	 */
	public static final String MFD_DATE_FORMAT_ACTUAL_PREFIX = "A8";

	/** The Constant DATE_DEFAULT_FORMAT. */
	public static final String DATE_DEFAULT_FORMAT = IBI_MFDDateFormat.MDYY;

	/** The Constant DATE_DEFAULT_ACTUAL. */
	public static final String DATE_DEFAULT_ACTUAL = IBI_MFDDateFormat.getDateFormatActual(DATE_DEFAULT_FORMAT);

}
