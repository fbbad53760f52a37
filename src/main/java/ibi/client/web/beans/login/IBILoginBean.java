/*
 * Login-page bean that adds an authentication option and the additionalBasedirItems collection to
 * the inherited language and error state, and prints both in toString.
 */
package ibi.client.web.beans.login;

import ibi.client.web.beans.IBIAbstractClientBean;
import ibi.client.web.common.util.IBIAuthenticationOption;

import java.util.Collection;

public class IBILoginBean extends IBIAbstractClientBean
{
	private static final long serialVersionUID = -8779669746435867574L;

	private static final String FQCN = IBILoginBean.class.getName();
	/**
	 * Starts as a default instance, so getAuthenticationOption returns an object even if no setter
	 * has been called.
	 */
	private IBIAuthenticationOption authenticationOption = new IBIAuthenticationOption();
	private Collection additionalBasedirItems;

	public IBILoginBean()
	{
	}

	/**
	 * @return Returns the additionalBasedirItems.
	 */
	public Collection getAdditionalBasedirItems()
	{
		return additionalBasedirItems;
	}

	/**
	 * @param additionalBasedirItems
	 *            The additionalBasedirItems to set.
	 */
	public void setAdditionalBasedirItems(Collection additionalBasedirItems)
	{
		this.additionalBasedirItems = additionalBasedirItems;
	}

	/**
	 * @return Returns the authenticationOption.
	 */
	public IBIAuthenticationOption getAuthenticationOption()
	{
		return this.authenticationOption;
	}

	/**
	 * @param authenticationOption
	 *            The authenticationOption to set.
	 */
	public void setAuthenticationOption(IBIAuthenticationOption authenticationOption)
	{
		this.authenticationOption = authenticationOption;
	}

	public String toString()
	{
		StringBuilder toStringBuffer = new StringBuilder();

		// Starts with the fully qualified class name. StringBuilder.append prints a null field as
		// "null", so toString works before either field is set.
		toStringBuffer.append(FQCN).append(": ").append("authenticationOption=").append(this.authenticationOption)
			.append(", additionalBasedirItems=").append(this.additionalBasedirItems);
	
		return toStringBuffer.toString();
	}
}
