package com.cydetia.filesourceutil;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Contains the list of the possible formats of the values used in an MFD. These are used to make sure the populated values do not
 * exceed the limits indicated by these formats.
 * 
 */
public class IBIDatasourceMFDFieldFormats {

	/**
	 * Built at its declaration, while the other lists are built in the static block. Both run once
	 * at class load, in textual order, before any getter is called.
	 */
	private static Collection<String> ALPHAVARIABLE_FORMATS = new ArrayList<String>();
	private static Collection<String> ALPHANUMERIC_FORMATS;
	private static Collection<String> INTEGER_FORMATS;
	private static Collection<String> FLOAT_FORMATS;
	private static Collection<String> DOUBLE_FORMATS;
	private static Collection<String> DATE_FORMATS;

	static {
		// avar format from: A1V - A4093V (V means a variable length of the value assigned)
		for (int i = IBIDatasourceMFDFieldDataTypes.ALPHAVARIABLE_TYPE_MAX_SIZE; i >= 1; i--) {
			// Counts down from the size limit, so the list runs largest first: A4093V, A4092V, ...
			// A1V, 4093 entries in all.
			ALPHAVARIABLE_FORMATS.add("A" + i + "V");
		}
		// Alphanumeric format from: A1 - A256
		ALPHANUMERIC_FORMATS = new ArrayList<String>();
		for (int i = IBIDatasourceMFDFieldDataTypes.CHAR_TYPE_MAX_SIZE; i >= 1; i--) {
			ALPHANUMERIC_FORMATS.add("A" + i);
		}
		// Integer format from: I1 - I9
		INTEGER_FORMATS = new ArrayList<String>();
		for (int i = IBIDatasourceMFDFieldDataTypes.INTEGER_TYPE_MAX_SIZE; i >= 1; i--) {
			INTEGER_FORMATS.add("I" + i);
		}
		// Float format from: F1 - F9
		FLOAT_FORMATS = new ArrayList<String>();
		for (int i = IBIDatasourceMFDFieldDataTypes.FLOAT_TYPE_MAX_SIZE; i >= 1; i--) {
			// Every float format has two decimals: F9.2 down to F1.2. The widths come from
			// FLOAT_TYPE_MAX_SIZE.
			FLOAT_FORMATS.add("F" + i + ".2");
		}
		// Double format from: D1 - D15
		DOUBLE_FORMATS = new ArrayList<String>();
		for (int i = IBIDatasourceMFDFieldDataTypes.DOUBLE_TYPE_MAX_SIZE; i >= 1; i--) {
			DOUBLE_FORMATS.add("D" + i + ".2");
		}
		// Date format from: MDYY - WRDMTRYY
		DATE_FORMATS = new ArrayList<String>();
		// A fixed set of nine date formats, kept in insertion order.
		DATE_FORMATS.add("MDYY");
		DATE_FORMATS.add("MTDYY");
		DATE_FORMATS.add("DMYY");
		DATE_FORMATS.add("YYMD");
		DATE_FORMATS.add("YYMTD");
		DATE_FORMATS.add("DMTYY");
		DATE_FORMATS.add("DMTRYY");
		DATE_FORMATS.add("WDMTRYY");
		DATE_FORMATS.add("WRDMTRYY");
	}

	public static Collection<String> getAlphavariableFormats() {
		// Returns a copy so callers cannot change the shared static list. Each call copies all
		// 4093 entries.
		return new ArrayList<String>(ALPHAVARIABLE_FORMATS);
	}

	public static Collection<String> getAlphanumericFormats() {
		return new ArrayList<String>(ALPHANUMERIC_FORMATS);
	}

	public static Collection<String> getIntegerFormats() {
		return new ArrayList<String>(INTEGER_FORMATS);
	}

	public static Collection<String> getFloatFormats() {
		return new ArrayList<String>(FLOAT_FORMATS);
	}

	public static Collection<String> getDoubleFormats() {
		return new ArrayList<String>(DOUBLE_FORMATS);

	}

	public static Collection<String> getDateFormat() {
		return new ArrayList<String>(DATE_FORMATS);
	}
}
