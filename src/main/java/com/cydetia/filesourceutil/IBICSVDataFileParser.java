package com.cydetia.filesourceutil;

import au.com.bytecode.opencsv.CSVReader;

import com.cydetia.util.IBICommonUtilities;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;

/**
 * This is an implementation of the {@link IBIDataFileParser} Abstract class, which includes methods to extract data
 * from a Delimited file (i.e. Tab, Pipe, Tilde, Comma etc,) using OpenCSV.
 * 
 */
public class IBICSVDataFileParser extends IBIDataFileParser {

	private char recordSeparator;
	private String recordEncoding;

	/**
	 * Constructs a {@link IBICSVDataFileParser} instance with the specified parameters.
	 * 
	 * @param inputStream
	 *            - the Input Stream containing the delimited data.
	 * @param recordSeparator
	 *            - the character separating the values of a record.
	 * @param recordEncoding
	 *            - the character encoding of the data.
	 */
	public IBICSVDataFileParser(InputStream inputStream, char recordSeparator, String recordEncoding) {
		super(inputStream);
		this.recordSeparator = recordSeparator;
		this.recordEncoding = recordEncoding;
	}

	/**
	 * This method parses the values from the file and returns a collection holding the value of the first column of
	 * every record.
	 * 
	 * @return {@code Collection} instance of the first column values.
	 * @throws Exception
	 *             - hosts thrown exceptions encountered during any sort of error during the parsing operation.
	 */
	public Collection<String> parseDatasource2() throws Exception {
		Object[] lineValues = null;
		Collection<String> inFileValues = new ArrayList<String>();
		// Every record gives its first column, a header row included; closing the reader closes
		// the stream.
		try (CSVReader parser = new CSVReader(new InputStreamReader(getInputStream(), recordEncoding), recordSeparator)) {

			while ((lineValues = parser.readNext()) != null) {
				String value = lineValues[0].toString();
				inFileValues.add(value);
			}
		}
		return inFileValues;
	}

	/**
	 * This method parses the values from the file and returns a collection of <code>
	 * Object[]</code> instances, the first one holding the field metadata.
	 * 
	 * @return {@code Collection} of Arrays of Objects.
	 * @throws Exception
	 *             - hosts thrown exceptions encountered during any sort of error during the parsing operation.
	 */

	@Override
	public Collection<Object[]> parseDatasource() throws Exception {
		Object[] lineValues = null;
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		try (CSVReader parser = new CSVReader(new InputStreamReader(getInputStream(), recordEncoding), recordSeparator)) {
			// -1 until the first record is read; that record fixes the width every later record
			// must have.
			int numberOfColumns = -1;
			int rowCounter = 0;
			while ((lineValues = parser.readNext()) != null) {
				rowCounter++;
				if (numberOfColumns == -1) {
					numberOfColumns = lineValues.length;
					IBIDatasourceMFDFieldMetadata[] fields = new IBIDatasourceMFDFieldMetadata[numberOfColumns];
					if (isFieldNamesOnFirstRow()) {
						for (int i = 0; i < numberOfColumns; i++) {
							IBIDatasourceMFDFieldMetadata field = new IBIDatasourceMFDFieldMetadata();
							String fieldName = lineValues[i].toString();
							if (IBICommonUtilities.isEmpty(fieldName)) {
								// An empty header becomes FIELD_n, counting from 1.
								fieldName = "FIELD_" + (i + 1);
							} else {
								int len = fieldName.length();
								for (int j = 0; j < len; j++) {
									char next = fieldName.charAt(j);
									// Only ASCII characters other than letters, digits and '_' are
									// replaced, every occurrence at once: 'Unit Price($)' gives
									// 'Unit_Price___'.
									if (!Character.isLetterOrDigit(next) && (next != '_') && (next < 128)) {
										fieldName = fieldName.replace(next, '_');
									}
								}
							}
							// Cut after replacing and before upper-casing.
							if (fieldName.length() > IBIDatasourceConstants.MDF_FIELD_NAME_MAX_LENGTH) {
								fieldName = fieldName.substring(0, IBIDatasourceConstants.MDF_FIELD_NAME_MAX_LENGTH);
							}
							field.setFieldName(fieldName.toUpperCase());
							field.setFieldAlias(field.getFieldName());
							// All fields set to default data-type of "double"
							field.setFieldType(IBIDatasourceMFDFieldDataTypes.DOUBLE_TYPE);
							field.setFieldFormat(IBIDatasourceMFDFieldDataTypes.DOUBLE_DEFAULT_FORMAT);
							field.setFieldActual(IBIDatasourceMFDFieldDataTypes.DOUBLE_DEFAULT_ACTUAL);
							fields[i] = field;
						}
						// The metadata takes the header's place as the first row, so the type
						// check below skips it.
						lineValues = fields;
					} else {
						for (int i = 0; i < numberOfColumns; i++) {
							IBIDatasourceMFDFieldMetadata field = new IBIDatasourceMFDFieldMetadata();
							field.setFieldName("FIELD_" + (i + 1));
							field.setFieldAlias(field.getFieldName());
							// All fields set to default data-type of "double"
							field.setFieldType(IBIDatasourceMFDFieldDataTypes.DOUBLE_TYPE);
							field.setFieldFormat(IBIDatasourceMFDFieldDataTypes.DOUBLE_DEFAULT_FORMAT);
							field.setFieldActual(IBIDatasourceMFDFieldDataTypes.DOUBLE_DEFAULT_ACTUAL);
							fields[i] = field;
						}
						// Without a header the metadata is an extra first row, and this first
						// record is kept as data too.
						rows.add(fields);
					}
				} else {
					int currentNumberOfColumns = lineValues.length;
					if (currentNumberOfColumns != numberOfColumns) {
						// rowCounter is 1-based and counts the header too.
						throw new Exception("Line# " + rowCounter + " has wrong number of columns: expected " + numberOfColumns
								+ ", actual " + currentNumberOfColumns);
					}
				}
				// A column starts as double and turns char at its first non-empty value that
				// doesn't parse; it never turns back. parseDouble trims spaces and accepts '1e5'
				// and 'NaN'.
				if (!(lineValues instanceof IBIDatasourceMFDFieldMetadata[])) {
					for (int i = 0; i < lineValues.length; i++) {
						// rows.get(0) is always the metadata by now.
						IBIDatasourceMFDFieldMetadata[] fields = (IBIDatasourceMFDFieldMetadata[]) rows.get(0);
						if (fields[i].getFieldType().equalsIgnoreCase(IBIDatasourceMFDFieldDataTypes.DOUBLE_TYPE)
								&& !IBICommonUtilities.isEmpty(lineValues[i].toString())) {
							try {
								Double.parseDouble(lineValues[i].toString());
							} catch (Exception e) {
								// the field data-type is not of type "double".
								fields[i].setFieldType(IBIDatasourceMFDFieldDataTypes.CHAR_TYPE);
								fields[i].setFieldFormat(IBIDatasourceMFDFieldDataTypes.CHAR_DEFAULT_FORMAT);
								fields[i].setFieldActual(IBIDatasourceMFDFieldDataTypes.CHAR_DEFAULT_ACTUAL);
							}
						}
					}
				}
				rows.add(lineValues);
			}
		}
		return rows;
	}
}
