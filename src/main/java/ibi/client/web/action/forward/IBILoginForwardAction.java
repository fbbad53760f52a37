/*
 * Builds a login bean from the request's language and the injected authentication settings, stores
 * it as a request attribute, then forwards through the parent's bundle lookup. The attribute must
 * be set before the parent call, because the forward happens inside that call.
 */
package ibi.client.web.action.forward;

import ibi.client.web.beans.login.IBILoginBean;
import ibi.client.web.common.util.IBIAuthenticationOption;
import com.cydetia.webutil.IBILanguageHelper;

import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IBILoginForwardAction extends IBIForwardAction {
    
    private static final String FQCN = IBILoginForwardAction.class.getName();
	
	/**
	 * Request attribute name under which the target page finds the login bean.
	 */
	private static final String LOGIN_BEAN_ID = "ibiLoginBean";
    
    private IBIAuthenticationOption authenticationOption;
    /**
     * Passed unchanged to the login bean; this class neither reads nor checks it.
     */
    private Collection additionalBasedirItems;
    
    public IBIAuthenticationOption getAuthenticationOption() {
    	return authenticationOption;
    }
    
    public void setAuthenticationOption(IBIAuthenticationOption authenticationOption) {
    	this.authenticationOption = authenticationOption;
    }
    
    public Collection getAdditionalBasedirItems() {
    	return additionalBasedirItems;
    }
    
    public void setAdditionalBasedirItems(Collection additionalBasedirItems) {
    	this.additionalBasedirItems = additionalBasedirItems;
    }
    
	/**
	 * The forward mapping key is inherited, so an unset or unknown key still forwards to the
	 * "welcome" target.
	 */
	public void actionPerformed(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		IBILoginBean loginBean = new IBILoginBean();
		loginBean.setLanguage(IBILanguageHelper.getLanguage(request));
		loginBean.setAuthenticationOption(authenticationOption);
		loginBean.setAdditionalBasedirItems(additionalBasedirItems);
		request.setAttribute(LOGIN_BEAN_ID, loginBean);

		super.actionPerformed(request, response);
	}
}
