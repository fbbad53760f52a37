package ibi.webfoc;

import com.cydetia.common.ApplicationValues;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

/**
 * Stand-in for the reporting server client's servlet.
 */
public class WFServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	/**
	 * Returns the WF API init parameters: the settings of the webapp (its
	 * context-params, read through ApplicationValues).
	 */
	public static Map<String, String> getWFAPIInitParameters(ServletContext servletContext)
	{
		Map<String, String> parameters = new HashMap<String, String>();
		Enumeration<String> names = servletContext.getInitParameterNames();
		while (names.hasMoreElements())
		{
			String name = names.nextElement();
			String value = ApplicationValues.getIBIInitParameter(name);
			parameters.put(name, (value == null) ? servletContext.getInitParameter(name) : value);
		}
		return parameters;
	}
}
