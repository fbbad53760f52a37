package ibi.webfoc.wfcfgsvc;

import ibi.webfoc.wfutil.WFContext;

/**
 * Stand-in for the client configuration session: the configuration is the
 * context, made from the settings; its repository reads that context.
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
		return new WFCFGRepository(wfContext);
	}
}
