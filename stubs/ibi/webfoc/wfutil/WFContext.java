package ibi.webfoc.wfutil;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the reporting server client's context: the variables of one
 * request to the reporting server, made from the WF API init parameters.
 */
public class WFContext
{
	private final String srvconf;
	private final Map<String, String> initParameters;
	private final Map<String, String> values = new HashMap<String, String>();

	/**
	 * @param srvconf the client configuration (SRVCONF)
	 * @param initParameters the WF API init parameters
	 */
	public WFContext(String srvconf, Object trace, Map<String, String> initParameters, Object request, Object response)
	{
		this.srvconf = srvconf;
		this.initParameters = (initParameters == null) ? new HashMap<String, String>() : initParameters;
	}

	/**
	 * Runs the default init script: every init parameter becomes a variable,
	 * unless the variable is set already.
	 */
	public void runDefaultInitScript()
	{
		for (Map.Entry<String, String> parameter : initParameters.entrySet())
		{
			if (parameter.getValue() != null && !values.containsKey(parameter.getKey()))
				values.put(parameter.getKey(), parameter.getValue());
		}
		if (srvconf != null && !values.containsKey("SRVCONF"))
			values.put("SRVCONF", srvconf);
	}

	public String getValue(String name)
	{
		return values.get(name);
	}

	public void putValue(String name, String value)
	{
		values.put(name, value);
	}

	public Map<String, String> getInitParameters()
	{
		return initParameters;
	}
}
