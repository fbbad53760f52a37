package ibi.webfoc.wfcfgsvc;

import ibi.webfoc.wfutil.WFContext;

import java.util.Collections;

/**
 * Stand-in for the client configuration session: the configuration is the
 * settings that the context was made from.
 */
public class WFCFGSession
{
	private final WFContext wfContext;

	public WFCFGSession(WFContext wfContext)
	{
		this.wfContext = wfContext;
	}

	public Object getRepository()
	{
		return Collections.unmodifiableMap(wfContext.getInitParameters());
	}
}
