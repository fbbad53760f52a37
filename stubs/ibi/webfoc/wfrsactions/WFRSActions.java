package ibi.webfoc.wfrsactions;

import ibi.webfoc.wfappsvc.WFAPPRepository;
import ibi.webfoc.wfutil.WFContext;
import ibi.webfoc.wfutil.WFErrorException;
import ibi.webfoc.wfutil.WFFileObject;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

/**
 * Stand-in for the reporting server's actions (APPPUTFILE, APPQUERY) on a
 * server node: every node keeps its applications in the applications folder
 * of this machine (see WFAPPRepository).
 */
public class WFRSActions
{
	private final WFContext wfContext;

	public WFRSActions(WFContext wfContext)
	{
		this.wfContext = wfContext;
	}

	/**
	 * APPPUTFILE: writes the file (its name gets ".type" unless it has it)
	 * into the application, replacing it; appending is not supported.
	 */
	public void doAPPPUTFILE(String node, String user, String password, String appName, String fileName, String fileType,
		String content, boolean append) throws WFErrorException
	{
		if (append)
			throw new WFErrorException(-1, "APPPUTFILE: appending is not supported");
		String name = (fileType == null || fileName.toLowerCase().endsWith("." + fileType.toLowerCase())) ? fileName
			: fileName + "." + fileType;
		new WFAPPRepository().putFile(appName, name, content, "yes");
	}

	/**
	 * Runs a server action. APPQUERY (parameter APPNAME) answers an XML table
	 * of the application's files: a row per file, the file name in column c1.
	 */
	public String executeAction(String action, HashMap<String, Object> parameters, String node, String user, String password)
		throws WFErrorException
	{
		if (!"APPQUERY".equalsIgnoreCase(action))
			throw new WFErrorException(-1, "Unknown action: " + action);
		Object appName = (parameters == null) ? null : parameters.get("APPNAME");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><table>");
		for (Object file : new WFAPPRepository().doAppDir(String.valueOf(appName), null, "files", "no"))
		{
			String name = ((WFFileObject) file).getName();
			File f = new File(WFAPPRepository.getApplicationsFolder().resolve(String.valueOf(appName)).toFile(), name);
			xml.append("<tr><td colnum=\"c0\">").append(escape(String.valueOf(appName))).append("</td>")
				.append("<td colnum=\"c1\">").append(escape(name)).append("</td>")
				.append("<td colnum=\"c2\">").append(f.length()).append("</td>")
				.append("<td colnum=\"c3\">").append(new Date(f.lastModified())).append("</td></tr>");
		}
		return xml.append("</table>").toString();
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
