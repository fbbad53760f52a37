package ibi.client.web.beans.datasource;

import java.io.Serializable;

public class IBIDatasourceInfo implements Serializable
{
	private static final long serialVersionUID = -8779669746435867574L;

	private static final String FQCN = IBIDatasourceInfo.class.getName();
	private String inputFileName;
	/**
	 * Stays 0 until setInputFileSize is called, so 0 can mean either an empty file or no size
	 * recorded.
	 */
	private long inputFileSize;

	public IBIDatasourceInfo()
	{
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

	/**
	 * @return Returns the inputFileSize.
	 */
	public long getInputFileSize()
	{
		return inputFileSize;
	}

	/**
	 * @param inputFileSize
	 *            The inputFileSize to set.
	 */
	public void setInputFileSize(long inputFileSize)
	{
		this.inputFileSize = inputFileSize;

	}
}
