package ibi.webfoc.wfutil;

/**
 * Stand-in for the reporting server client's error: an error of the
 * reporting server, with its error code (10008: file not found).
 */
public class WFErrorException extends Exception
{
	private static final long serialVersionUID = 3544120335683525478L;

	private final int errorCode;

	public WFErrorException(int errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}
}
