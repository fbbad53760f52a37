/*
 * Holds the state a designer page starts from and turns it into one JSON object for the client.
 * Setters fill the fields one by one, or initForRun builds a whole bean from the parameters of a
 * run request. toJson then gathers several parts: the item, resolved item, start location item and
 * reporting object (each described by the static toJson(IBFSObject)), plus the tool, the flags,
 * the run-time parameters, the per-tool states from ibiJson and the start-up conditions. getJson
 * and toString return that object as escaped multiline text, and a JSON failure while building
 * gives an object holding only an "error" key instead of a partial one.
 */
package com.cydetia.web.designer;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.common.FeatureControl;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.ibfs.objects.IBFSMRObject;
import com.cydetia.ibfs.objects.IBFSObject;
import com.cydetia.ibss.IBSSOperation;
import com.cydetia.ibss.IBSSPolicy;
import com.cydetia.json.JSONArray;
import com.cydetia.json.JSONException;
import com.cydetia.json.JSONObject;
import com.cydetia.util.StringEscapeUtils;
import com.cydetia.web.designer.DesignerParms.ToolMode;
import com.cydetia.web.designer.DesignerParms.Tools;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;

public class DesignerModelBean {
    protected static final transient Logger logger = Logger.getLogger(DesignerModelBean.class);
    public static final String         Name = DesignerModelBean.class.getName();
    public DesignerModelBean() {}

    private IBFSObject item;
    private IBFSObject itemResolved;
    private String     tool;
    private String     master;
    private JSONArray  visTypes;
    private boolean    isRun = false;
    private boolean    is508;
    private String     error;
    private ToolMode   mode;
    private String     type;
    private IBFSObject reportingObject;
    private String     startLocation;
    private IBFSObject startLocationItem;
    private JSONObject startUpConditions;
    private boolean frameWork = false;

    public boolean isFrameWork() {
      return frameWork;
    }
    public void setStartUpConditions(JSONObject startUpConditions) {
      this.startUpConditions = startUpConditions;
    }
    private boolean skipRsJs = false;
    public boolean isSkipRsJs() {
      return skipRsJs;
    }
    public void setSkipRsJs(boolean skipRsJs) {
      this.skipRsJs = skipRsJs;
    }
    public void setFrameWork(boolean frameWork) {
      this.frameWork = frameWork;
    }
    /**
     * Only initForRun calls this. toJson writes the isRun key only when the flag is true, so beans
     * built any other way leave the key out.
     */
    private void setRun(boolean isRun) {
        this.isRun = isRun;
    }
    private JSONObject runTimeParms;
    /**
     * Stores the request parameters as {"requestParms": [...]} built by requestToJson, leaving out
     * IBFS_path. On a JSON failure the error is logged and runTimeParms stays null, which toJson
     * sends as an empty object.
     */
    private void setRunTimeParms(Map<String, String[]> fields, String... filterOutNames) {
        try {
           this.runTimeParms = requestToJson(fields, "IBFS_path");
        } catch (JSONException e) {
           logger.error(e.getMessage());
        }
    }
    /**
     * Prefers the item's effective server name and falls back to the start location item's.
     * Returns null when neither one is an IBFSMRObject.
     */
    public String getEffectiveServer() {
      if (item != null && item instanceof IBFSMRObject) {
        return ((IBFSMRObject)item).getEffectiveRSName();
      } else if (startLocationItem != null && startLocationItem instanceof IBFSMRObject) {
        return ((IBFSMRObject)startLocationItem).getEffectiveRSName();
      }
      return null;
    }
    public IBFSObject getStartLocationItem() {
      return startLocationItem;
    }

    public void setStartLocationItem(IBFSObject startLocationItem) {
      this.startLocationItem = startLocationItem;
    }

    /**
     * Read once per bean from the init parameter. ibiJson copies it into both the
     * IBI_DEBUGGABLE_JS key and the trace key.
     */
    boolean IBI_DEBUGGABLE_JS = ApplicationValueNames.IBI_DEBUGGABLE_JS.getIBIInitParameterBoolean();

    public String getVisType() {
        return visTypes != null ? visTypes.toString() : null;
    }
    /**
     * Parses entries of the form "type[:subType]", separated by ';', into an array of objects; for
     * example "a:b;c" gives [{"type":"a","subType":"b"},{"type":"c"}]. Blank or null input clears
     * the list, and a JSON failure also leaves it null.
     */
    public void setVisTypes(String visTypeStr) {
      if (visTypeStr == null || visTypeStr.trim().length() == 0) {
        this.visTypes = null;
        return;
      }
        String visItems[] = visTypeStr.split(";");

        JSONArray visTypes = new JSONArray();
        try {
            for(int i = 0; i < visItems.length; i++) {
                String vis[] = visItems[i].trim().split(":");
                JSONObject item = new JSONObject();
                if (vis.length > 0) item.put("type", vis[0].trim());
                if (vis.length > 1) item.put("subType", vis[1].trim());
                visTypes.put(i,item);
            }
        }  catch (JSONException e) {
            logger.error(e);
            visTypes = null;
        }
        this.visTypes = visTypes;
    }

    public IBFSObject getReportingObject() {
        return reportingObject;
    }

    public void setReportingObject(IBFSObject reportingObject) {
        this.reportingObject = reportingObject;
    }

    public IBFSObject getItemResolved() {
    	return itemResolved;
    }
    public void setItemResolved(IBFSObject itemResolved) {
    	this.itemResolved = itemResolved;
    }
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns null both when no mode is set and for Default, so toJson leaves out the mode key in
     * either case. Otherwise returns the enum's request string, such as "edit".
     */
    private String getModeValueString() {
        if (getMode() == null || getMode() == ToolMode.Default) return null;
        return getMode().getMode();
    }
    public ToolMode getMode() {
        return mode;
    }

    public void setMode(ToolMode mode) {
        this.mode = mode;
    }
    public String getError() {
        return error;
    }
    public void setError(String error) {
        this.error = error;
    }
    public IBFSObject getItem() {
        return item;
    }
    public void setItem(IBFSObject item) {
        this.item = item;
    }
    /**
     * Returns "error" whenever an error message is set, whatever tool is stored.
     */
    public String getTool() {
        if (error != null) return "error";
        return tool;
    }
    public void setTool(String tool) {
        this.tool = tool;
    }
    public String getMaster() {
        return master;
    }
    public void setMaster(String master) {
        this.master = master;
    }
    public boolean is508() {
        return is508;
    }
    public void setIs508(boolean is508) {
        this.is508 = is508;
    }
    @Override
    public String toString() {
        return getJson();
    }

    public String getStartLocation() {
        return startLocation;
    }
    public void setStartLocation(String startlocation) {
        this.startLocation = startlocation;
    }
    /**
     * Builds the client-side settings: the debug and trace flags from the init parameter,
     * experimental set to false, and the per-tool states from allowedTools. Any exception while
     * building falls back to an object holding only an error message.
     */
    public JSONObject ibiJson() {
        JSONObject obj;
        try {
            obj = new JSONObject();
            obj.put("IBI_DEBUGGABLE_JS", IBI_DEBUGGABLE_JS);
            obj.put("trace", IBI_DEBUGGABLE_JS);
            obj.put("experimental", false);
            obj.put("allowedTools", allowedTools());
        } catch (Exception e) {
            obj = null;
            logger.error("Json Error", e);
        }
        if (obj == null) {
            obj = new JSONObject();
            try {
                obj.put("error", "Json Error");  /* nothing more to do at this point */
            } catch (JSONException e) {
                logger.error("Json Error", e);
            }
        }
        return obj;
    }
    /**
     * Describes one repository object; a null object gives an empty JSON object. The effective
     * application and server names are added only for IBFSMRObject instances. parentPath drops the
     * last '/' segment of the full path, so "/a/b/c" becomes "/a/b". A path with no slash, or
     * whose only slash is at index 0, is kept whole. A JSON failure returns an empty object.
     */
    public static JSONObject toJson(IBFSObject filePathObject) {
        JSONObject obj;
        try {
            obj = new JSONObject();
            if (filePathObject != null) {
                if (filePathObject instanceof IBFSMRObject) {
                    obj.put("effectiveAppName",((IBFSMRObject)filePathObject).getEffectiveAppName());
                    obj.put("effectiveRSName",((IBFSMRObject)filePathObject).getEffectiveRSName());
                }
                obj.put("rsPath", filePathObject.getRsPath());
                obj.put("path", filePathObject.getFullPath());
                obj.put("name", filePathObject.getName());
                obj.put("description", filePathObject.getDescription());
                String path = filePathObject.getFullPath();
                int i = path.lastIndexOf('/');
                if (i > 0) path = path.substring(0,i);
                obj.put("parentPath", path);
                obj.put("enableRiax", FeatureControl.isEnabled(FeatureControl.EnableRIAX));
                obj.put("roname", filePathObject.getProperty("roname"));
                obj.put("policy", getObjectPermits(filePathObject));
            }
        } catch (JSONException e) {
            obj = new JSONObject();  /* nothing more to do at this point */
            logger.error("Json Error", e);
        }
        return obj;
    }

	/**
	 * Checks every operation from IBSSOperation.getOperations() and maps each granted one's name
	 * to true. Operations that are not granted are absent rather than false, and an object with no
	 * policy gives an empty result.
	 */
	private static JSONObject getObjectPermits(IBFSObject filePathObject) {
		JSONObject obj;
		try {
			obj = new JSONObject();
			IBSSPolicy pol = filePathObject.getPolicy();
			if (pol == null) return obj;
			for(IBSSOperation op :IBSSOperation.getOperations()) {
				String opName = op.getName();
				if (pol.isGranted(op))  obj.put(opName, true);
			}
		} catch (JSONException e) {
			obj = new JSONObject();  /* nothing more to do at this point */
			logger.error("Json Error", e);
		}
		return obj;
	}

	/**
	 * Starts from the tool's defaultEnabled value with newWindow false. For Mastertool and Report,
	 * the enabled flag is replaced by the state of their feature switches.
	 */
	private JSONObject toolState(Tools tool) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("enabled", tool.defaultEnabled);
		o.put("newWindow", false);
		if (tool == Tools.Mastertool) {
			o.put("enabled",FeatureControl.DesignerMetaEdit.isEnabled());
			o.put("newWindow", false);
		}
        if (tool == Tools.Report) {
            o.put("enabled", FeatureControl.DesignReports.isEnabled());
            o.put("newWindow", false);
		}
		return o;
	}
    /**
     * Keys each tool's state by its command, covering every Tools value, including Default, IA and
     * ERROR.
     */
    public JSONObject allowedTools() throws JSONException {
    	JSONObject rtn = new JSONObject();
    	for (Tools tool : Tools.values()) {
    		rtn.put(tool.command,toolState(tool));
    	}
    	return rtn;
    }

    public JSONObject toJson() {
        JSONObject obj;
        try {
            obj = new JSONObject();
            if (getItem() != null) obj.put("item", getItem().getFullPath());
            if (getItemResolved() != null) obj.put("itemResolved", getItemResolved().getFullPath());
            // itemInfo and itemResolvedInfo are always present; they are empty objects when the
            // matching item is null.
            obj.put("itemInfo", toJson(getItem()));
            obj.put("itemResolvedInfo",toJson(getItemResolved()));
            obj.put("tool", getTool());
            obj.put("frameWorkMode",isFrameWork());
            obj.put("master", getMaster());
            obj.put("is508", is508());
            if (isRun) obj.put("isRun", true);
            obj.put("runTimeParms", runTimeParms != null ? runTimeParms : new JSONObject());
            obj.put("error", getError());
            obj.put("ibi", ibiJson());
            obj.put("startLocation", getStartLocation());
            obj.put("startLocationItem", toJson(getStartLocationItem()));
            // Works on a copy made by reparsing the stored text, so adding visTypes here never
            // changes the stored startUpConditions.
            JSONObject localStartUpConditions = new JSONObject(startUpConditions != null ? startUpConditions.toString() : "{}");
            // Parsed visTypes replace any visTypes key that came in with the start-up conditions.
            if (this.visTypes != null) {
              localStartUpConditions.remove("visTypes");
              localStartUpConditions.put("visTypes", this.visTypes);
            }
            // The startUpConditions key is sent only when the merged object holds at least one
            // entry.
            if (localStartUpConditions.length() != 0) {
             obj.put("startUpConditions", localStartUpConditions);
            }
            if (getModeValueString() != null)
                obj.put("mode", getModeValueString());
            obj.put("type", getType());
            if (getReportingObject() != null)
                obj.put("reportingObject",toJson(getReportingObject()));
        } catch (JSONException e) {
            obj = null;
            logger.error("Json Error", e);
        }
        if (obj == null) {
            obj = new JSONObject();
            try {
                obj.put("error", "Json Error");  /* nothing more to do at this point */
            } catch (JSONException e) {
                logger.error("Json Error", e);
            }
        }
        return obj;
    }
    /**
     * Passes the serialized JSON through StringEscapeUtils.escapeJavaNLSChars; toString returns
     * the same text.
     */
    public String getJson() {
        JSONObject json = toJson();
        json.setEOLString("\t\n"); /* so we can get a nice multiline */
        return StringEscapeUtils.escapeJavaNLSChars(json.toString());
    }
    /**
     * Builds a bean for running an item in the framework designer. Exactly one IBFS_path value is
     * required; any other count throws IBFSException -999. The object found at the parent folder
     * of that path becomes both the item and the resolved item. Its own parent folder becomes the
     * start location, and the remaining request parameters become run-time parameters.
     */
    public static DesignerModelBean initForRun(Map<String, String[]> fields) throws IBFSException {
        String[] pathString = fields.get("IBFS_path");
        if (pathString.length != 1) {
            throw new IBFSException(-999,"Wrong number of IBFS_path parameters");
        }
        IaServletIbfsWorker iaServletIbfsWorker = new IaServletIbfsWorker();
        IBFSObject orgObj = iaServletIbfsWorker.getIbfsObject(iaServletIbfsWorker.getParentFolderPath(pathString[0]), false);
        String folder = iaServletIbfsWorker.getParentFolderPath(orgObj.getPath());
        DesignerModelBean designerModelBean = new DesignerModelBean();
        designerModelBean.setItem(orgObj);
        designerModelBean.setItemResolved(orgObj);
        designerModelBean.setStartLocation(folder);
        designerModelBean.setTool(Tools.FrameWorkDesigner.command);
        designerModelBean.setRun(true);
        designerModelBean.setRunTimeParms(fields, "IBFS_path");
        return designerModelBean;
    }
    /**
     * convert a set of request parameters into a json object
     * @param fields request parameters by name
     * @param filterOutNames names of parameters to leave out
     * @return object holding the parameters as "requestParms"
     * @throws JSONException
     */
    public static JSONObject requestToJson(Map<String, String[]> fields, String... filterOutNames) throws JSONException {
    	// Each kept parameter becomes {"name": key, "value": [...]}, with all values of a
    	// multi-valued parameter in order; for example a=1&a=2 gives
    	// {"name":"a","value":["1","2"]}. Entries follow the map's iteration order.
    	JSONArray jsonParms = new JSONArray();
    	// Names are matched exactly; an empty filter list keeps every parameter.
    	Set<String> filterOut = new HashSet<String>(Arrays.asList(filterOutNames));
    	for (Entry<String, String[]> entry : fields.entrySet()) {
    		try {
    			if (filterOut.contains(entry.getKey()))	continue;
    			JSONArray array = new JSONArray();
    			for (String value : entry.getValue()) array.put(value);
    			JSONObject jsonEntry = new JSONObject();
    			jsonEntry.put("name", entry.getKey());
    			jsonEntry.put("value",array);
    			jsonParms.put(jsonEntry);
    		} catch (JSONException e) {
    			logger.error("Json failed " + e.getMessage());
    			throw e;
    		}
    	}
		JSONObject rtn = new JSONObject();
		try {
			rtn.put("requestParms",jsonParms);
		} catch (JSONException e) {
			logger.error("Json failed " + e.getMessage());
			throw e;
		}
    	return rtn;
    }


}
