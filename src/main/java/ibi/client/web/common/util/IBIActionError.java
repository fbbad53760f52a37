package ibi.client.web.common.util;

import java.io.Serializable;

/**
 * An error met by a client action, kept in its bean so that the view can render it.
 */
public class IBIActionError implements Serializable
{
	private static final long serialVersionUID = 6214357804195311920L;

	private String message;
	private Exception exception;

	public IBIActionError(String message)
	{
		// No exception is kept, so toString gives the message alone.
		this(message, null);
	}

	public IBIActionError(String message, Exception exception)
	{
		this.message = message;
		this.exception = exception;
	}

	/**
	 * @return Returns the message.
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * @return Returns the exception that caused the error, or null.
	 */
	public Exception getException()
	{
		return exception;
	}

	public String toString()
	{
		// With an exception the cause's message is appended, e.g. "Save failed" and "disk full"
		// give "Save failed: disk full".
		return (exception == null) ? message : message + ": " + exception.getMessage();
	}
}
