package ibi.webfoc.wfutil;

/**
 * Stand-in for the reporting server client's file entry: a file of an application.
 */
public class WFFileObject
{
	private final String name;

	public WFFileObject(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
