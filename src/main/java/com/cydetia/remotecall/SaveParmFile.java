/*
 * Answers a request with a generated HTML page rather than a report: the page copies
 * IBICF_-prefixed parameters, minus six control names, into an ibirls cookie and then auto-submits
 * a form to WFServlet carrying those control values unprefixed. processRequest builds the page
 * with toFex and passes it to the inherited runWfServlet, while getPassParmTable forwards only the
 * unprefixed parameters, so the two sets do not overlap.
 */
package com.cydetia.remotecall;

import ibi.util.IBIStringString;
import ibi.util.URLEncoder;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implementation class to save a parameter file
 * 
 * allows to re-use it by WebFocus-MR
 * 
 */
public class SaveParmFile extends InternalFexRuns {

	private static final long serialVersionUID = -5588911349412621477L;

	private static String ParmPrefix = "IBICF_";

	/**
	 * Control parameters that go into hidden form fields instead of the cookie; filled once by the
	 * static block with the prefix already applied.
	 */
	private static Set<String> skipNames = new HashSet<String>();
	
	static {
		 skipNames.add(ParmPrefix + "IBIMR_savedParamFile");
		 skipNames.add(ParmPrefix + "IBIMR_action");
		 skipNames.add(ParmPrefix + "IBIMR_sub_action");
		 skipNames.add(ParmPrefix + "IBIMR_fex");
		 skipNames.add(ParmPrefix + "IBIMR_folder");
		 skipNames.add(ParmPrefix + "IBIMR_domain");
	}
	
	/**
	 * Builds the page which saves the parameters and runs it.
	 * 
	 * @param request
	 *            servlet request object
	 * @param response
	 *            servlet response object
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an I/O error occurred
	 */
	@Override
	public void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException,
			IOException {
					String adhocFex = toFex(request);
					// Nothing is run when no page text was built.
					if (adhocFex == null || adhocFex.length() == 0) {
						return;
					}
					 runWfServlet(request, response, adhocFex);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, String> getPassParmTable(HttpServletRequest request) {
		// Starts from the inherited table and adds each valid, unprefixed parameter by its first
		// value; IBICF_ names are left for the cookie built in toFex.
		Map<String, String> parmsTable = super.getPassParmTable(request);
		Enumeration<String> e = request.getParameterNames();
		while (e.hasMoreElements()) {
			String name = e.nextElement();
			if (isValidVarName(name)) {
				if (name.startsWith(ParmPrefix)) continue;
				String value = request.getParameter(name);
				parmsTable.put(name, value);
			}
		}
		return parmsTable;
	}
	
    /**
     * Builds an HTML page that stores the prefixed parameters in a cookie
     * and submits the saved parameter file form.
     *
     * @return the HTML page
     */
	private String toFex(HttpServletRequest request) {
		// Fixed target path for the auto-submitted form; it is not derived from the request's
		// context path.
		String wfServletPath = "/ibi_apps/WFServlet";
		StringBuilder sb = new StringBuilder();
		// Read up front so the form can carry them under their unprefixed names.
		String IBIMR_savedParamFile = request.getParameter(ParmPrefix +"IBIMR_savedParamFile");
		String IBIMR_action = request.getParameter(ParmPrefix +"IBIMR_action");
		String IBIMR_sub_action = request.getParameter(ParmPrefix +"IBIMR_sub_action");
		String IBIMR_fex = request.getParameter(ParmPrefix +"IBIMR_fex");
		String IBIMR_folder = request.getParameter(ParmPrefix +"IBIMR_folder");
		String IBIMR_domain = request.getParameter(ParmPrefix +"IBIMR_domain");

		sb.append("<HTML>\n");
		sb.append("<script type=text/javascript>\n");		
		sb.append("function OnLoad() {\n");
		sb.append("var values=\"\";\n");
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			if (isValidVarName(name)) {
				// Only prefixed names reach the cookie, and the skip set keeps the six control
				// names out of it.
				if (!name.startsWith(ParmPrefix)) continue;
				if (skipNames.contains(name)) continue;
				String[] values = request.getParameterValues(name);
				// The prefix is stripped, so IBICF_REGION with two values adds two '&REGION='
				// segments, each with its value URL-encoded.
				name = name.substring(ParmPrefix.length());
				for (String value : values) {
					value = URLEncoder.encode(value);
					sb.append("values +=\"&").append(name)
					  .append('=').append(value)
					  .append("\";\n");
				}
			}
		}
		// The joined string is passed through the browser's escape before being stored as the
		// ibirls cookie, and the form is submitted only after the cookie is set.
		sb.append("var sCookie = \"ibirls=\" + escape(values);\n");
		sb.append("document.cookie = sCookie; \n");
		sb.append("document.forms.temp.submit(); }\n");		
		sb.append("</script>\n");		
		sb.append("<BODY onload=OnLoad()>\n");
		sb.append("<FORM name=temp method=get action=\"")
		  .append(wfServletPath)
		  .append("\">\n");
		sb.append("<INPUT type=hidden name=IBIMR_savedParamFile value=\"")
		  .append(IBIStringString.encodeHTMLString(IBIMR_savedParamFile)).append("\">\n");
		  sb.append("<INPUT type=hidden name=IBIMR_action value=\"")
		  .append(IBIStringString.encodeHTMLString(IBIMR_action)).append("\">\n");
		  sb.append("<INPUT type=hidden name=IBIMR_sub_action value=\"")
		  .append(IBIStringString.encodeHTMLString(IBIMR_sub_action)).append("\">\n");
		  sb.append("<INPUT type=hidden name=IBIMR_fex  value=\"")
		  .append(IBIStringString.encodeHTMLString(IBIMR_fex)).append("\">\n");
		  sb.append("<INPUT type=hidden name=IBIMR_folder value=\"")
		  .append(IBIStringString.encodeHTMLString(IBIMR_folder)).append("\">\n");
		  sb.append("<INPUT type=hidden name=IBIMR_domain value=\"")
		  .append(IBIStringString.encodeHTMLString(IBIMR_domain)).append("\">\n");		
		sb.append("</FORM>\n");
		sb.append("</BODY>\n");
		sb.append("</HTML>\n");
		return sb.toString();
	}
}
