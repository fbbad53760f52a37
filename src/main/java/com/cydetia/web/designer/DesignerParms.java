/*
 * Reads the designer's request parameters and keeps their values, with validation rules declared
 * on the setters through @ValidField. init reads each parameter named in Parms and passes the raw
 * string to its setter; NLS parameters are taken from the query string and decoded as UTF-8. Tool
 * names become Tools values, limited to tools allowed in a URL, and the framework designer is
 * swapped for the workbook designer when its feature is off. The enums also define the tool
 * commands, views, default enabled states and modes that DesignerModelBean reads.
 */
package com.cydetia.web.designer;

import com.cydetia.common.FeatureControl;
import com.cydetia.ibfs.objects.IBFSObject;
import com.cydetia.json.JSONException;
import com.cydetia.json.JSONObject;
import com.cydetia.util.StringEscapeUtils;
import com.cydetia.valuevalidation.annotation.ValidField;
import com.cydetia.valuevalidation.annotation.ValidatorClasses;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.util.Base64Utils;

public class DesignerParms {
  protected static final transient Logger logger = Logger.getLogger(DesignerController.class);
 /**
  * Each mode carries its request string. Default's string is empty, and DesignerModelBean sends no
  * mode at all for it.
  */
 public enum ToolMode {
      Default(""),
      New("new"),
      Run("run"),
      Edit("edit"),
      ConvertToFrameWork("importfex"),
      ;
      final String mode;
      public String getMode() {
          return mode;
      }

  ToolMode(String mode) {
      this.mode = mode;
  }
}
   /**
    * designer tools - only those with allowInUrl may be requested with tool=
    */
   public enum Tools {
       /**
        * The constructor arguments are command, allowInUrl, view and defaultEnabled. The three
        * entries with allowInUrl false can never be chosen from a request, and Default's command
        * is the fallback that setTool(String) logs.
        */
       Default("--default--",false,null,false),
       IA("--ID--",false,null,false),
       ERROR("--error--",false,"designer",false),
       Report("report",true,"designer",false),
       Chart("chart",true,"designer",true),
       PageDesigner("pagedesigner",true,"designer",true),
       TextEditor("texteditor",true,"designer",false),
       AutoPrompt("autoprompt",true,"autoprompt",true),
       PortalDesigner("portaldesigner",true,"pvd",true),
       WorkBookDesigner("workbook",true,"designer",true),
       FrameWorkDesigner("framework",true,"designer",true),
       FlowDesigner("flow",true,"designer",true),
       Mastertool("mastertool",true,"designer",false),
       ;
       final String command;
       final boolean allowInUrl;
       private final String view;
       final  boolean defaultEnabled;

       public String getView() {
           return view;
       }
       Tools(String command, boolean allowInUrl, String view, boolean defaultEnabled) {
           this.command = command;
           this.allowInUrl = allowInUrl;
           this.view = view;
           this.defaultEnabled = defaultEnabled;
       }
   }

    /**
     * Accepted type extensions. validExts exposes them to the type validator, and the first entry
     * serves as DefaultFileType.
     */
    private static final String FileTypes[] = {
        "fex",
        "htm",
        "html",
        "css",
        "sty",
        "xml",
        "js",
        "txt",
        "json"};
    /**
     * Request parameter names. nls marks the parameters that getParameterValues reads from the raw
     * query string and decodes as UTF-8.
     */
    public enum Parms {
        Tool("tool",false),
        Is508("is508",false),
        Item("item",true),
        Master("master",true),
        Type("type",false),  // only accept some types.
        StartLocation("startlocation",true),
        DesignerEditor("designereditor",false),
        VisTypes("visTypes",false),
        StartUpConditions("startUpConditions", false)
        ;
    final String name;
    final boolean nls;
    Parms(String name, boolean nls) {this.name = name; this.nls = nls;}
    }
    public static final Tools DefaultRunTool    = Tools.Chart;
    public static final String DefaultFileType = DesignerParms.FileTypes[0];
    public static final String TextFileType = "txt";

    private Tools       tool = Tools.Default;
    /**
     * Tool as first set from the request in init. It keeps that value even if setTool is called
     * again later.
     */
    private Tools       orignalTool = Tools.Default;
    private String      item;
    private String      master;
    private String      is508;
    private String      type;
    private String      visTypes;
    private boolean     designerEditor;
    private String      startlocation;
    private IBFSObject  startlocationItem;
    private JSONObject startUpConditions;

    // values from the request.
    public void init(HttpServletRequest request) {

        setIs508(getParameterValues(request,Parms.Is508));
        setItem(getParameterValues(request,Parms.Item));
        setVisTypes(getParameterValues(request,Parms.VisTypes));
        setMaster(getParameterValues(request,Parms.Master));
        setTool(getParameterValues(request,Parms.Tool));
        orignalTool = getTool();
        setType(getParameterValues(request,Parms.Type));
        setStartlocation(getParameterValues(request,Parms.StartLocation));
        setDesignereditor(getParameterValues(request,Parms.DesignerEditor));
        setStartUpConditions(getParameterValues(request,Parms.StartUpConditions));
    }
    public String getIs508() {
        return is508;
    }
    @ValidField(cls=ValidatorClasses.BooleanValidator)
    public void setIs508(String is508) {
        this.is508 = is508;
    }
    public Tools getTool() {
        return tool;
    }

    /**
     * For example, requesting framework while the DesignerFrameWork feature is off stores
     * WorkBookDesigner.
     */
    public void setTool(Tools tool) {
      // only the framework designer depends on its feature
      if ((tool == Tools.FrameWorkDesigner) && (!FeatureControl.DesignerFrameWork.isEnabled())) {
        tool = Tools.WorkBookDesigner;
      }
      this.tool = tool;
    }
    @ValidField(cls=ValidatorClasses.BooleanValidator)
    public void setDesignereditor(boolean designerEditor) {
      this.designerEditor = designerEditor;
    }
    @ValidField(cls=ValidatorClasses.BooleanValidator)
    public void setDesignereditor(String designerEditor) {
      this.designerEditor = Boolean.parseBoolean(designerEditor);
    }
    public boolean getDesignereditor() {
      return this.designerEditor;
    }
    public JSONObject getStartUpConditions() {
      return startUpConditions;
    }
    @ValidField(clss={ValidatorClasses.JsonValidator,ValidatorClasses.Base64Validator})
    public void setStartUpConditions(String startUpConditions) {
      if (startUpConditions == null || startUpConditions.trim().length() == 0) return;
      try {
        byte[] rtn = Base64Utils.decodeFromString(startUpConditions);
        startUpConditions = new String(rtn,StandardCharsets.UTF_8);
      }catch(Exception ex) {
        logger.trace("failed to decode base64, try just json for '" + startUpConditions + "'");
      }
      startUpConditions = startUpConditions.trim();
      // Adds braces only where they are missing, so a bare "a":1 becomes {"a":1}, while text
      // already wrapped is unchanged.
      startUpConditions = (startUpConditions.startsWith("{") ? "" : "{") + startUpConditions + (startUpConditions.endsWith("}") ? "" : "}");
      try {
        // A parse failure is logged and leaves any earlier conditions in place.
        this.startUpConditions = new JSONObject(startUpConditions);
      } catch (JSONException e) {
        logger.error("failed to parse parameter",e);
      }
    }
    public Tools getOrignalTool() {
  		return orignalTool;
  	}
    @ValidField(values=DesignerParms.class,methodName="validTools",ignoreCase=true)
    public void setTool(String tool) {
        this.tool = Tools.Default;
        if (tool == null) return;
        // if the tool exists - assign the correct enum tool
        for(Tools t: Tools.values()) {
            if (t.allowInUrl) { // only tools allowed in the url may match
                if (t.command.equals(tool)) {
                    setTool(t);
                    break;
                }
            }
        }
        if (this.tool == Tools.Default) {
            logger.error("Deisgner : tool requested not allows '"  + StringEscapeUtils.replaceCRLF(tool) + "' setting default to '"  + Tools.Default.command + "'");
        }
    }

    public String getType() {
        return type;
    }

    /**
     * visualization types: <type>[:<subType>] pairs separated by ';'
     * @param visTypes
     */
    @ValidField(regex="[a-z0-9_.:;]*",ignoreCase=true)
    public void setVisTypes(String visTypes) {
      this.visTypes = visTypes;
    }
    public String getVisTypes() {
      return this.visTypes;
    }
    @ValidField(values=DesignerParms.class,methodName="validExts",ignoreCase=true)
    public void setType(String type) {
        this.type = type;
    }

    public String getStartlocation() {
        return startlocation;
    }
    @ValidField(cls=ValidatorClasses.IBFSPathEncodedValidator)
    public void setStartlocation(String startlocation) {
        this.startlocation = startlocation;
    }

    public String getItem() {
        return item;
    }
    @ValidField(cls=ValidatorClasses.IBFSPathEncodedValidator)
    public void setItem(String item) {
        this.item = item;
    }

    public String getMaster() {
        return master;
    }
    @ValidField(clss={ValidatorClasses.MasterFileNameVadidator,ValidatorClasses.IBFSPathEncodedValidator})
    public void setMaster(String master) {
        // An empty string is stored as null, so an absent master and an empty one look the same.
        this.master = (master != null && master.length() != 0 ? master : null);
    }

    /**
     * Builds a new set on each call, so changing the result never affects FileTypes.
     */
    public static final Set<String> validExts() {
        Set<String> set = new HashSet<String>();
        set.addAll(Arrays.asList(FileTypes));
        return set;
    }
    /**
     * Returns the commands of tools with allowInUrl, which is the same set that setTool(String)
     * can match.
     */
    public static final Set<String> validTools() {
        Set<String> set = new HashSet<String>();
        for(Tools t: Tools.values()) {
           if (t.allowInUrl) set.add(t.command);
        }
        return set;
    }

    @Override
    public String toString() {
        return "tool=" + (tool == null ? "" : tool) + ", item=" + (item == null ? "" : item) + ", master=" + (master == null ? "" : master) + ", is508=" + (is508 == null ? "" : is508) + ", type=" + (type == null ? "" : type);
    }
    // NLS parameters are read from the query string and decoded as UTF-8
    private final String getParameterValues(HttpServletRequest request, Parms parm) {
         if (parm.nls && request.getQueryString() != null) {
             String[] parts = request.getQueryString().split("&");
             String PARM_Equals = parm.name + "=";
             for(String s: parts) {
                 if (s.startsWith(PARM_Equals)) {
                     s = s.substring(PARM_Equals.length());
                     try {
                         return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
                     } catch (UnsupportedEncodingException e) {
                         break;
                     }
                 }
             }
         }
         return request.getParameter(parm.name);
     }
    public IBFSObject getStartlocationItem() {
        return startlocationItem;
    }
    public void setStartlocationItem(IBFSObject startlocationItem) {
        this.startlocationItem = startlocationItem;
    }
}
