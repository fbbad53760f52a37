package ibi.client.web.common.util;

import java.io.Serializable;

/**
 * How users authenticate on a login page: manually (the page asks for the
 * credentials) or trusted (the credentials come from outside), and whether
 * they may change their credentials.
 */
public class IBIAuthenticationOption implements Serializable
{
	private static final long serialVersionUID = -3871265630118262213L;

	/**
	 * The three flags are set on their own, and all are false until set; manual and trusted may
	 * both be true at once.
	 */
	private boolean manualAuthentication;
	private boolean trustedAuthentication;
	private boolean userAllowedToUpdateCredentials;

	/**
	 * Built empty and filled through the setters.
	 */
	public IBIAuthenticationOption()
	{
	}

	public boolean isManualAuthentication()
	{
		return manualAuthentication;
	}

	public void setManualAuthentication(boolean manualAuthentication)
	{
		this.manualAuthentication = manualAuthentication;
	}

	public boolean isTrustedAuthentication()
	{
		return trustedAuthentication;
	}

	public void setTrustedAuthentication(boolean trustedAuthentication)
	{
		this.trustedAuthentication = trustedAuthentication;
	}

	public boolean isUserAllowedToUpdateCredentials()
	{
		return userAllowedToUpdateCredentials;
	}

	public void setUserAllowedToUpdateCredentials(boolean userAllowedToUpdateCredentials)
	{
		this.userAllowedToUpdateCredentials = userAllowedToUpdateCredentials;
	}

	/**
	 * Lists all three flags, e.g. "manualAuthentication=true, trustedAuthentication=false,
	 * userAllowedToUpdateCredentials=false".
	 */
	public String toString()
	{
		return "manualAuthentication=" + manualAuthentication + ", trustedAuthentication=" + trustedAuthentication
			+ ", userAllowedToUpdateCredentials=" + userAllowedToUpdateCredentials;
	}
}
