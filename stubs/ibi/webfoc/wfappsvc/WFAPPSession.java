package ibi.webfoc.wfappsvc;

import ibi.webfoc.wfutil.WFContext;

/**
 * Stand-in for the reporting server's application service session: its
 * repository is the applications folder of this machine.
 */
public class WFAPPSession
{
	private final WFContext wfContext;

	public WFAPPSession(WFContext wfContext)
	{
		this.wfContext = wfContext;
	}

	public Object getRepository()
	{
		return new WFAPPRepository();
	}
}
