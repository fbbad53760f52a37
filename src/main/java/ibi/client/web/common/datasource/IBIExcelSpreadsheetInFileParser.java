/*
 * Reads a single column of one worksheet from an .xls or .xlsx stream and returns one value per
 * existing row, in row order. Alongside the returned collection it fills textList and doubleList,
 * so after parseDatasource the three hold matching entries at each index. The worksheet index,
 * column index and xlsx flag must be set before parseDatasource is called, since it reads them
 * while parsing.
 */
package ibi.client.web.common.datasource;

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

public class IBIExcelSpreadsheetInFileParser extends IBIDatasourceParser
{
	private int currentWorksheetIndex;
	private int currentWorksheetColumnIndex;
	private boolean bxlsx = false;
	/**
	 * Appended to by each parseDatasource call and not cleared here; textList holds a cell's
	 * displayed text and doubleList its raw number as Double.toString gives it, such as "3.0" for
	 * 3.
	 */
	List<String> textList = new ArrayList<String>();
	List<String> doubleList = new ArrayList<String>();
	public IBIExcelSpreadsheetInFileParser(InputStream inputStream)
	{
		super(inputStream);
	}

	/**
	 * @return the currentWorksheetIndex
	 */
	public int getCurrentWorksheetIndex()
	{
		return currentWorksheetIndex;
	}
	
	public void setXlsx(boolean xlsx)
	{
		bxlsx = xlsx;
	}

	/**
	 * @param currentWorksheetIndex the currentWorksheetIndex to set
	 */
	public void setCurrentWorksheetIndex(int currentWorksheetIndex)
	{
		this.currentWorksheetIndex = currentWorksheetIndex;
	}
	
	/**
	 * @return the currentWorksheetColumnIndex
	 */
	public int getCurrentWorksheetColumnIndex()
	{
		return currentWorksheetColumnIndex;
	}
	
	/**
	 * @param currentWorksheetColumnIndex the currentWorksheetColumnIndex to set
	 */
	public void setCurrentWorksheetColumnIndex(short currentWorksheetColumnIndex)
	{
		this.currentWorksheetColumnIndex = currentWorksheetColumnIndex;
	}

	@Override
	public Collection<Object> parseDatasource() throws Exception
	{
		Collection<Object> inFileValues = new ArrayList<Object>();
		Object columnValue = null;
		Double	doubleValue = null;
		String cellText = null;
		Sheet worksheet;
		// bxlsx selects XSSF for .xlsx streams and HSSF for .xls streams; the default is HSSF.
		if (bxlsx)
		{
			try (XSSFWorkbook workbook = new XSSFWorkbook(getInputStream()))
			{
				worksheet = workbook.getSheetAt(getCurrentWorksheetIndex());
			}
		}
		else
		{
			try (HSSFWorkbook workbook = new HSSFWorkbook(getInputStream()))
			{
				worksheet = workbook.getSheetAt(getCurrentWorksheetIndex());
			}
		}
		int rowsCount = worksheet.getLastRowNum();
		DataFormatter df = new DataFormatter();
		for (int i = 0; i <= rowsCount; i++)
		{
			// Extract the cell value of the selected column on the line
			Row row = worksheet.getRow(i);
			columnValue = null;
			doubleValue = null;
			cellText = null;
			// A missing Row adds nothing to any of the three collections, so result positions need
			// not match sheet row numbers; an existing row without the cell adds "".
			if (row != null)
			{						
				Cell cell = row.getCell(this.getCurrentWorksheetColumnIndex());
				if (cell != null) {
					CellType cellType = IBICommonUtilities.getCellResultType(cell); // a formula cell gives its cached result
					if (cellType == CellType.NUMERIC ) {
						// Date-formatted numbers become month/day/year text and other numbers go
						// through getDoublePercisionFormat; both keep the raw number for
						// doubleList.
						if (DateUtil.isCellDateFormatted(cell)) {
							Date date = DateUtil.getJavaDate(cell.getNumericCellValue());
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
							columnValue = simpleDateFormat.format(date);
						} else {
							columnValue = IBICommonUtilities.getDoublePercisionFormat(cell.getNumericCellValue());
						}
						doubleValue = cell.getNumericCellValue();
						// A formula with a numeric result leaves cellText null, so textList gets
						// columnValue's text for it instead.
						if (cellType == cell.getCellTypeEnum()) // the formatter gives a formula cell's formula
							cellText = df.formatCellValue(cell);
					} else if (cellType == CellType.STRING ) {
						// The rich string object itself is stored; its toString gives the text
						// used for both lists.
						columnValue = cell.getRichStringCellValue();
					} else if (cellType == CellType.BOOLEAN ) {
						columnValue = String.valueOf(cell.getBooleanCellValue());
					} else if (cellType == CellType.BLANK ) {
						columnValue = "";
					} else {
						columnValue = "#ERR";
					}
				} else {
					columnValue = "";
				}
				textList.add(cellText==null?columnValue.toString():cellText);
				doubleList.add(doubleValue==null?columnValue.toString():doubleValue.toString());
				inFileValues.add(columnValue);
			}
		}
		return inFileValues;
	}
	public List<String> getTextList()
	{
		return textList;
	}
	public List<String> getDoubleList()
	{
		return doubleList;
	}
}
