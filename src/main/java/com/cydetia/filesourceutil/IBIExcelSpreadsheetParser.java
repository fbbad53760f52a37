package com.cydetia.filesourceutil;

import com.cydetia.util.IBICommonUtilities;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * This is a concrete class that provides functionality to parse out
 * excel spreadsheets (both the binary and the XML workbook formats).
 */
public class IBIExcelSpreadsheetParser extends IBIDataFileParser {
	private int currentWorksheetIndex;
	
	/**
	 * Creates a parser for the given stream.
	 * 
	 * @param inputStream
	 *            InputStream
	 */
	public IBIExcelSpreadsheetParser(InputStream inputStream) {
		super(inputStream);
	}

	/**
	 * @return the int
	 */
	public int getCurrentWorksheetIndex() {
		return currentWorksheetIndex;
	}

	/**
	 * @param currentWorksheetIndex
	 *            the int to set
	 */
	public void setCurrentWorksheetIndex(int currentWorksheetIndex) {
		this.currentWorksheetIndex = currentWorksheetIndex;
	}

	/**
	 * Checks to see if the row is empty or not.
	 * 
	 * @param row
	 *            Row
	 * @return boolean
	 */
	private boolean isEmptyRow(Row row) {
		// Empty means every cell is missing, blank or an empty string; a number, boolean, formula
		// or error makes the row non-empty, and so does a string of spaces.
		boolean emptyRow = true;
		// One past the last cell index; -1 for a row without cells, so the loop doesn't run.
		int cellsCount = row.getLastCellNum();
		for (int c = 0; c < cellsCount; c++) {
			Cell tcell = row.getCell(c);
			if (tcell != null) {
				// The raw type: a formula counts as content even if its result is blank.
				CellType type = tcell.getCellTypeEnum();				
				if (type != CellType.BLANK) {
					// Any Cells with CellType.BLANK should be ignored
					// If it is not blank and it is not a string then the row is not empty.
					if (type != CellType.STRING) {
						emptyRow = false;
						break;
					} else {
						// If it is a cell of type string then we need to make sure the value is not empty
						String val = tcell.getRichStringCellValue().getString();
						if (val != null && val.length() != 0) {
							emptyRow = false;
							break;		
						}
					}
				}
			}
		}
		return emptyRow;
	}

	/**
	 * @see com.cydetia.filesourceutil.IBIDataFileParser#parseDatasource()
	 */
	@Override
	public Collection<Object[]> parseDatasource() throws Exception {
		Object[] lineValues = null;
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		// Closed in finally whether parsing succeeds or throws.
		Workbook workbook = null;
		try {
			if (isExtended()) {
				// Excel 2007
				workbook = new XSSFWorkbook(getInputStream());
			} else {
				// Excel 97-2003
				workbook = new HSSFWorkbook(getInputStream());
			}

			Sheet worksheet = workbook.getSheetAt(getCurrentWorksheetIndex());
			int rowsCount = worksheet.getLastRowNum();
			// Width of the first row kept; every later row is cut or padded to it.
			int absoluteCellCount = 0;
			for (int i = 0; i <= rowsCount; i++) {
				Row row = worksheet.getRow(i);
				// Missing and empty rows are dropped before the width is fixed, so the first row
				// kept may lie below row 0.
				if (row == null || isEmptyRow(row)) {
					continue;
				}
				// One past the last cell index, so missing cells inside the row still count and
				// become "".
				int cellsCount = row.getLastCellNum();
				boolean shortRow = false;
				if (rows.isEmpty()) {
					absoluteCellCount = cellsCount;
				} else if (cellsCount > absoluteCellCount) {
					// not suppose to happen but just in case that the column count
					// for the row is bigger than the 1st row we will just
					// ignore the extra columns!
					cellsCount = absoluteCellCount;
				} else if (cellsCount < absoluteCellCount) {
					// missing trailing cells are padded with empty strings below
					shortRow = true;
				}

				if (!shortRow) {
					lineValues = new Object[cellsCount];
				} else {
					lineValues = new Object[absoluteCellCount];
				}

				for (int j = 0; j < cellsCount; j++) {
					Cell cell = row.getCell(j);
					if (cell != null) {
						CellType cellType = IBICommonUtilities.getCellResultType(cell); // a formula cell gives its cached result
						if (cellType == CellType.NUMERIC) {
							if (DateUtil.isCellDateFormatted(cell)) {
								Date date = DateUtil.getJavaDate(cell.getNumericCellValue());
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
								lineValues[j] = simpleDateFormat.format(date);
							} else if ("@".equals(cell.getCellStyle().getDataFormatString()) || cell.getCellStyle().getDataFormatString().equalsIgnoreCase("text")) {
								// Numbers formatted as text keep all digits, with no exponent and
								// no '.0' tail: 5.0 gives 5, 12345678901 stays 12345678901, 2.5
								// stays 2.5.
								double dCellValue = cell.getNumericCellValue();
								String sCellValue = BigDecimal.valueOf(dCellValue).toPlainString();
								
								if (sCellValue.endsWith(".0")) {
									sCellValue = sCellValue.substring(0, sCellValue.length() - 2);
								}
								
								lineValues[j] = sCellValue;
								
							} else {
								lineValues[j] = IBICommonUtilities.getDoublePercisionFormat(cell.getNumericCellValue());
							}
						} else if (cellType == CellType.STRING) {
							lineValues[j] = cell.getRichStringCellValue().getString();
						} else if (cellType == CellType.BOOLEAN) {
							lineValues[j] = String.valueOf(cell.getBooleanCellValue());
						} else if (cellType == CellType.BLANK) {
							lineValues[j] = "";
						} else {
							lineValues[j] = "#ERR";
						}
					} else {
						lineValues[j] = "";
					}
				}
				if (rows.isEmpty()) {
					int numberOfColumns = lineValues.length;
					// The metadata width is the first row's, which is absoluteCellCount.
					IBIDatasourceMFDFieldMetadata[] fields = new IBIDatasourceMFDFieldMetadata[numberOfColumns];
					IBIDatasourceMFDFieldMetadata field;
					if (isFieldNamesOnFirstRow()) {
						// Generate the field metadata from the header row: Field Name and Alias,
						// Field Type, Field Format and Field Actual.
						String fieldName;
						for (int k = 0; k < numberOfColumns; k++) {
							field = new IBIDatasourceMFDFieldMetadata();
							fieldName = lineValues[k].toString();
							if (IBICommonUtilities.isEmpty(fieldName)) {
								fieldName = "FIELD_" + (k + 1);
							} else {
								int len = fieldName.length();
								char next;
								for (int j = 0; j < len; j++) {
									// Valid characters; _, letters, digits and any non-ASCII character
									next = fieldName.charAt(j);
									// Letters, digits, '_' and non-ASCII are kept; any other
									// character is replaced everywhere in the name at once: 'Unit
									// Price($)' gives 'Unit_Price___'.
									if (Character.isLetterOrDigit(next) || (next == '_') || (next >= 128)) {
										continue;
									} else {
										// invalid character to be replaced by _ 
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
							// Every column starts as double; the check below turns it to char.
							field.setFieldType("double");
							field.setFieldFormat("D12.2");
							// Default actual for a numeric column; widened below if the column holds text.
							field.setFieldActual("A15");
							fields[k] = field;
						}
						// The metadata takes the header's place as the first row, so the type
						// check below skips it.
						lineValues = fields;
					} else {
						// Field names not on the first line!!!
						for (int k = 0; k < numberOfColumns; k++) {
							field = new IBIDatasourceMFDFieldMetadata();
							field.setFieldName("FIELD_" + (k + 1));
							field.setFieldAlias(field.getFieldName());
							field.setFieldType("double");
							field.setFieldFormat("D12.2");
							// Default actual for a numeric column; widened below if the column holds text.
							field.setFieldActual("A15");
							fields[k] = field;
						}
						// Without a header the metadata is an extra first row, and this first row
						// is kept as data too.
						rows.add(fields);
					}
				}
				if (shortRow) {
					// Filled after the cell loop, which stopped at this row's own length.
					for (int k = cellsCount; k < absoluteCellCount; k++) {
						lineValues[k] = "";
					}
				}

				if (!(lineValues instanceof IBIDatasourceMFDFieldMetadata[])) {
					IBIDatasourceMFDFieldMetadata[] fields = (IBIDatasourceMFDFieldMetadata[]) rows.get(0);
					// column metadata
					for (int x = 0; x < lineValues.length; x++) {
						// A column turns char at its first non-empty value that doesn't parse as a
						// double and never turns back; formatted dates, true and #ERR all do.
						if (fields[x].getFieldType().equalsIgnoreCase("double") && !IBICommonUtilities.isEmpty(lineValues[x].toString())) {
							try { 
								// Check to see if the value of the current value/column
								// is of type double of not. If not we need special handling
								// now!
								Double.parseDouble(lineValues[x].toString());
							} catch (Exception e) {
								// The column will be defaults to string type column. Its
								// length will be more than enough to handle any 50 length
								// characters e.g. Phone Number with extensions...etc.
								fields[x].setFieldType("char");
								fields[x].setFieldFormat("A50");
								fields[x].setFieldActual(IBIDatasourceMFDFieldDataTypes.CHAR_DEFAULT_ACTUAL);
							}
						}
					}
				}
				rows.add(lineValues);
			}
		} finally {
			if (workbook != null) {
				workbook.close();
			}
		}
		return rows;
	}
}
