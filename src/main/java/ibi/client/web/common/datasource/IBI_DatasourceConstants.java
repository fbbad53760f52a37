package ibi.client.web.common.datasource;

/**
 * This class has all datasource related constants.
 */
public class IBI_DatasourceConstants {

	/** The Constant MDF_FIELD_NAME_MAX_LENGTH. */
	public static final int MDF_FIELD_NAME_MAX_LENGTH = 50;

	/** The Constant MDF_FIELD_ALIAS_MAX_LENGTH. */
	public static final int MDF_FIELD_ALIAS_MAX_LENGTH = 50;

	/** The Constant MDF_FILE_NAME_MAX_LENGTH. */
	public static final int MDF_FILE_NAME_MAX_LENGTH = MDF_FIELD_NAME_MAX_LENGTH;

	/** The Constant MF_FILE_EXTENTION. */
	public static final String MF_FILE_EXTENTION = "mas";

	/** The Constant DF_FILE_EXTENTION. */
	public static final String DF_FILE_EXTENTION = "txt";

	/** The Constant AF_FILE_EXTENTION. */
	public static final String AF_FILE_EXTENTION = "acx";

	/* MF Related Items */
	/** MF File. */
	public static final String MF_FILE_FILENAME = "FILENAME";

	/** The Constant MF_FILE_SUFFIX. */
	public static final String MF_FILE_SUFFIX = "SUFFIX";

	/** The Constant MF_FILE_SUFFIX_DEFAULT. */
	public static final String MF_FILE_SUFFIX_DEFAULT = "DFIX";

	/** The Constant MF_FILE_DATASET. */
	public static final String MF_FILE_DATASET = "DATASET";

	/** Segment in the MF. */
	public static final String MF_FILE_SEGMENT = "SEGMENT";

	/** The Constant MF_FILE_SEGTYPE. */
	public static final String MF_FILE_SEGTYPE = "SEGTYPE";

	/** The Constant MF_FILE_FIELDNAME. */
	public static final String MF_FILE_FIELDNAME = "FIELDNAME";

	/** The Constant MF_FILE_ALIAS. */
	public static final String MF_FILE_ALIAS = "ALIAS";

	/** The Constant MF_FILE_USAGE. */
	public static final String MF_FILE_USAGE = "USAGE";

	/** The Constant MF_FILE_ACTUAL. */
	public static final String MF_FILE_ACTUAL = "ACTUAL";

	/* AF Related Items */
	/** AF Segment Name. */
	public static final String AF_FILE_SEGNAME = "SEGNAME";

	/** The Constant AF_FILE_SEGNAME_DEFAULT. */
	public static final String AF_FILE_SEGNAME_DEFAULT = MF_FILE_SUFFIX_DEFAULT;

	/** The Constant AF_FILE_DELIMITER. */
	public static final String AF_FILE_DELIMITER = "DELIMITER";

	/** AF Delimiter Default. */
	public static final String AF_FILE_DELIMITER_DEFAULT = "TAB";

	/** The Constant AF_FILE_HEADER. */
	public static final String AF_FILE_HEADER = "HEADER";

	/** The Constant AF_FILE_HEADER_NO. */
	public static final String AF_FILE_HEADER_NO = "NO";

	/** The Constant AF_FILE_HEADER_YES. */
	public static final String AF_FILE_HEADER_YES = "YES";

	/** The Constant AF_FILE_HEADER_DEFAULT. */
	public static final String AF_FILE_HEADER_DEFAULT = AF_FILE_HEADER_NO;

}
