/*
 * Turns one worksheet of an .xls or .xlsx stream into rows of text values headed by a metadata
 * array describing each column. Empty and missing rows are skipped, the first kept row fixes the
 * column count, and later rows are cut or padded to it. Whenever rows is not empty, rows.get(0) is
 * the IBI_DatasourceMFDFieldMetadata array, and each later value is checked against its column's
 * type, so the metadata is final only after every row has been read.
 */
package ibi.client.web.common.datasource;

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

public class IBIExcelSpreadsheetParser extends IBIDatasourceParser
{
	private int currentWorksheetIndex;

	public IBIExcelSpreadsheetParser(InputStream inputStream)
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

	/**
	 * @param currentWorksheetIndex the currentWorksheetIndex to set
	 */
	public void setCurrentWorksheetIndex(int currentWorksheetIndex)
	{
		this.currentWorksheetIndex = currentWorksheetIndex;
	}

	/**
	 * A row counts as empty when each cell up to getLastCellNum is missing, BLANK, or a
	 * zero-length string; any numeric, boolean, formula or error cell makes it non-empty.
	 */
	private boolean  isEmptyRow(Row row)
	{
		boolean emptyRow = true;
    	int cellsCount = row.getLastCellNum();
    	for (int c = 0; c < cellsCount; c++) 
    	{
    		Cell tcell = row.getCell(c);
    		if (tcell != null) 
    		{
    			CellType type = tcell.getCellTypeEnum();
    			if ( type == CellType.BLANK )
    				continue;
    			else if ( type == CellType.STRING )
    			{
    				String val = tcell.getRichStringCellValue().getString();
    				if ( val == null || val.length() == 0)
    					continue;
    			} 
    			emptyRow = false;
	    		break;
    		}	    		
    	}
    	
    	return emptyRow;
	}
	@Override
	public Collection<Object[]> parseDatasource() throws Exception
	{
		Object[] lineValues = null;
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		
		Workbook workbook = null;
		try {
			// The extended flag from the base class picks XSSF for .xlsx and HSSF for .xls; the
			// finally block closes whichever workbook was opened, even when parsing throws.
			if (isExtended())
			{
				workbook = new XSSFWorkbook(getInputStream());
			}
			else
			{
				workbook = new HSSFWorkbook(getInputStream());
			}
			
			Sheet worksheet = workbook.getSheetAt(getCurrentWorksheetIndex());
			int rowsCount = worksheet.getLastRowNum();
			int absoluteCellCount = 0;
			for (int i = 0; i <= rowsCount; i++)
			{
				// Skip missing and empty rows
				Row row = worksheet.getRow(i);
				if (row != null && !isEmptyRow(row))
				{
					// Get number of columns for current row
					int cellsCount = row.getLastCellNum();
					boolean shortRow = false;
					// getLastCellNum is one past the last cell index, so a row whose last cell is
					// in column C gives 3, and that becomes the width for the whole sheet.
					if (rows.isEmpty()) //first row, set the columns count from the excel and use it in the absoluteCellCount!
					{
						absoluteCellCount = cellsCount;
					}
					else if (cellsCount > absoluteCellCount)
					{
						// With a width of 3, a row reaching column E is read only up to C, while a
						// row ending at B gets a 3-slot array whose third slot is padded with ""
						// below.
						cellsCount = absoluteCellCount;
					}
					else if (cellsCount < absoluteCellCount)
					{
						shortRow = true;
					}
					if (!shortRow)
					{
						lineValues = new Object[cellsCount];
					}
					else
					{
						lineValues = new Object[absoluteCellCount];
					}
					
					for (int j = 0; j < cellsCount; j++) 
					{
							Cell cell = row.getCell(j);
							if (cell != null) {
								CellType cellType = IBICommonUtilities.getCellResultType(cell); // a formula cell gives its cached result
								if (cellType == CellType.NUMERIC ) {
									if (DateUtil.isCellDateFormatted(cell)) {
										Date date = DateUtil.getJavaDate(cell.getNumericCellValue());
										SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
										lineValues[j] = simpleDateFormat.format(date);
									} else if ("@".equals(cell.getCellStyle().getDataFormatString()) || cell.getCellStyle().getDataFormatString().equalsIgnoreCase("text")) {
										// Numbers in a text-formatted cell keep their plain
										// digits: 12345.0 becomes "12345" once the ".0" is cut,
										// and 1.5E10 becomes "15000000000" instead of exponent
										// form.
										double dCellValue = cell.getNumericCellValue();
										String sCellValue = BigDecimal.valueOf( dCellValue ).toPlainString();
										if (sCellValue.endsWith(".0"))
											sCellValue = sCellValue.substring( 0, sCellValue.length() - 2 );
										lineValues[j] = sCellValue;
									} else {
										lineValues[j] = IBICommonUtilities.getDoublePercisionFormat(cell.getNumericCellValue());
									}
								} else if (cellType == CellType.STRING ) {
									lineValues[j] = cell.getRichStringCellValue().getString();
								} else if (cellType == CellType.BOOLEAN ) {
									lineValues[j] = String.valueOf(cell.getBooleanCellValue());
								}  else if (cellType == CellType.BLANK ) {
									lineValues[j] = "";
								}  else {
									lineValues[j] = "#ERR";
								}
								
							}
							else
							{
								lineValues[j] = "";
							}
					}
					
					// First row defines the field metadata
					if (rows.isEmpty())
					{
						int numberOfColumns = lineValues.length;
						IBI_DatasourceMFDFieldMetadata[] fields = new IBI_DatasourceMFDFieldMetadata[numberOfColumns];
						if (this.isFieldNamesOnFirstRow()) {
							for (int k = 0; k < numberOfColumns; k++) {
								IBI_DatasourceMFDFieldMetadata field = new IBI_DatasourceMFDFieldMetadata();
								String fieldName = lineValues[k].toString();
								if (IBICommonUtilities.isEmpty(fieldName))
								{
									fieldName = "FIELD_" + (k+1);
								}
								else
								{
									int len = fieldName.length();
									for (int j=0;j<len;j++)
									{
										char next = fieldName.charAt(j);
										// Each ASCII character that is not a letter, digit or
										// underscore is replaced everywhere in the name by '_',
										// while non-ASCII letters stay; "Unit Price ($)" becomes
										// "UNIT_PRICE____" after the upper-casing below. Duplicate
										// names are not checked.
										if (Character.isLetterOrDigit(next)==false && (next!='_') && next<128)
										{
											fieldName = fieldName.replace(next, '_');
										}
									}
								}
								if (fieldName.length()>IBI_DatasourceConstants.MDF_FIELD_NAME_MAX_LENGTH)
									fieldName = fieldName.substring(0,IBI_DatasourceConstants.MDF_FIELD_NAME_MAX_LENGTH);
								field.setFieldName(fieldName.toUpperCase());
								field.setFieldAlias(field.getFieldName());
								// Every column starts as double D12.2 with actual A15 and is
								// demoted to char only if a later value fails to parse.
								field.setFieldType("double");
								field.setFieldFormat("D12.2");
								field.setFieldActual("A15");
								fields[k] = field;
							}
							// With field names on the first row the header row is replaced by the
							// metadata, which the rows.add at the end stores as rows.get(0);
							// without them the metadata is added here and the first row is then
							// kept as data.
							lineValues = fields;
						}
						else
						{
							for (int k = 0; k < numberOfColumns; k++)
							{
								IBI_DatasourceMFDFieldMetadata field = new IBI_DatasourceMFDFieldMetadata();
								field.setFieldName("FIELD_" + (k + 1));
								field.setFieldAlias(field.getFieldName());
								field.setFieldType("double");
								field.setFieldFormat("D12.2");
								field.setFieldActual("A15");
								fields[k] = field;
							}
							rows.add(fields);
						}
					}
					
					// Padding the row data if short, using blank data
					if (shortRow)
					{
						for (int k = cellsCount; k < absoluteCellCount; k++)
						{
							lineValues[k] = "";
						}
					}
					//Now for each line, I validate each column for type mismatch agains first row
					//First row tells me whether or not column is numeric or text.
					//If I find a column that does not match and it should not be numeric, I fix the FIELD Format				
					if (!(lineValues instanceof IBI_DatasourceMFDFieldMetadata[]))
					{
						// The metadata row itself skips this check. A double column turns into
						// char A50/A256 at its first non-empty value that Double.parseDouble
						// rejects, such as a date string, "true" or "#ERR"; empty strings never
						// demote it, and a char column is never changed back.
						IBI_DatasourceMFDFieldMetadata[] fields = (IBI_DatasourceMFDFieldMetadata[])rows.get(0);
						for (int x = 0; x < lineValues.length; x++)
						{
							if (fields[x].getFieldType().equalsIgnoreCase("double") && !IBICommonUtilities.isEmpty(lineValues[x].toString()))
							{
								try
								{
									Double.parseDouble(lineValues[x].toString());
								}
								catch (Exception e)
								{
									fields[x].setFieldType("char");
									fields[x].setFieldFormat("A50");
									fields[x].setFieldActual("A256");
								}
							}
						}
					}
					rows.add(lineValues);
				}
			}
		}
		finally {
			if (workbook != null) {
				workbook.close();
			}
		}
		
		return rows;
	}
}
