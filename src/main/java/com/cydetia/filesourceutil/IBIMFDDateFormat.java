package com.cydetia.filesourceutil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class represent the date patterns associated with date fields
 * in the index/MFD file. Each pattern has its syntax to be applied for
 * the actual data file.
 */
public class IBIMFDDateFormat {
	/** Represents a date pattern of the form MMDDYY */
    public static final String MDYY = "MDYY";
    /** Represents a date pattern of the form MMMDDYY */
    public static final String MTDYY = "MTDYY";
    /** Represents a date pattern of the form DDMMYY */
    public static final String DMYY = "DMYY";
    /** Represents a date pattern of the form YYMMDD */
    public static final String YYMD = "YYMD";
    /** Represents a date pattern of the form YYMMMDD */
    public static final String YYMTD = "YYMTD";
    /** Represents a date pattern of the form DDMMMYY */
    public static final String DMTYY = "DMTYY";
    /** Represents a date pattern of the form DDMMMMMYY */
    public static final String DMTRYY = "DMTRYY";
    /** Represents a date pattern of the form WDDMMMMMYY */
    public static final String WDMTRYY = "WDMTRYY";
    /** Represents a date pattern of the form WRDDMMMMMYY */
    public static final String WRDMTRYY = "WRDMTRYY";
    
    /** Represents the field actual for a date field of MMDDYY pattern */
    public static final String MDYY_ACTUAL = "A8" + MDYY;
    /** Represents the field actual for a date field of MMMDDYY pattern */
    public static final String MTDYY_ACTUAL = "A8" + MDYY;
    /** Represents the field actual for a date field of DDMMYY pattern */
    public static final String DMYY_ACTUAL = "A8" + DMYY;
    /** Represents the field actual for a date field of YYMMDD pattern */
    public static final String YYMD_ACTUAL = "A8" + YYMD;
    /** Represents the field actual for a date field of YYMMMDD pattern */
    public static final String YYMTD_ACTUAL = "A8" + YYMD;
    /** Represents the field actual for a date field of DMTYY pattern */
    public static final String DMTYY_ACTUAL = "A8" + DMYY;
    /** Represents the field actual for a date field of DMTRYY pattern */
    public static final String DMTRYY_ACTUAL = "A8" + DMYY;
    /** Represents the field actual for a date field of WDMTRYY pattern */
    public static final String WDMTRYY_ACTUAL = "A8" + DMYY;
    /** Represents the field actual for a date field of WRDMTRYY pattern */
    public static final String WRDMTRYY_ACTUAL = "A8" + DMYY;
    
    /**
     * Pattern used to parse DATE_SAMPLE_STRING in getSampleDate. The two must stay in step, or the
     * parse fails and the sample falls back to the fixed text.
     */
    public static final String DEFAULT_JAVA_DATE_PATTERN = "MM/dd/yyyy";
    
    /** 
     * The sample date used to preview a date pattern, in the
     * DEFAULT_JAVA_DATE_PATTERN form. This string represents October 8, 1971!
     */ 
    public static final String DATE_SAMPLE_STRING = "10/08/1971";
    
    /**
     * Returns a date representing the sample date given the respective MFD pattern.
     * 
     * @param mfdDateFormat Date format as defined in MFD file.
     * @return String;
     */
    public static String getSampleDate(String mfdDateFormat)
    {
    	// Any failure ends in the fixed fallback text instead of an exception. This includes an
    	// unknown or null MFD format: a null pattern makes getJavaDateDisplayFormat throw on
    	// equals.
    	try
    	{
	    	// SimpleDateFormat holds mutable state, so new instances are built on every call
	    	// instead of shared statics.
	    	SimpleDateFormat inputDateFormat = new SimpleDateFormat(DEFAULT_JAVA_DATE_PATTERN);
	    	Date sampleDate = inputDateFormat.parse(DATE_SAMPLE_STRING);
	    	// Two-step lookup, MFD name to parse pattern to display pattern. For example, "MTDYY"
	    	// becomes "MMMddyyyy", then "MMM dd, yyyy", which gives "OCT 08, 1971" in an English
	    	// default locale.
	    	String javaDateFormat = getJavaDateFormat(mfdDateFormat);
	    	String javaDateDisplayFormat = getJavaDateDisplayFormat(javaDateFormat);
	    	SimpleDateFormat outputDateFormat = new SimpleDateFormat(javaDateDisplayFormat);
	        // Upper-casing turns month and weekday names into capitals, so "Oct" becomes "OCT".
	        return outputDateFormat.format(sampleDate).toUpperCase();
    	}
    	catch(Exception e)
    	{
    		return "Date Unkown";
    	}
    }

    /**
     * Retrieves and returns the respective field actual for date fields.
     * 
     * @param mfdDateFormat Date format as defined in MFD file.
     * @return String
     */
    public static String getDateFormatActual(String mfdDateFormat)
    {
    	// Matching is exact and case-sensitive, and a null argument throws NullPointerException.
    	// Each actual is "A8" plus a pattern name, for example "A8DMYY", and several names share
    	// one actual.
    	if(mfdDateFormat.equals(MDYY))
    		return MDYY_ACTUAL;
    	else if(mfdDateFormat.equals(MTDYY))
    		return MTDYY_ACTUAL;
    	else if(mfdDateFormat.equals(DMYY))
    		return DMYY_ACTUAL;
    	else if(mfdDateFormat.equals(YYMD))
    		return YYMD_ACTUAL;
    	else if(mfdDateFormat.equals(YYMTD))
    		return YYMTD_ACTUAL;
    	else if(mfdDateFormat.equals(DMTYY))
    		return DMTYY_ACTUAL;
    	else if(mfdDateFormat.equals(DMTRYY))
    		return DMTRYY_ACTUAL;
    	else if(mfdDateFormat.equals(WDMTRYY))
    		return WDMTRYY_ACTUAL;
    	else if(mfdDateFormat.equals(WRDMTRYY))
    		return WRDMTRYY_ACTUAL;
    	
    	// Unknown names give null, which callers must check.
    	return null;
    }

    /**
     * Returns date format that Java SimpleDateFormat understands.
     * 
     * @param mfdDateFormat String
     * @return String
     */
    public static String getJavaDateFormat(String mfdDateFormat)
    {
    	// Letters follow SimpleDateFormat: "MMM" is a short month name, "MMMMM" a full one, "EEE"
    	// a short weekday and "EEEEE" a full weekday. The year is always four digits despite the
    	// YY in the names.
    	if(mfdDateFormat.equals(MDYY))
    		return "MMddyyyy";
    	else if(mfdDateFormat.equals(MTDYY))
    		return "MMMddyyyy";
    	else if(mfdDateFormat.equals(DMYY))
    		return "ddMMyyyy";
    	else if(mfdDateFormat.equals(YYMD))
    		return "yyyyMMdd";
    	else if(mfdDateFormat.equals(YYMTD))
    		return "yyyyMMMdd";
    	else if(mfdDateFormat.equals(DMTYY))
    		return "ddMMMyyyy";    	
    	else if(mfdDateFormat.equals(DMTRYY))
    		return "ddMMMMMyyyy";
    	else if(mfdDateFormat.equals(WDMTRYY))
    		return "EEEddMMMMMyyyy";
    	else if(mfdDateFormat.equals(WRDMTRYY))
    		return "EEEEEddMMMMMyyyy";
    		
    	// Unknown names give null. getSampleDate turns that into its fallback text.
    	return null;
    }

    /**
     * Returns date format that Focus understands.
     * 
     * @param mfdDateFormat String
     * @return String
     */
    public static String getFocusDateStorageFormat(String mfdDateFormat)
    {
    	// The stored form is always numeric day, month and year. Month names and weekdays are
    	// dropped, so "WRDMTRYY" stores as "ddMMyyyy".
    	if(mfdDateFormat.equals(MDYY))
    		return "MMddyyyy";
    	else if(mfdDateFormat.equals(MTDYY))
    		return "MMddyyyy";
    	else if(mfdDateFormat.equals(DMYY))
    		return "ddMMyyyy";
    	else if(mfdDateFormat.equals(YYMD))
    		return "yyyyMMdd";
    	else if(mfdDateFormat.equals(YYMTD))
    		return "yyyyMMdd";
    	else if(mfdDateFormat.equals(DMTYY))
    		return "ddMMyyyy";    	
    	else if(mfdDateFormat.equals(DMTRYY))
    		return "ddMMyyyy";
    	else if(mfdDateFormat.equals(WDMTRYY))
    		return "ddMMyyyy";
    	else if(mfdDateFormat.equals(WRDMTRYY))
    		return "ddMMyyyy";
    		
    	return null;
    }

	/**
	 * This API changes date passed in to a format that is Focus known date format.
	 * 
	 * @param date String
	 * @param mfdDateFormat String
	 * @return String
	 */
	public static String getFocusDateStorageFormatted(String date, String mfdDateFormat) {
		// Both lookups accept the same nine names, so a non-null outputFormat implies a non-null
		// inputFormat.
		String inputFormat = getJavaDateFormat(mfdDateFormat);
		String outputFormat = getFocusDateStorageFormat(mfdDateFormat);
		if (outputFormat != null) {
			try {
				SimpleDateFormat inputDateFormat = new SimpleDateFormat(inputFormat);
				SimpleDateFormat outputDateFormat = new SimpleDateFormat(outputFormat);
				// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead
				// of failing. For example, DMTYY "08Oct1971" becomes "08101971" in an English
				// default locale.
				Date dateObj = inputDateFormat.parse(date);
				return outputDateFormat.format(dateObj).toUpperCase();
			} catch (Exception e) {
				// A parse failure and an unknown format both give an empty string, so callers
				// cannot tell them apart.
				e.printStackTrace();
				return "";
			}
		} 
		return "";
	}
    
	/**
	 * This API is responsible for returning the Java date format to be used
	 * for correctly displaying the date in question!
	 * 
	 * @param dateFormat String
	 * @return String
	 */
    public static String getJavaDateDisplayFormat(String dateFormat)
    {
    	// Keys are Java patterns as returned by getJavaDateFormat, not MFD names, and must match
    	// exactly. Other values give null, and null throws.
    	if(dateFormat.equals("MMddyyyy"))
    		return "MM/dd/yyyy";
    	else if(dateFormat.equals("MMMddyyyy"))
    		return "MMM dd, yyyy";
    	else if(dateFormat.equals("ddMMyyyy"))
    		return "dd/MM/yyyy";
    	else if(dateFormat.equals("yyyyMMdd"))
    		return "yyyy/MM/dd";
    	else if(dateFormat.equals("yyyyMMMdd"))
    		return "yyyy, MMM dd";
       	else if(dateFormat.equals("ddMMMyyyy"))
    		return "dd MMM, yyyy";
       	else if(dateFormat.equals("ddMMMMMyyyy"))
    		return "dd MMMMM, yyyy";
       	else if(dateFormat.equals("EEEddMMMMMyyyy"))
    		return "EEE, dd MMMMM yyyy";
       	else if(dateFormat.equals("EEEEEddMMMMMyyyy"))
    		return "EEEEE, dd MMMMM yyyy";
    	
    	return null;
    }
    
    /**
	 * This API is responsible for date passed in to a format that is Java
	 * date known display format.
	 * 
	 * @param date String
	 * @param dateFormat String
	 * @return String
	 */
	public static String getJavaDateFormatted(String date, String dateFormat) {
		// dateFormat both parses the input and selects the display pattern. For example,
		// "ddMMyyyy" with "08101971" gives "08/10/1971".
		String outputFormat = getJavaDateDisplayFormat(dateFormat);
		if (outputFormat != null) {
			try {
				SimpleDateFormat inputDateFormat = new SimpleDateFormat(dateFormat);
				SimpleDateFormat outputDateFormat = new SimpleDateFormat(outputFormat);
				Date dateObj = inputDateFormat.parse(date);
				return outputDateFormat.format(dateObj).toUpperCase();
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
		} 
		return "";
	}

}
