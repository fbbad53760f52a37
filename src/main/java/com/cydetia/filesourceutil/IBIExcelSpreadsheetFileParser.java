package com.cydetia.filesourceutil;

import com.cydetia.util.IBICommonUtilities;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * This is an implementation of the {@link IBIDataFileParser} Abstract class, which includes methods to extract data from a Excel
 * Spreadsheets of different formats (.xls or .xlsx).
 *
 * 
 */
public class IBIExcelSpreadsheetFileParser extends IBIDataFileParser {

	private int currentWorksheetIndex;
	/**
	 * Both indexes are 0-based; the column is set as a short but kept as an int.
	 */
	private int currentWorksheetColumnIndex;
	/**
	 * true reads the workbook as .xlsx (XSSF); false, the default, as .xls (HSSF).
	 */
	private boolean bxlsx = false;

	/**
	 * Filled by each parse and never cleared, so a second parse appends to what the first left.
	 */
	List<String> textList = new ArrayList<String>();
	List<String> doubleList = new ArrayList<String>();

	/**
	 * Constructs a {@link IBIExcelSpreadsheetFileParser} instance with the specified parameters.
	 * 
	 * @param inputStream
	 *            - the Input Stream containing the workbook.
	 */
	public IBIExcelSpreadsheetFileParser(InputStream inputStream) {
		super(inputStream);
	}

	/**
	 * Returns the Index of the worksheet to be processed.
	 * 
	 * @return the index of the worksheet in the workbook to be processed.
	 */
	public int getCurrentWorksheetIndex() {
		return currentWorksheetIndex;
	}

	public void setXlsx(boolean xlsx) {
		this.bxlsx = xlsx;
	}

	/**
	 * Sets the Index of the current worksheet in the workbook to be processed.
	 * 
	 * @param currentWorksheetIndex
	 *            the index of the worksheet.
	 */
	public void setCurrentWorksheetIndex(int currentWorksheetIndex) {
		this.currentWorksheetIndex = currentWorksheetIndex;
	}

	/**
	 * Returns the Index/Place of in the column of the worksheet to be processed.
	 * 
	 * @return the index of the column in the worksheet workbook to be processed.
	 */
	public int getCurrentWorksheetColumnIndex() {
		return currentWorksheetColumnIndex;
	}

	/**
	 * Sets the Index/Place of the current column in the worksheet of in the workbook to be processed.
	 * 
	 * @param currentWorksheetColumnIndex
	 *            the index of the column.
	 */
	public void setCurrentWorksheetColumnIndex(short currentWorksheetColumnIndex) {
		this.currentWorksheetColumnIndex = currentWorksheetColumnIndex;
	}

	/**
	 * This method parses the values of the current column of the current worksheet and returns them as a collection of
	 * Objects.
	 * 
	 * @return {@code Collection} instance of Objects.
	 * @throws Exception
	 *             - hosts thrown exceptions encountered during any sort of error during the parsing operation.
	 */
	@Override
	public Collection<Object> parseDatasource() throws Exception {
		Collection<Object> inFileValues = new ArrayList<Object>();
		Sheet worksheet;
		if (this.bxlsx) {
			try (XSSFWorkbook workbook = new XSSFWorkbook(getInputStream())) {
				worksheet = workbook.getSheetAt(getCurrentWorksheetIndex());
			}
		} else {
			try (HSSFWorkbook workbook = new HSSFWorkbook(getInputStream())) {
				worksheet = workbook.getSheetAt(getCurrentWorksheetIndex());
			}
		}
		int rowsCount = worksheet.getLastRowNum();
		DataFormatter df = new DataFormatter();

		// The last row number is inclusive, hence <=; missing rows add nothing to any of the three
		// lists.
		for (int i = 0; i <= rowsCount; i++) {
			Object columnValue = null;
			Double doubleValue = null;
			String cellText = null;

			Row row = worksheet.getRow(i);

			if (row != null) {
				Cell cell = row.getCell(getCurrentWorksheetColumnIndex());

				if (cell != null) {
					CellType cellType = IBICommonUtilities.getCellResultType(cell); // a formula cell gives its cached result
					if (cellType == CellType.NUMERIC) {

						if (DateUtil.isCellDateFormatted(cell)) {
							// Dates become MM/dd/yyyy text in the default time zone; doubleValue
							// below still keeps the serial number.
							Date date = DateUtil.getJavaDate(cell.getNumericCellValue());
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
							columnValue = simpleDateFormat.format(date);

						} else {
							columnValue = IBICommonUtilities.getDoublePercisionFormat(cell.getNumericCellValue());
						}
						doubleValue = cell.getNumericCellValue();
						if (cellType == cell.getCellTypeEnum()) // the formatter gives a formula cell's formula
							cellText = df.formatCellValue(cell);

					} else if (cellType == CellType.STRING) {
						// A rich text object, not a String; the lists hold its toString.
						columnValue = cell.getRichStringCellValue();
					} else if (cellType == CellType.BOOLEAN) {
						columnValue = String.valueOf(cell.getBooleanCellValue());
					} else if (cellType == CellType.BLANK) {
						columnValue = "";
					} else {
						// Error cells and any other result type give the marker #ERR.
						columnValue = "#ERR";
					}
				} else {
					columnValue = "";
				}
				// textList holds the displayed text of plain numeric cells; doubleList holds any
				// number as Double.toString gives it, e.g. 1.0E10, and the value's text otherwise.
				textList.add((cellText == null) ? columnValue.toString() : cellText);
				doubleList.add((doubleValue == null) ? columnValue.toString() : doubleValue.toString());

				inFileValues.add(columnValue);
			}
		}
		return inFileValues;
	}

	public List<String> getTextList() {
		return textList;
	}

	public List<String> getDoubleList() {
		return doubleList;
	}

}
