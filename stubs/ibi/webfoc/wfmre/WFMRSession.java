package ibi.webfoc.wfmre;

import ibi.webfoc.wfmre.mrobj.WFMRRepository;
import ibi.webfoc.wfutil.WFContext;
import ibi.webfoc.wfutil.WFErrorException;

/**
 * Stand-in for the Managed Reporting session: opens the repository for the
 * user of the context (IBIC_user, the request's signed-in user).
 */
public class WFMRSession
{
	private final WFContext wfContext;

	public WFMRSession(WFContext wfContext) throws WFErrorException
	{
		if (wfContext == null)
			throw new WFErrorException(-1, "No context");
		this.wfContext = wfContext;
	}

	public WFMRRepository openRepository()
	{
		return new WFMRRepository(wfContext.getValue("IBIC_user"));
	}
}
