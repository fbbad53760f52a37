package ibi.webfoc.wfmre.mrobj;

import ibi.webfoc.wfutil.WFErrorException;

/**
 * Stand-in for the Managed Reporting repository's sign-on answers. A user
 * that the web server has signed on already (the request's remote user) is
 * trusted: no login page, and the credentials are not the repository's to
 * change. Without one, the login page is displayed and the user may change
 * the password the repository keeps.
 */
public class WFMRRepository
{
	private final String remoteUser;

	public WFMRRepository(String remoteUser)
	{
		this.remoteUser = remoteUser;
	}

	public boolean isLoginPageDisplayed() throws WFErrorException
	{
		return remoteUser == null || remoteUser.length() == 0;
	}

	public boolean isChangePasswordAllowed() throws WFErrorException
	{
		return isLoginPageDisplayed();
	}
}
