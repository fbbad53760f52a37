package ibi.client.web.common.datasource;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps the approved formats of MFD fields.
 */
public class IBI_DatasourceMFDFieldFormats {

	/** Formats for each datatype. */
	private static Collection<String> ALPHAVARIABLE_FORMATS = new ArrayList<String>();
	static {
		// Counting down keeps the list widest first, from "A4093V" to "A1V", giving 4093 entries
		// in all.
		for (int i = IBI_DatasourceMFDFieldDataTypes.ALPHAVARIABLE_TYPE_MAX_SIZE; i >= 1; i--) {
			ALPHAVARIABLE_FORMATS.add("A" + i + "V");
		}
	}

	/** The ALPHANUMERIC formats. */
	private static Collection<String> ALPHANUMERIC_FORMATS;
	static {
		ALPHANUMERIC_FORMATS = new ArrayList<String>();
		// Same descending order as the other lists, so "A256" comes first and "A1" last.
		for (int i = IBI_DatasourceMFDFieldDataTypes.CHAR_TYPE_MAX_SIZE; i >= 1; i--) {
			ALPHANUMERIC_FORMATS.add("A" + i);
		}
	}

	/** The INTEGER formats. */
	private static Collection<String> INTEGER_FORMATS;
	static {
		INTEGER_FORMATS = new ArrayList<String>();
		for (int i = IBI_DatasourceMFDFieldDataTypes.INTEGER_TYPE_MAX_SIZE; i >= 1; i--) {
			INTEGER_FORMATS.add("I" + i);
		}
	}

	/** The FLOAT formats. */
	private static Collection<String> FLOAT_FORMATS;
	static {
		FLOAT_FORMATS = new ArrayList<String>();
		for (int i = IBI_DatasourceMFDFieldDataTypes.FLOAT_TYPE_MAX_SIZE; i >= 1; i--) {
			// Every width keeps two decimals, so a maximum of 9 yields "F9.2" down to "F1.2".
			FLOAT_FORMATS.add("F" + i + ".2");
		}
	}

	/** The DOUBLE formats. */
	private static Collection<String> DOUBLE_FORMATS;
	static {
		DOUBLE_FORMATS = new ArrayList<String>();
		for (int i = IBI_DatasourceMFDFieldDataTypes.DOUBLE_TYPE_MAX_SIZE; i >= 1; i--) {
			DOUBLE_FORMATS.add("D" + i + ".2");
		}
	}

	/** The date formats. */
	private static Collection<String> DATE_FORMATS;
	static {
		DATE_FORMATS = new ArrayList<String>();
		// Callers see the formats in insertion order, and MDYY comes first, matching the default
		// date format.
		DATE_FORMATS.add(IBI_MFDDateFormat.MDYY);
		DATE_FORMATS.add(IBI_MFDDateFormat.MTDYY);
		DATE_FORMATS.add(IBI_MFDDateFormat.DMYY);
		DATE_FORMATS.add(IBI_MFDDateFormat.YYMD);
		DATE_FORMATS.add(IBI_MFDDateFormat.YYMTD);
		DATE_FORMATS.add(IBI_MFDDateFormat.DMTYY);
		DATE_FORMATS.add(IBI_MFDDateFormat.DMTRYY);
		DATE_FORMATS.add(IBI_MFDDateFormat.WDMTRYY);
		DATE_FORMATS.add(IBI_MFDDateFormat.WRDMTRYY);
	}

	/**
	 * Gets the alphavariable formats.
	 * 
	 * @return the alphavariable formats
	 */
	public static Collection<String> getAlphavariableFormats() {
		// A copy is returned so callers can change their list without altering the shared static
		// one.
		return new ArrayList<String>(ALPHAVARIABLE_FORMATS);
	}

	/**
	 * Gets the alphanumeric formats.
	 * 
	 * @return the alphanumeric formats
	 */
	public static Collection<String> getAlphanumericFormats() {
		return new ArrayList<String>(ALPHANUMERIC_FORMATS);
	}

	/**
	 * Gets the integer formats.
	 * 
	 * @return the integer formats
	 */
	public static Collection<String> getIntegerFormats() {
		return new ArrayList<String>(INTEGER_FORMATS);
	}

	/**
	 * Gets the float formats.
	 * 
	 * @return the float formats
	 */
	public static Collection<String> getFloatFormats() {
		return new ArrayList<String>(FLOAT_FORMATS);
	}

	/**
	 * Gets the double formats.
	 * 
	 * @return the double formats
	 */
	public static Collection<String> getDoubleFormats() {
		return new ArrayList<String>(DOUBLE_FORMATS);
	}

	/**
	 * Gets the date format.
	 * 
	 * @return the date format
	 */
	public static Collection<String> getDateFormat() {
		return new ArrayList<String>(DATE_FORMATS);
	}

}
