/*
 * Holds the input stream and the two parsing options shared by the datasource parsers; subclasses
 * read the stream through getInputStream and return their rows from parseDatasource.
 */
package ibi.client.web.common.datasource;

import java.io.InputStream;
import java.util.Collection;

public abstract class IBIDatasourceParser
{
	private InputStream inputStream;
	private boolean fieldNamesOnFirstRow;	
	/**
	 * When true, IBIExcelSpreadsheetParser opens the stream as an XSSF (.xlsx) workbook instead of
	 * HSSF.
	 */
	private boolean extended=false;
	public IBIDatasourceParser(InputStream inputStream)
	{
		this.inputStream = inputStream;
	}
	
	protected InputStream getInputStream() 
	{
		return inputStream;
	}
	
	public boolean isExtended()
	{
		return extended;
	}
	
	public void setExtended(boolean extended)
	{
		this.extended = extended;
	}
	
	public boolean isFieldNamesOnFirstRow()
	{
		return fieldNamesOnFirstRow;
	}
	
	public void setFieldNamesOnFirstRow(boolean fieldNamesOnFirstRow)
	{
		this.fieldNamesOnFirstRow = fieldNamesOnFirstRow;
	}
	
	public abstract Collection parseDatasource() throws Exception;
}
