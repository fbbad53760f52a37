/*
 * Holds a language code and an optional action error for client beans, and reports errors only
 * through whether that error object is present.
 */
package ibi.client.web.beans;

import ibi.client.web.common.util.IBIActionError;

public class IBIAbstractClientBean implements IBIClientBean
{
	private static final long serialVersionUID = 9113112152314784967L;

	private static final String FQCN = IBIAbstractClientBean.class.getName();
	private String language;
	private IBIActionError actionError;

	public IBIAbstractClientBean()
	{
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public IBIActionError getActionError()
	{
		return actionError;
	}

	public void setActionError(IBIActionError actionError)
	{
		this.actionError = actionError;
	}

	/**
	 * Derived from actionError alone, so setActionError(null) turns this back to false.
	 */
	public boolean getHasErrors()
	{
		return(this.actionError != null);
	}
}
