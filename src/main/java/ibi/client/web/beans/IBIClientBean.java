/*
 * Contract for serializable client beans that carry a language and an action error, plus a flag
 * derived from that error.
 */
package ibi.client.web.beans;

import ibi.client.web.common.util.IBIActionError;

import java.io.Serializable;

public interface IBIClientBean extends Serializable
{
	public void setLanguage(String language);
	public String getLanguage();
	public void setActionError(IBIActionError actionError);
	public IBIActionError getActionError();
	public boolean getHasErrors();	
}
