package ibi.webfoc.wfcfgsvc;

import com.cydetia.common.ApplicationValues;

import ibi.webfoc.wfutil.WFContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the client configuration repository of the reporting server: its installation
 * info is the variables INSTOPT_* of the context (made from the settings of the same names).
 */
public class WFCFGRepository
{
	private static final String INSTALL_OPTION_PREFIX = "INSTOPT_";

	private final WFContext wfContext;

	public WFCFGRepository(WFContext wfContext)
	{
		this.wfContext = wfContext;
	}

	/**
	 * @return a WFCFGParameter for each installation option that the context has a value for
	 */
	public Collection<WFCFGParameter> getCFGInstallInfoAsCollection()
	{
		List<WFCFGParameter> list = new ArrayList<WFCFGParameter>();
		for (String name : Collections.list(ApplicationValues.getIBIInitParameterNames())) {
			String value = name.startsWith(INSTALL_OPTION_PREFIX) ? wfContext.getValue(name) : null;
			if (value != null) {
				list.add(new WFCFGParameter(name, value));
			}
		}
		return list;
	}
}
