/*
 * Reads IBFS repository items for the designer through the IBFS service and the session id taken
 * from the security layer when each worker is built. Lookups fetch an item's properties by path,
 * optionally following link items to their target, and derived answers such as reporting-object
 * name, tool flags, legacy option flags, linked master name and session language are read from
 * those properties. Parsing of the comma-separated "tool" property is shared by getToolsProperties
 * and isRo.
 */
package com.cydetia.web.designer;

import com.cydetia.ibfs.IBFSObjectTypes;
import com.cydetia.ibfs.IBFSService;
import com.cydetia.ibfs.IBFSSession;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.ibfs.objects.IBFSFile;
import com.cydetia.ibfs.objects.IBFSMRObject;
import com.cydetia.ibfs.objects.IBFSObject;
import com.cydetia.ibfs.objects.IBFSPropertyNames;
import com.cydetia.ibfs.path.IBFSNewPath;
import com.cydetia.ibfs.path.IBFSPathUtil;
import com.cydetia.security.WFNeutralSecurityUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class IaServletIbfsWorker {
	/**
	 * Both fields are fixed per instance, so a worker serves only the session that was current
	 * when it was created.
	 */
	final IBFSService iBFSService = IBFSService.getIBFSService(null);
	final String    iBFSSessionId = WFNeutralSecurityUtils.getIBFSSessionId();

	private static final String DEFAULT_REPORTING_OBJECT_UOA_PROPERTIE_FLAG = "roname"; // property naming the reporting object of an item
	public static final String DEFAULT_IA_STANDARD_REPORT_ITEM_PROPERTIES_FLAG = "infoAssist"; // tool flag added for items that reference a reporting object

	protected static final transient Logger logger = Logger.getLogger(IaServletIbfsWorker.class);
	
	String getParentFolderPath(String ibfsPath) throws IBFSException {
		IBFSNewPath newPath = new IBFSNewPath(ibfsPath);
		newPath.removeLastElement();
		return newPath.getFullPath();
	}
	
	IBFSObject getIbfsObject(String ibfsPath) throws IBFSException {
		return getIbfsObject(ibfsPath, true);
	}

	IBFSObject getIbfsObject(String ibfsPath, boolean resolveLink ) throws IBFSException {
		
		IBFSObject rootItem =  iBFSService.getProperties(iBFSSessionId,ibfsPath,null); 
		
		// Containers are returned as they are, so link resolution applies only to non-container
		// items.
		if (rootItem.isContainer() ) {
			return rootItem;
		}
		
		// follow link items to their target
		while (resolveLink && (rootItem.getType() == IBFSObjectTypes.LinkItem.getNr())
						   &&  rootItem instanceof IBFSMRObject) {
			IBFSMRObject iBFSMRObject = (IBFSMRObject) rootItem;
			String linkToPath = iBFSMRObject.getProperty(IBFSPropertyNames.LinkToPath);
			rootItem = iBFSService.getProperties(iBFSSessionId,linkToPath,null);
		}
		
		return rootItem;
		
	}
	
	String getRoBaseName(IBFSObject item) throws IBFSException {
		String ro = item.getProperty(DEFAULT_REPORTING_OBJECT_UOA_PROPERTIE_FLAG);
		// An empty "roname" is reported as null, so callers need check only for null.
		if (ro != null && (ro.length() == 0)) {
			ro = null;
		}
		return ro;
	}
	
	Set<String> getToolsProperties(IBFSObject item) throws IBFSException {
		final String properties = item.getProperty(IBFSPropertyNames.tool);
		Set<String> set = new HashSet<String>();
		if (properties != null) {
			// Example: tool "report,chart" with roname "x" gives {report, chart, infoAssist};
			// duplicates collapse in the set.
			for (String s : properties.split(",")) {
				set.add(s);
			}
		}
		final String reportObjectRef = item.getProperty(DEFAULT_REPORTING_OBJECT_UOA_PROPERTIE_FLAG);
		if (reportObjectRef != null && (reportObjectRef.length() > 0)) {
			set.add(DEFAULT_IA_STANDARD_REPORT_ITEM_PROPERTIES_FLAG);
		}
		
		return set;
	}
	

	
	/**
	 * Matched by checkOldFlags both as substrings of the "tool" value and as property keys.
	 */
	private static String[] testProps = {	"rassist", "gassist", "AdvGassist", "alertAssist", DEFAULT_IA_STANDARD_REPORT_ITEM_PROPERTIES_FLAG, "report", "chart",
	                                     	"compose", "infoMini", "rotool", "pwrpaint", "IABasic", ",IABasic"};

	public Map<String, String> getOldProps(IBFSObject item) {
		Map<String, String> props = null;
		if (item != null) {
		props = item.getProperties();
		}
		if (props == null) {
			props = Collections.emptyMap();
		}
		return props;
	}
	
	public boolean checkAutoDrillFlag(IBFSObject item) {
		
		
		// The old parms look like tool=1 1;dme=0;EnhancedRun=bydefault;AutoDrill=on
		// old property checks
		Map<String, String> props = getOldProps(item);
		
		String tool = props.get("tool");
		// The AutoDrill property must be exactly "on"; the fallback search in the tool string
		// ignores case.
		boolean ok  = ("on".equals(props.get("AutoDrill"))) ;
		if (!ok) {
			ok = (tool != null) && tool.toLowerCase().indexOf("autodrill=on") != -1 ;
		}
		return ok;
	}
	
	public boolean checkEnhancedRun(IBFSObject item) {
		// The old parms look like tool=1 1;dme=0;EnhancedRun=bydefault;AutoDrill=on
		// old property checks
		Map<String, String> props = getOldProps(item);
		
		String tool = props.get("tool");
		// Either value in the EnhancedRun property enables it, compared without regard to case.
		boolean ok = ("ByDefault".equalsIgnoreCase(props.get("EnhancedRun")) ) 
				  ||  ("on".equalsIgnoreCase(props.get("EnhancedRun")) );
		if (!ok) {
			ok = (tool != null) &&  ((tool.toLowerCase().indexOf("enhancedrun=bydefault")) != -1 ||  tool.toLowerCase().indexOf("enhancedrun=on") != -1);
		}
		return ok;
	}
	
	
	
	public boolean checkInsightDesigner(IBFSObject item) {
		return IBFSPropertyNames.InsightDesigner.getTurnedOnValue().equals(item.getProperty(IBFSPropertyNames.InsightDesigner.name()));
	}
	public boolean checkOldFlags(IBFSObject item) {
		
		boolean ok = false;
		Map<String, String> props = getOldProps(item);
		
		String tool = props.get("tool");
		
		for (String p : testProps) {
			// A substring match, so "report" also matches any longer tool entry that contains it;
			// the first hit ends the loop.
			if (tool != null &&  tool.indexOf(p) != -1) {
				ok = true;
				break;
			}
			/*
			 * Note we are not checking if it is true or false
			 */
			if (props.containsKey(p)) {
				ok = true;
				break;
			}

		}
		
		return ok;
	}
	String getMasterFromMasterLink(String ibfsPath) throws IBFSException {
		IBFSObject item =  iBFSService.getProperties(iBFSSessionId,ibfsPath,null); 
		// Only one link hop is read, and only an EDA target is treated as a master: its base path
		// is removed and a trailing ".mas" dropped.
		if (item.getType() == IBFSObjectTypes.LinkItem.getNr()) {
			String ibfsMasterString = item.getProperty(IBFSPropertyNames.LinkToPath);
			boolean isMaster = IBFSPathUtil.isEDAPath(ibfsMasterString);
			if (isMaster) {
				String basePath = IBFSPathUtil.getBasePathOf(ibfsMasterString);
				String relPath = IBFSPathUtil.removePrefixFromPath(ibfsMasterString, basePath, true);
				if (relPath.endsWith(".mas")) {
					relPath = relPath.substring(0, relPath.lastIndexOf(".mas"));
				}
				return relPath;
			}
		}
		return null;
	}
	
	IBFSObject getIBFSObject(String ibfsPath ) throws IBFSException {
		return iBFSService.getProperties(iBFSSessionId,ibfsPath,null);
	}
	
	boolean isReportingServer(IBFSObject iBFSObject) {
		if (iBFSObject == null) return false;
		
		if ((iBFSObject instanceof IBFSFile) == false) return false;
		String path = iBFSObject.getFullPath();
		// True only for IBFSFile objects whose path begins with IBFS:/EDA/, compared without
		// regard to case.
		return  path.toUpperCase().startsWith("IBFS:/EDA/");
	}
	
	
	
	public  String getLanguage()  {
		IBFSSession session = getIBFSSession();
		return session == null ? "en_US" : session.getLanguage();
	}
	
	
	
	private IBFSSession getIBFSSession() {
		IBFSSession session = null;
		try {
			session = iBFSService.getSession(iBFSSessionId);
		} catch (Throwable t) {
			logger.error("Exception getting session: " + t, t);
		}
		return session;
	}
	
	public boolean isRo(IBFSObject itemObj) {
		try {
			Set<String> options = getToolsProperties(itemObj);
			return options.contains("rotool");
		} catch (IBFSException e) {
			return false;
		}
	}
}
