/*
 * Forwards the request to a target page whose path is looked up by key in the forward-mapping
 * resource bundle. The configured mapping key is checked against the bundle first, and a key that
 * is absent or null falls back to "welcome". I/O, servlet and missing-resource failures are
 * printed to standard output with a stack trace and rethrown as ServletException. Subclasses can
 * prepare request attributes and then call actionPerformed here to do the forward.
 */
package ibi.client.web.action.forward;

import com.cydetia.resourceutil.IbiResourceBundle;

import ibi.client.web.action.IBIAbstractClientAction;

import java.io.IOException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IBIForwardAction extends IBIAbstractClientAction {

	/**
	 * Fully qualified class name, used as a tag in the error lines printed to standard output.
	 */
	private static final String FQCN = IBIForwardAction.class.getName();
	
	protected static final String FORWARD_MAPPING_PROPERTIES_BASE_NAME = "ibi.client.web.action.forward.ibi-forward-mapping";

	/**
	 * Bundle key naming the forward target; when it is null or not present in the bundle,
	 * "welcome" is used instead.
	 */
	private String forwardMapping;
	
	public String getForwardMapping() {
		return forwardMapping;
	}

	public void setForwardMapping(String forwardMapping) {
		this.forwardMapping = forwardMapping;
	}

	public void actionPerformed(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
		
		// if the target forward mapping does not exist, set it to "welcome"
		//
		String internalForwardMapping = forwardMapping;
		if (!isForwardMappingExist(internalForwardMapping)) {
			internalForwardMapping = "welcome";
		}
		
		// If "welcome" is also missing from the bundle, getString throws MissingResourceException,
		// which becomes a ServletException below.
		try {
			ResourceBundle bundle = IbiResourceBundle.GetResourceBundle(FORWARD_MAPPING_PROPERTIES_BASE_NAME);
			super.doForward(request, response, bundle.getString(internalForwardMapping));
		} catch (IOException ioException) {
			System.out.println("FATAL_ERROR [" + FQCN + "]" + ioException);
			ioException.printStackTrace();
			throw new ServletException(ioException);
		} catch (ServletException servletException) {
			System.out.println("FATAL_ERROR [" + FQCN + "]" + servletException);
			servletException.printStackTrace();
			throw servletException;
		} catch (MissingResourceException missingResourceException) {
			System.out.println("FATAL_ERROR [" + FQCN + "]" + missingResourceException);
			missingResourceException.printStackTrace();
			throw new ServletException(missingResourceException);
		}
		
	}
	
	/**
	 * Returns true only when the key is non-null and the bundle holds it; getString throws instead
	 * of returning null for an absent key, so the catch is what yields false.
	 */
	protected boolean isForwardMappingExist(String targetForwardMapping) {
		
		boolean isExist = false;
		
		if (targetForwardMapping == null) {
			return isExist;
		}
		
		try {
			ResourceBundle bundle = IbiResourceBundle.GetResourceBundle(FORWARD_MAPPING_PROPERTIES_BASE_NAME);
			isExist = (bundle.getString(targetForwardMapping) != null);
		} catch (MissingResourceException missingResourceException) {
			// target forward mapping does not exist
		}
		return isExist;
	}

}
