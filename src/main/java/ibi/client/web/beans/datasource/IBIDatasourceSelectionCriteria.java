package ibi.client.web.beans.datasource;

import java.io.Serializable;

/**
 * Holds the user's choices for reading the input file: its name, its format and whether field
 * names are on the first row.
 */
public class IBIDatasourceSelectionCriteria implements Serializable
{
	private static final long serialVersionUID = -8779669746435867574L;

	private static final String FQCN = IBIDatasourceSelectionCriteria.class.getName();
	private String inputFileName;
	private String inputFileFormat;
	/**
	 * Defaults to false until the user's choice is set.
	 */
	private boolean fieldNamesOnFirstRow;

	public IBIDatasourceSelectionCriteria()
	{
	}

	/**
	 * @return Returns the fieldNamesOnFirstRow.
	 */
	public boolean isFieldNamesOnFirstRow()
	{
		return fieldNamesOnFirstRow;
	}

	/**
	 * @param fieldNamesOnFirstRow
	 *            The fieldNamesOnFirstRow to set.
	 */
	public void setFieldNamesOnFirstRow(boolean fieldNamesOnFirstRow)
	{
		this.fieldNamesOnFirstRow = fieldNamesOnFirstRow;
	}

	/**
	 * @return Returns the inputFileFormat.
	 */
	public String getInputFileFormat()
	{
		return inputFileFormat;
	}

	/**
	 * @param inputFileType
	 *            The inputFileFormat to set.
	 */
	public void setInputFileFormat(String inputFileType)
	{
		// Any string, null included, is stored as given; no format check is made here.
		this.inputFileFormat = inputFileType;
	}

	/**
	 * @return Returns the inputFileName.
	 */
	public String getInputFileName()
	{
		return inputFileName;
	}

	/**
	 * @param inputFileName
	 *            The inputFileName to set.
	 */
	public void setInputFileName(String inputFileName)
	{
		this.inputFileName = inputFileName;

	}
}
