/*
 * Abstract servlet base for running procedure text through WFServlet. GET and POST both go to
 * processRequest, which a subclass implements and from which it can call runWfServlet.
 * runWfServlet builds WFServlet's init parameters and stores the text under one of two keys,
 * chosen by a request parameter. It then passes those parameters, with the table from
 * getPassParmTable, to WFServlet.processRequest.
 */
package com.cydetia.remotecall;

import com.cydetia.json.JSONObject;
import com.cydetia.util.StringEscapeUtils;

import ibi.srv.util.IBIHttpServlet;
import ibi.util.IBIQueryString;
import ibi.util.URLEncoder;
import ibi.webfoc.WFServlet;
import ibi.webfoc.wfutil.WFErrorException;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public abstract class BaseClassForExternlCall extends IBIHttpServlet {
	/**
	 * Init-parameter keys under which runWfServlet stores the procedure text.
	 */
	protected static final String IBIF_adhocfex = "IBIF_adhocfex";
	protected static final String IBFS_fexContent = "IBFS_fexContent";

	private static final long serialVersionUID = -8778375552981965209L;
	protected static final transient Logger logger = Logger.getLogger(BaseClassForExternlCall.class);

	public BaseClassForExternlCall() {
	}

	@Override
	public void destroy() {
		super.destroy();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	@Override
	public void doPost(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		processRequest(req, resp);
	}

	@Override
	public void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		processRequest(req, resp);
	}
	
	/**
	 * True only when name equals its URL-encoded form and also its JSON-quoted form with the first
	 * and last characters removed, so it holds nothing that either encoding rewrites.
	 */
	public boolean isValidVarName(String name) {
		String encodedName = URLEncoder.encode(name);
		String quotedName = JSONObject.quote(name);
		quotedName = quotedName.substring(1, quotedName.length() - 1);
		if (encodedName.equals(name) && quotedName.equals(name)) {
			return true;
		}
		return false;
	}

	public abstract void processRequest(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException;

	/**
	 * The IBIF_adhocfex parameter shadows the constant of the same name, so here the bare name
	 * means the procedure text and the key has to be qualified with the class name.
	 */
	public void runWfServlet(final HttpServletRequest request, final HttpServletResponse response, final String IBIF_adhocfex)
			throws ServletException, IOException {
		try {
			Map<String, String> parmsTable = getPassParmTable(request);
			ServletContext servletContex = getServletContext();
			Map<String, String> initMap = WFServlet.getWFAPIInitParameters(servletContex, new HashMap<>());
			initMap.put("CGI_PROG", "WFServlet");
			// If the request carries IBFS1_action, the text is stored under IBFS_fexContent
			// instead of IBIF_adhocfex.
			if (request.getParameter("IBFS1_action") != null) {			
				initMap.put(IBFS_fexContent, IBIF_adhocfex);
			} else {
				initMap.put(BaseClassForExternlCall.IBIF_adhocfex, IBIF_adhocfex);
			}
			if ( logger.isDebugEnabled() ) {
				// At debug level only, both maps are logged with carriage returns and line feeds
				// replaced.
				logger.debug(StringEscapeUtils.replaceCRLF(initMap));
				logger.debug(StringEscapeUtils.replaceCRLF(parmsTable));
			}
			WFServlet.processRequest(request, response, initMap, parmsTable, servletContex);
		} catch (WFErrorException e) {
			// Logged at trace level, then rethrown wrapped in a ServletException.
			logger.trace(e);		
			throw new ServletException(e);
		}
	}
	 
	/**
	 * One generator shared by every instance of this class.
	 */
	private static final SecureRandom random = new SecureRandom();
	
	/**
	 * Each call returns a new table with one entry, IBIMR_Random: a fresh random double,
	 * query-string encoded. The request isn't read here; a subclass may override this method to
	 * add entries.
	 */
	protected Map<String, String> getPassParmTable(final HttpServletRequest request) {
		Map<String, String> parmsTable = new HashMap<String, String>();
		parmsTable.put("IBIMR_Random", IBIQueryString.encode(String.valueOf(random.nextDouble())));
		return parmsTable;
	}
	
}
