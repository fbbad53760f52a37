package ibi.client.web.beans.datasource;

public class IBI_InvalidNumberOfColumnsException extends Exception
{
	private static final long serialVersionUID = -8779669746435867574L;

	private static final String FQCN = IBI_InvalidNumberOfColumnsException.class.getName();
	private int lineNumber;
	private int numberOfColumnsExpected;
	private int numberOfColumnsFound;

	/**
	 * Only the message is set here; the line number and both column counts stay 0 until their
	 * setters are called.
	 */
	public IBI_InvalidNumberOfColumnsException(String message)
	{
		super(message);
	}

	/**
	 * @return Returns the lineNumber.
	 */
	public int getLineNumber()
	{
		return lineNumber;
	}

	/**
	 * @param lineNumber
	 *            The lineNumber to set.
	 */
	public void setLineNumber(int lineNumber)
	{
		this.lineNumber = lineNumber;
	}

	/**
	 * @return Returns the numberOfColumnsExpected.
	 */
	public int getNumberOfColumnsExpected()
	{
		return numberOfColumnsExpected;
	}

	/**
	 * @param numberOfColumnsExpected
	 *            The numberOfColumnsExpected to set.
	 */
	public void setNumberOfColumnsExpected(int numberOfColumnsExpected)
	{
		this.numberOfColumnsExpected = numberOfColumnsExpected;
	}

	/**
	 * @return Returns the numberOfColumnsFound.
	 */
	public int getNumberOfColumnsFound()
	{
		return numberOfColumnsFound;
	}

	/**
	 * @param numberOfColumnsFound
	 *            The numberOfColumnsFound to set.
	 */
	public void setNumberOfColumnsFound(int numberOfColumnsFound)
	{
		this.numberOfColumnsFound = numberOfColumnsFound;
	}

	/**
	 * Only the message is shown; the line number and column counts are left out, and a null
	 * message gives null.
	 */
	public String toString()
	{
		return(getMessage());
	}
}
