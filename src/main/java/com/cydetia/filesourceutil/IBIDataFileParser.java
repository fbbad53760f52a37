package com.cydetia.filesourceutil;

import java.io.InputStream;
import java.util.Collection;

/**
 * Abstract class used to serve as the parent class to to specialized implementations like
 * {@link IBICSVDataFileParser} or {@link IBIExcelSpreadsheetFileParser}
 *
 * 
 */
public abstract class IBIDataFileParser {

	/**
	 * Kept as the given reference and read by subclasses through getInputStream; this class
	 * neither opens, resets nor closes it.
	 */
	private InputStream inputStream;
	/**
	 * Left at Java's default of false, the same starting value as extended.
	 */
	private boolean fieldNamesOnFirstRow;
	private boolean extended = false;

	/**
	 * Constructs a {@link IBIDataFileParser} instance with the {@code inputStream} parameter being the source with the data to be
	 * extracted for further manipulation for use in an MFD and AFD.
	 * 
	 * @param inputStream
	 *            the Input Stream source containing the data obtained parsed.
	 */
	public IBIDataFileParser(InputStream inputStream) {
		// No null check here, so a null stream is stored as given.
		this.inputStream = inputStream;
	}

	/**
	 * Returns the Input Stream instance encapsulated by the implementation.
	 * 
	 * @return the {@link InputStream} instance
	 */
	protected InputStream getInputStream() {
		// Returns the shared instance, so every read through it advances the one stream position.
		return inputStream;
	}

	/**
	 * Checks if the {@link IBIDataFileParser} instance is extended.
	 * 
	 * @return {@code true} if is an extended implementation; otherwise returns {@code false}
	 */
	public boolean isExtended() {
		return extended;
	}

	/**
	 * Sets the extended flag, which defaults to {@code false}.
	 * 
	 * @param extended
	 *            flags to indicate if the implementing parser is of the extended version.
	 */
	public void setExtended(boolean extended) {
		this.extended = extended;
	}

	/**
	 * Returns {@code true} if the {@link #fieldNamesOnFirstRow} flag has been set.
	 * 
	 * @return Flag indicating the presence of the Field Names in the firs row of the data.
	 */
	public boolean isFieldNamesOnFirstRow() {
		return fieldNamesOnFirstRow;
	}

	/**
	 * Sets the state flag of the Field Names being present on the first row of the data.
	 * 
	 * @param fieldNamesOnFirstRow
	 *            the flag indicating the presence of field names present on the first row.
	 */
	public void setFieldNamesOnFirstRow(boolean fieldNamesOnFirstRow) {
		this.fieldNamesOnFirstRow = fieldNamesOnFirstRow;
	}

	/**
	 * This method is to be implemented by the children non-Abstract classes.
	 * 
	 * @return the {@link Collection} of Objects obtained by the implementing classes.
	 * @throws Exception
	 *             the exception thrown in case of an error.
	 */
	public abstract Collection parseDatasource() throws Exception;
}
