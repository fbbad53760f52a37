package com.cydetia.remotecall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The Class RemoteValuesRequestWrapper wraps a request, so that the adhoc Fex
 * will be populated into the CGI-Context. Also it allows to remove unwanted
 * variables or add new variables
 */
public class RemoteValuesRequestWrapper extends HttpServletRequestWrapper {

	/** The Constant IBIF_adhocfex. variable where the adhoc Fex is set. */
	protected final static String IBIF_adhocfex = "IBIF_adhocfex";
	
	/** The Constant IBFS_fexContent. variable where the content of adhoc Fex is set. */
	protected final static String IBFS_fexContent = "IBFS_fexContent";
	
	/** The Constant IBIF_xml. variable where the content data-source is found, which is removed */
	protected final static String IBIF_xml = "IBIF_xml";

	/** The remove vars. */
	Set<String> removeVars = new HashSet<String>();

	/** The add vars. */
	Map<String, String[]> addVars = new HashMap<String, String[]>();

	/**
	 * Instantiates a new remote values request wrapper.
	 * 
	 * @param req
	 *            the req
	 * @param adhocFex
	 *            the adhoc fex
	 */
	public RemoteValuesRequestWrapper(HttpServletRequest req, String adhocFex) {
		// The IBIF_xml variable is always hidden from the wrapped request. Added variables, set
		// below, take priority over everything else.
		super(req);
		removeVars.add(IBIF_xml);
		putVar("CGI_PROG", "WFServlet");
		// Only one of the two names receives the fex: IBFS_fexContent when the request carries
		// IBFS1_action, otherwise IBIF_adhocfex.
		if (req.getParameter("IBFS1_action")!=null) {
			putVar(IBFS_fexContent, adhocFex);
		} else {
			putVar(IBIF_adhocfex, adhocFex);
		}
	}
	
	
	/**
	 * Put var.
	 * 
	 * @param name
	 *            the name
	 * @param value
	 *            the value
	 */
	public void putVar(String name, String value) {
		// The value is stored as a one-element array, which is the shape getParameterValues and
		// getParameterMap return. Putting the same name again replaces the earlier value.
		getAddVars().put(name, new String[] { value });
	}

	/**
	 * Gets the removes the vars.
	 * 
	 * @return the removeVars
	 */
	public Set<String> getRemoveVars() {
		return removeVars;
	}

	/**
	 * Gets the adds the vars.
	 * 
	 * @return the addVars
	 */
	protected Map<String, String[]> getAddVars() {
		return addVars;
	}

	/**
	 * Allow var.
	 * 
	 * @param name
	 *            the name
	 * @return true, if successful
	 */
	protected boolean allowVar(String name) {
		// A name is allowed unless it is in the remove set. Added variables are never checked
		// against this set.
		return (!getRemoveVars().contains(name));
	}


	/**
	 * Gets the parameter.
	 * 
	 * @param name
	 *            The Var-Name
	 * @return the parameter (null if not found)
	 */
	@Override
	public String getParameter(String name) {
		// Added variables win over the wrapped request and over the remove set. A name that is
		// both added and removed is still returned.
		if (getAddVars().containsKey(name)) {
			String[] values = getAddVars().get(name);
			return values[0];
		}

		if (allowVar(name)) {
			return super.getParameter(name);
		}
		return null;
	}


	/**
	 * Gets the parameter map.
	 * 
	 * @return the parameter map without unwanted vars
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> map = new HashMap<String, String[]>();
		map.putAll(super.getParameterMap());
		for (String s : getRemoveVars()) {
			map.remove(s);
		}
		// The added variables go in after the removals, so the map follows the same precedence as
		// getParameter.
		map.putAll(getAddVars());
		return map;
	}

	/**
	 * Gets the parameter names.
	 * 
	 * @return the parameter names without unwanted vars
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Enumeration<String> getParameterNames() {
		ArrayList<String> names = new ArrayList<String>();
		Enumeration<String> en = super.getParameterNames();
		while (en.hasMoreElements()) {
			String name = en.nextElement();
			if (allowVar(name)) {
				names.add(name);
			}
		}
		for (String key : getAddVars().keySet()) {
			names.add(key);
		}
		return Collections.enumeration(names);
	}

	/**
	 * Gets the parameter values.
	 * 
	 * @param name
	 *            the name
	 * @return the parameter values
	 */
	@Override
	public String[] getParameterValues(String name) {
		// This follows the same precedence as getParameter: added values first, then the wrapped
		// request unless the name is removed.
		if (getAddVars().get(name) != null) {
			return getAddVars().get(name);
		}
		if (allowVar(name)) {
			return super.getParameterValues(name);
		}
		return null;
	}


}
