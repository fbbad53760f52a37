package ibi.webfoc.wfmre;

import com.cydetia.security.WFNeutralSecurityUtils;

import ibi.webfoc.wfmre.mrobj.WFMRRepository;
import ibi.webfoc.wfutil.WFContext;
import ibi.webfoc.wfutil.WFErrorException;

/**
 * Stand-in for the Managed Reporting session: opens the repository for the
 * request's signed-in user (not a context variable, which a request parameter
 * may set).
 */
public class WFMRSession
{
	public WFMRSession(WFContext wfContext) throws WFErrorException
	{
		if (wfContext == null)
			throw new WFErrorException(-1, "No context");
	}

	public WFMRRepository openRepository()
	{
		return new WFMRRepository(WFNeutralSecurityUtils.getUserId());
	}
}
