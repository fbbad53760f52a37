package ibi.webfoc.wfcfgsvc;

/**
 * Stand-in for a parameter of the reporting server's client configuration: a name and its value.
 */
public class WFCFGParameter
{
	private final String name;
	private final String value;

	public WFCFGParameter(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
