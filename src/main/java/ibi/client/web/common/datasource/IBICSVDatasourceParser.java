package ibi.client.web.common.datasource;

import au.com.bytecode.opencsv.CSVReader;

import com.cydetia.util.IBICommonUtilities;

import ibi.client.web.beans.datasource.IBI_InvalidNumberOfColumnsException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Reads delimited text into rows. The first row becomes an array of field metadata, and later rows
 * must match its column count.
 */
public class IBICSVDatasourceParser extends IBIDatasourceParser
{
	private char recordSeparator;
	private String recordEncoding;
	public IBICSVDatasourceParser(InputStream inputStream, char recordSeparator, String recordEncoding)
	{
		super(inputStream);
		this.recordSeparator = recordSeparator;
		this.recordEncoding = recordEncoding;
	}

	/**
	 * Returns only the first value of each line, in file order. An empty stream gives an empty
	 * collection.
	 */
	public Collection<String> parseDatasource2() throws Exception
	{		
		String[] lineValues = null;
		String value;
		Collection<String> inFileValues = new ArrayList<String>();
		// Closing the reader through try-with-resources also closes the stream that getInputStream
		// returns.
		try (CSVReader parser = new CSVReader(new InputStreamReader(getInputStream(),recordEncoding), recordSeparator))
		{
			while ((lineValues = parser.readNext()) != null)
			{
				// Extract the first value on the line
				value = lineValues[0].toString();
				inFileValues.add(value);
			}
		}
		return inFileValues;
	}

	/**
	 * Element 0 of the result is always an IBI_DatasourceMFDFieldMetadata array. Each later
	 * element is one row of String values.
	 */
	@Override
	public Collection<Object[]> parseDatasource() throws Exception
	{
		Object[] lineValues = null;
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		try (CSVReader parser = new CSVReader(new InputStreamReader(getInputStream(),recordEncoding), recordSeparator))
		{
			// -1 means no row has been read yet. The first row sets the expected column count.
			int numberOfColumns = -1;
			int currentNumberOfColumns;
			int rowCounter = 0;
			while ((lineValues = parser.readNext()) != null)
			{
				// Counts from 1 and includes the first row, so the exception reports the record's
				// position in the file.
				rowCounter++;
				
				if (numberOfColumns == -1)
				{
					numberOfColumns = lineValues.length;
					IBI_DatasourceMFDFieldMetadata[] fields = new IBI_DatasourceMFDFieldMetadata[numberOfColumns];
					// First row may contain field names if user specified so in UI
					// Foc fields names is not like in csv file so I made my own names
					// I replace all non alphanumeric ASCII chars with underscore (_). I also make them all caps
					// and I limit the name to 50 chars
					// If fields are empty, I make up my own foc names
					if (this.isFieldNamesOnFirstRow())
					{
						for (int i = 0; i < numberOfColumns; i++)
						{
							IBI_DatasourceMFDFieldMetadata field = new IBI_DatasourceMFDFieldMetadata();
							String fieldName = lineValues[i].toString();
							if (IBICommonUtilities.isEmpty(fieldName))
							{
								fieldName = "FIELD_" + (i+1);
							}
							else
							{
								int len = fieldName.length();
								for (int j=0;j<len;j++)
								{
									char next = fieldName.charAt(j);
									// Only ASCII punctuation and spaces become underscores;
									// non-ASCII letters are kept. For example, "unit price($)"
									// becomes "unit_price___" and then "UNIT_PRICE___".
									if (Character.isLetterOrDigit(next)==false && (next!='_') && next<128)
									{
										fieldName = fieldName.replace(next, '_');
									}
								}
							}
							// Truncation runs after the replacement, so the limit applies to the
							// final name.
							if (fieldName.length()>IBI_DatasourceConstants.MDF_FIELD_NAME_MAX_LENGTH)
								fieldName = fieldName.substring(0,IBI_DatasourceConstants.MDF_FIELD_NAME_MAX_LENGTH);
							field.setFieldName(fieldName.toUpperCase());
							field.setFieldAlias(field.getFieldName());
							// Every column starts as double. The check below can change a column
							// to char but never back.
							field.setFieldType("double");
							field.setFieldFormat("D12.2");
							field.setFieldActual("A15");
							fields[i] = field;
						}
						// The header values are replaced by their metadata, which is added as
						// element 0 at the end of the loop. The instanceof test then skips the
						// type check for it.
						lineValues = fields;
					}
					else
					{
						for (int i=0; i<numberOfColumns;i++)
						{
							IBI_DatasourceMFDFieldMetadata field = new IBI_DatasourceMFDFieldMetadata();
							field.setFieldName("FIELD_" + (i+1));
							field.setFieldAlias(field.getFieldName());
							field.setFieldType("double");
							field.setFieldFormat("D12.2");
							field.setFieldActual("A15");
							fields[i] = field;
						}
						// Without names on the first row, the metadata is added here. The first
						// row stays as data and is type-checked below.
						rows.add(fields);
					}
				}
				else
				{
					// Later rows must have exactly this count. More or fewer values stops parsing
					// with the row number, the found count and the expected count.
					currentNumberOfColumns = lineValues.length;
					if (currentNumberOfColumns != numberOfColumns)
					{
						IBI_InvalidNumberOfColumnsException e = new IBI_InvalidNumberOfColumnsException("Wrong number of columns");
						e.setLineNumber(rowCounter);
						e.setNumberOfColumnsFound(currentNumberOfColumns);
						e.setNumberOfColumnsExpected(numberOfColumns);
						throw e;
					}
				}
				//Now for each line, I validate each column for type mismatch agains first row
				//First row tells me whether or not column is numeric or text.
				//If I find a column that does not match and it should not be numeric, I fix the FIELD Format				
				if (!(lineValues instanceof IBI_DatasourceMFDFieldMetadata[]))
				{
					for (int i = 0; i < lineValues.length; i++) 
					{
						IBI_DatasourceMFDFieldMetadata[] fields = (IBI_DatasourceMFDFieldMetadata[])rows.get(0);
						// Empty values leave the type as it is. One value that Double.parseDouble
						// rejects turns the whole column into char, A50/A256, for good.
						if (fields[i].getFieldType().equalsIgnoreCase("double") && !IBICommonUtilities.isEmpty(lineValues[i].toString()))
						{
							try
							{
								Double.parseDouble(lineValues[i].toString());
							}
							catch (Exception e)
							{
								fields[i].setFieldType("char");
								fields[i].setFieldFormat("A50");
								fields[i].setFieldActual("A256");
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
