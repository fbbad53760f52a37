package ibi.client.web.common.datasource;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * MFD Date related utilities.
 */
public class IBI_MFDDateFormat {

	//
	// Format-related constants
	//
	public static final String MDYY = "MDYY", MTDYY = "MTDYY", DMYY = "DMYY", YYMD = "YYMD", YYMTD = "YYMTD", DMTYY = "DMTYY", DMTRYY = "DMTRYY",
			WDMTRYY = "WDMTRYY", WRDMTRYY = "WRDMTRYY";

	//
	// Actual-related constants
	//

	public static final String MDYY_ACTUAL = "A8MDYY", MTDYY_ACTUAL = "A8MDYY", DMYY_ACTUAL = "A8DMYY", YYMD_ACTUAL = "A8YYMD", YYMTD_ACTUAL = "A8YYMD", DMTYY_ACTUAL = "A8DMYY", DMTRYY_ACTUAL = "A8DMYY", WDMTRYY_ACTUAL = "A8DMYY",
			WRDMTRYY_ACTUAL = "A8DMYY";

	/** The default java date pattern. */
	public static final String DEFAULT_JAVA_DATE_PATTERN = "MM/dd/yyyy";

	/** The date sample string. */
	public static final String DATE_SAMPLE_STRING = "10/08/1971";

	/**
	 * Returns a sample Date for a particular format. Use this as presentation
	 * reference to prompt user for formats.
	 * 
	 * @param mfdDateFormat
	 *            the mfd date format
	 * @return the sample date
	 */
	public static String getSampleDate(String mfdDateFormat) {

		// Any failure, including an unknown or null format, returns "Date Unkown" instead of
		// throwing.
		try {
			SimpleDateFormat inputDateFormat = new SimpleDateFormat(DEFAULT_JAVA_DATE_PATTERN);
			// The sample string is parsed month first, using the default pattern.
			Date sampleDate = inputDateFormat.parse(DATE_SAMPLE_STRING);
			String javaDateFormat = IBI_MFDDateFormat.getJavaDateFormat(mfdDateFormat);

			String javaDateDisplayFormat = IBI_MFDDateFormat.getJavaDateDisplayFormat(javaDateFormat);
			SimpleDateFormat outputDateFormat = new SimpleDateFormat(javaDateDisplayFormat);

			// Month and weekday names follow the default locale and are upper-cased.
			return outputDateFormat.format(sampleDate).toUpperCase();

		} catch (Exception pe) {
			return "Date Unkown";
		}
	}

	// -------------------------------------------------------------------------

	/**
	 * Gets the date format actual.
	 * 
	 * @param mfdDateFormat
	 *            the mfd date format
	 * @return the date format actual
	 */
	public static String getDateFormatActual(String mfdDateFormat) {
		// Unknown formats return null, and a null argument throws. Text-month and weekday formats
		// share the actual code for their day order, so MTDYY gives A8MDYY and DMTRYY gives
		// A8DMYY.
		if (mfdDateFormat.equals(MDYY))
			return IBI_MFDDateFormat.MDYY_ACTUAL;
		if (mfdDateFormat.equals(MTDYY))
			return IBI_MFDDateFormat.MDYY_ACTUAL;
		if (mfdDateFormat.equals(DMYY))
			return IBI_MFDDateFormat.DMYY_ACTUAL;
		if (mfdDateFormat.equals(YYMD))
			return IBI_MFDDateFormat.YYMD_ACTUAL;
		if (mfdDateFormat.equals(YYMTD))
			return IBI_MFDDateFormat.YYMTD_ACTUAL;
		if (mfdDateFormat.equals(DMTYY))
			return IBI_MFDDateFormat.DMYY_ACTUAL;
		if (mfdDateFormat.equals(DMTRYY))
			return IBI_MFDDateFormat.DMYY_ACTUAL;
		if (mfdDateFormat.equals(WDMTRYY))
			return IBI_MFDDateFormat.DMYY_ACTUAL;
		if (mfdDateFormat.equals(WRDMTRYY))
			return IBI_MFDDateFormat.DMYY_ACTUAL;

		return null;
	}

	// -----------------

	/**
	 * Gets the java date format.
	 * 
	 * @param mfdDateFormat
	 *            the mfd date format
	 * @return the java date format
	 */
	public static String getJavaDateFormat(String mfdDateFormat) {
		// MT gives MMM, MTR gives MMMMM, W gives EEE and WR gives EEEEE. The patterns have no
		// separators between fields.
		if (mfdDateFormat.equals(MDYY))
			return "MMddyyyy";
		if (mfdDateFormat.equals(MTDYY))
			return "MMMddyyyy";
		if (mfdDateFormat.equals(DMYY))
			return "ddMMyyyy";
		if (mfdDateFormat.equals(YYMD))
			return "yyyyMMdd";
		if (mfdDateFormat.equals(YYMTD))
			return "yyyyMMMdd";
		if (mfdDateFormat.equals(DMTYY))
			return "ddMMMyyyy";
		if (mfdDateFormat.equals(DMTRYY))
			return "ddMMMMMyyyy";
		if (mfdDateFormat.equals(WDMTRYY))
			return "EEEddMMMMMyyyy";
		if (mfdDateFormat.equals(WRDMTRYY))
			return "EEEEEddMMMMMyyyy";

		return null;
	}

	// -----------------

	/**
	 * Returns the numeric focus storage pattern ('MMddyyyy', 'ddMMyyyy' or
	 * 'yyyyMMdd') for a given mfd format.
	 * 
	 * @param mfdDateFormat
	 *            the mfd date format
	 * @return the focus date storage format
	 */
	public static String getFocusDateStorageFormat(String mfdDateFormat) {
		// Only three numeric orders come back, so month names and weekdays are not kept in
		// storage.
		if (mfdDateFormat.equals(MDYY))
			return "MMddyyyy";
		if (mfdDateFormat.equals(MTDYY))
			return "MMddyyyy";
		if (mfdDateFormat.equals(DMYY))
			return "ddMMyyyy";
		if (mfdDateFormat.equals(YYMD))
			return "yyyyMMdd";
		if (mfdDateFormat.equals(YYMTD))
			return "yyyyMMdd";
		if (mfdDateFormat.equals(DMTYY))
			return "ddMMyyyy";
		if (mfdDateFormat.equals(DMTRYY))
			return "ddMMyyyy";
		if (mfdDateFormat.equals(WDMTRYY))
			return "ddMMyyyy";
		if (mfdDateFormat.equals(WRDMTRYY))
			return "ddMMyyyy";

		return null;
	}

	// -----------------

	/**
	 * Converts a date given in the java pattern of the mfd format into the
	 * focus storage pattern of that format. Returns an empty string for an
	 * unknown format or an unparsable date.
	 * 
	 * @param date
	 *            the date
	 * @param mfdDateFormat
	 *            the mfd date format
	 * @return the focus date storage formatted
	 */
	public static String getFocusDateStorageFormatted(String date, String mfdDateFormat) {
		// With YYMTD and an English default locale, "2019Jan05" is read as yyyyMMMdd and returned
		// as "20190105".
		String inputFormat = getJavaDateFormat(mfdDateFormat);
		String outputFormat = getFocusDateStorageFormat(mfdDateFormat);

		// Only outputFormat is checked. Both lookups recognize the same format names, so they are
		// null together.
		if (null != outputFormat) {

			try {
				SimpleDateFormat inputDateFormat = new SimpleDateFormat(inputFormat);
				SimpleDateFormat outputDateFormat = new SimpleDateFormat(outputFormat);

				Date dateObj = inputDateFormat.parse(date);
				return outputDateFormat.format(dateObj).toUpperCase();

			} catch (Exception pe) {
				// A parse failure is printed and returns "", the same result as an unknown format.
				pe.printStackTrace();
				return "";
			}

		} else {
			return "";
		}

	}

	// -------------------------------------------------------

	/**
	 * Java display format.
	 * 
	 * @param dateFormat
	 *            the date format
	 * @return the java date display format
	 */
	public static String getJavaDateDisplayFormat(String dateFormat) {

		// Keys are exactly the patterns getJavaDateFormat returns. Anything else gives null, and a
		// null argument throws.
		if (dateFormat.equals("MMddyyyy"))
			return "MM/dd/yyyy";

		if (dateFormat.equals("MMMddyyyy"))
			return "MMM dd, yyyy";

		if (dateFormat.equals("ddMMyyyy"))
			return "dd/MM/yyyy";

		if (dateFormat.equals("yyyyMMdd"))
			return "yyyy/MM/dd";

		if (dateFormat.equals("yyyyMMMdd"))
			return "yyyy, MMM dd";

		if (dateFormat.equals("ddMMMyyyy"))
			return "dd MMM, yyyy";

		if (dateFormat.equals("ddMMMMMyyyy"))
			return "dd MMMMM, yyyy";

		if (dateFormat.equals("EEEddMMMMMyyyy"))
			return "EEE, dd MMMMM yyyy";

		if (dateFormat.equals("EEEEEddMMMMMyyyy"))
			return "EEEEE, dd MMMMM yyyy";

		return null;
	}

	// -----------------

	/**
	 * Converts a date given in the java pattern into its display pattern.
	 * Returns an empty string for an unknown pattern or an unparsable date.
	 * 
	 * @param date
	 *            the date
	 * @param dateFormat
	 *            the date format
	 * @return the java date formatted
	 */
	public static String getJavaDateFormatted(String date, String dateFormat) {
		// ("05012019", "ddMMyyyy") gives "05/01/2019". SimpleDateFormat is lenient by default, so
		// an out-of-range field such as month 13 rolls into the next year instead of failing.
		String outputFormat = getJavaDateDisplayFormat(dateFormat);

		if (null != outputFormat) {

			try {
				SimpleDateFormat inputDateFormat = new SimpleDateFormat(dateFormat);
				SimpleDateFormat outputDateFormat = new SimpleDateFormat(outputFormat);

				Date dateObj = inputDateFormat.parse(date);
				return outputDateFormat.format(dateObj).toUpperCase();

			} catch (Exception pe) {
				pe.printStackTrace();
				return "";
			}

		} else {
			return "";
		}

	}

}
