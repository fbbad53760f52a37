/*
 * Builds the Spring MVC responses that open the web designers: friendly error pages, and one start
 * method per designer family that fills a DesignerModelBean from the target IBFS item and the
 * request's DesignerParms, picks a New, Edit or ConvertToFrameWork mode, and hands the bean to the
 * tool's view. Every start method first calls createBaseDesignerModelBean for the shared fields
 * and then adds only its mode-specific settings. Static helpers also decode request values, derive
 * a master name from an IBFS path, and classify PGX bundles as workbooks or visualizations.
 */
package com.cydetia.web.designer;

import com.cydetia.ibfs.IBFSObjectTypes;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.ibfs.objects.IBFSObject;
import com.cydetia.ibfs.objects.IBFSPropertyNames;
import com.cydetia.ibfs.objects.IBFSPropertyValues;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

public class DesignerUtil {
	protected static final transient Logger logger = Logger.getLogger(DesignerUtil.class);

	//Friendly Logic
	static ModelAndView missingItem(IaServletIbfsWorker ibfsworker) {
		DesignerModelBean mb = new DesignerModelBean();
		mb.setError("Must Have An Item");
		// Error responses reuse the ERROR tool's view, so the message travels in the same model
		// attribute as a normal designer start.
		return getModelAndView(mb, DesignerParms.Tools.ERROR);
	}
	static ModelAndView mustHaveMaster() {
		DesignerModelBean mb = new DesignerModelBean();
		mb.setError("Must Have An Master");
		return getModelAndView(mb, DesignerParms.Tools.ERROR);
	}
	static ModelAndView iBFSException(IBFSException ie, IaServletIbfsWorker ibfsworker) {
		logger.error("Error getting or with ibfs object", ie);
		DesignerModelBean mb = new DesignerModelBean();
		// The message is localised with the language of the current IBFS session, which falls back
		// to en_US when no session can be read.
		mb.setError(ie.getLocalizedIBFSMessage(ibfsworker.getLanguage()));
		return getModelAndView(mb, DesignerParms.Tools.ERROR);
	}

	static ModelAndView fallBackToIa(DesignerParms designerParms) {
		return new ModelAndView("forward:/ia");
	}
	
	
	
	
	//Setup Methods
	private static DesignerModelBean createBaseDesignerModelBean(IBFSObject itemObj, IBFSObject orgObj, DesignerParms designerParms, boolean isRo) {
		DesignerModelBean md = new DesignerModelBean();
		md.setItem(itemObj);
		// Boolean.parseBoolean yields false for null or any text other than a case-insensitive
		// "true".
		md.setIs508(Boolean.parseBoolean(designerParms.getIs508()));
		md.setItemResolved(orgObj);
		md.setTool(designerParms.getTool().command);
		md.setStartLocation(designerParms.getStartlocation());
		md.setVisTypes(designerParms.getVisTypes());
		md.setStartUpConditions(designerParms.getStartUpConditions());
		// Keyed on the original tool, so the flag survives when the request's tool was changed
		// later, such as a FrameWorkDesigner request served by the chart tool.
		md.setFrameWork(designerParms.getOrignalTool() == DesignerParms.Tools.FrameWorkDesigner);
		md.setStartLocationItem(designerParms.getStartlocationItem());
			
		if (isRo) md.setReportingObject(itemObj);
			
		return md;
	}
	static ModelAndView startAutoPrompt(IBFSObject itemObj, IBFSObject orgObj, DesignerParms designerParms) {
		DesignerModelBean md = createBaseDesignerModelBean(itemObj, orgObj,  designerParms, false);
		String type = null;
		
		if (itemObj.isContainer()) {
			md.setMode(DesignerParms.ToolMode.New);
			type = designerParms.getType() != null ? designerParms.getType() : DesignerParms.DefaultFileType;
			
		} else {
			// A file whose extension is not in the valid list is opened as "txt"; a container
			// instead takes the requested type, or DefaultFileType when none was given.
			type = DesignerParms.validExts().contains(itemObj.getExtension()) ? itemObj.getExtension() : "txt"; 
			md.setType(type);
			md.setMode(DesignerParms.ToolMode.Edit);		
		}
		md.setType(type);
		return getModelAndView(md, designerParms.getTool());
	}

	static ModelAndView startPortalDesigner(IBFSObject itemObj, IBFSObject orgObj, DesignerParms designerParms) {
		DesignerModelBean md = createBaseDesignerModelBean(itemObj, orgObj,  designerParms, false);
		if (itemObj.isContainer()) {
			md.setMode(DesignerParms.ToolMode.New);
		} else {
			md.setMode(DesignerParms.ToolMode.Edit);		
		}
		return getModelAndView(md, designerParms.getTool());
	}
	static ModelAndView startWorkBookDesignerDesigner(IBFSObject itemObj, IBFSObject orgObj,  DesignerParms designerParms, boolean isRo) {
		DesignerModelBean md = createBaseDesignerModelBean(itemObj, orgObj,  designerParms, isRo);
		if (itemObj.isContainer()) {
			// Inside a container, a workbook or a visualization (any item whose tool set holds
			// "rotool" counts as one) is edited; any other container starts a new document on the
			// requested master.
			if (isObjectWorkBook(itemObj) || isObjectVisualization(itemObj)) {
				md.setMode(DesignerParms.ToolMode.Edit);
			} else {
				md.setSkipRsJs(designerParms.getTool() == DesignerParms.Tools.FrameWorkDesigner);
				md.setMode(DesignerParms.ToolMode.New);
				md.setMaster(designerParms.getMaster());
			}
		} else {
			// A plain, non-container item always opens in New mode here.
			md.setMode(DesignerParms.ToolMode.New);
		}
		return getModelAndView(md, designerParms.getTool());
	}
	
	static ModelAndView startTextEditor(IBFSObject itemObj, IBFSObject orgObj, DesignerParms designerParms) {
		DesignerModelBean md = createBaseDesignerModelBean(itemObj, orgObj,  designerParms, false);
		String type = null;
		
		if (itemObj.isContainer()) {
			md.setMode(DesignerParms.ToolMode.New);
			type = designerParms.getType() != null ? designerParms.getType() : DesignerParms.DefaultFileType;
			
		} else {
			type = DesignerParms.validExts().contains(itemObj.getExtension()) ? itemObj.getExtension() : "txt"; 
			md.setType(type);
			md.setMode(DesignerParms.ToolMode.Edit);		
		}
		md.setType(type);
		return getModelAndView(md, designerParms.getTool());
	}
	
	static ModelAndView startPageDesinger(IBFSObject itemObj, IBFSObject orgObj, DesignerParms designerParms, boolean isRo) {
		DesignerModelBean md = createBaseDesignerModelBean(itemObj, orgObj,  designerParms, isRo);
		
		// Set unconditionally for this designer, unlike the workbook designer, which sets it only
		// for a new FrameWorkDesigner document.
		md.setSkipRsJs(true);

		// Only Manifest and PGXBundle objects are reopened for editing; every other type,
		// containers included, starts a new page.
		switch (itemObj.getObjectType()) {
		case Manifest:
		case PGXBundle:
			md.setMode(DesignerParms.ToolMode.Edit);
			break;
		default:
			md.setMode(DesignerParms.ToolMode.New);
			break;
		}
		
		return getModelAndView(md, designerParms.getTool());
	}

	static ModelAndView startFexEditorTools(IBFSObject itemObj, IBFSObject orgObj, DesignerParms designerParms, boolean isRo) {
		DesignerModelBean md = createBaseDesignerModelBean(itemObj, orgObj,  designerParms, isRo);
		
		md.setMaster(designerParms.getMaster());
		DesignerParms.Tools tool = designerParms.getTool();
		DesignerParms.Tools currentTool = designerParms.getTool(); // to use when seting Mode to convert
		// Any tool outside these four is replaced by Chart, so a FrameWorkDesigner request is
		// first mapped to Chart and then, for an existing item, converted back below.
		if (tool != DesignerParms.Tools.Chart
				&& tool != DesignerParms.Tools.Report
				&& tool != DesignerParms.Tools.TextEditor
				&& tool != DesignerParms.Tools.FlowDesigner) {	// Yes, we need a tool to do the fex.
			tool = DesignerParms.Tools.Chart;
		}
	
		if (tool == DesignerParms.Tools.FlowDesigner) {
			// FlowDesigner forces Edit only for reporting-object items; otherwise it keeps
			// whatever mode the base bean already holds.
			md.setMode(isRo ? DesignerParms.ToolMode.Edit : md.getMode());
		} else if (itemObj.isContainer() || isRo) {	
			md.setMode(DesignerParms.ToolMode.New);
		} else {
			// Example: Report tool, existing non-container fex, original tool FrameWorkDesigner
			// gives mode ConvertToFrameWork and the view switches to FrameWorkDesigner.
			if ((currentTool == DesignerParms.Tools.FrameWorkDesigner || designerParms.getOrignalTool() == DesignerParms.Tools.FrameWorkDesigner) 
					&& (tool == DesignerParms.Tools.Chart || tool == DesignerParms.Tools.Report)) {
				md.setMode(DesignerParms.ToolMode.ConvertToFrameWork);
				tool = DesignerParms.Tools.FrameWorkDesigner;
			} else {
				md.setMode(DesignerParms.ToolMode.Edit);
			}
		}
		// Overwrites the command set by the base bean, because the tool may have been remapped
		// above.
		md.setTool(tool.command);
		return getModelAndView(md, tool);
	}
	
	



	//Static Helpers
	static ModelAndView getModelAndView(DesignerModelBean md, DesignerParms.Tools tool) {
		// The view comes from the tool, and the bean is always stored under
		// DesignerModelBean.Name.
		return new ModelAndView(tool.getView(), DesignerModelBean.Name, md);
	}
	
	public static String 	decodeItem(final String orgValue) throws UnsupportedEncodingException {
		String newValue;
		String value = orgValue;
		// Decodes repeatedly until a pass changes nothing, undoing multiple encoding: "a%2520b"
		// becomes "a%20b", then "a b", then stays. Null input returns null; "+" also decodes to a
		// space.
		while (value != null ) {
			newValue = URLDecoder.decode(value, StandardCharsets.UTF_8.name());
			if (newValue.equals(value)) break;
			value = newValue;
		}
		return value;
	}


	public static String 	masterFromIbfsPath(String path) {
		
		// Only paths starting with "ibfs:", in any case, are accepted; anything else yields null.
		if (path == null || (path.length() == 0) || (path.toLowerCase().startsWith("ibfs:") == false)) return null;
		
		String[] parts = path.split("/");
		String master = "";
		
		// The first three segments are skipped; "IBFS:/EDA/srv/app/cars.mas" splits into IBFS:,
		// EDA, srv, app, cars.mas and yields "app/cars". Paths with three or fewer segments yield
		// null.
		if (parts.length > 3) {
			for (int i=3; i < parts.length; i++) {

				String part = parts[i];

				if (i == (parts.length -1) ) {
					int dot = part.lastIndexOf('.');
					// dot > 0 strips only the last extension and keeps a name that starts with a
					// dot whole.
					if (dot > 0) {
						part = part.substring(0, dot);
					}
				}
				master += (master.length() == 0 ? "" : "/") + part;
			}
		}
		
		
		return (master.length() > 0 ? master : null);
	}
	
	
	public static final  boolean isObjectPGXBundle(IBFSObject itemObj) {
		return itemObj != null &&  itemObj.getObjectType() == IBFSObjectTypes.PGXBundle;
	}

	public static final  boolean isObjectWorkBook(IBFSObject itemObj) {
		return isObjectPGXBundle(itemObj) && IBFSPropertyValues.WORKBOOK.getValue().equals(itemObj.getProperty(IBFSPropertyNames.PGXType));
	}

	public static final  boolean isObjectVisualization(IBFSObject itemObj) {
		// Any item whose tool set holds "rotool" counts as a visualization whatever its object
		// type; this check uses a fresh worker bound to the current session.
		boolean isRo = new IaServletIbfsWorker().isRo(itemObj);
		if (isRo) return true;
		return isObjectPGXBundle(itemObj) && IBFSPropertyValues.Visualization.getValue().equals(itemObj.getProperty(IBFSPropertyNames.PGXType));
	}

}
