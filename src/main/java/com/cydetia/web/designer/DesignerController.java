/*
 * Chooses which designer view to open for a request. It reads the request into DesignerParms,
 * resolves the item and a start location through IBFS, and may swap in a master taken from the
 * item's master link. It then dispatches on the requested tool and the object's kind to a
 * DesignerUtil start method. The steps must run in this order because each one mutates the shared
 * DesignerParms that later steps read. Any IBFSException ends the request with DesignerUtil's
 * error view.
 */
package com.cydetia.web.designer;

import com.cydetia.common.FeatureControl;
import com.cydetia.ibfs.error.IBFSException;
import com.cydetia.ibfs.objects.IBFSObject;
import com.cydetia.ibfs.path.IBFSNewPath;
import com.cydetia.web.designer.DesignerParms.Tools;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * <p>
 * Title: Designer Controller
 * </p>
 */
public class DesignerController implements Controller {
	protected static final transient Logger logger = Logger
			.getLogger(DesignerController.class);

	/**
	 * Gets called when Designer runs. return the correct ModelAndView
	 * determined by the tool parameter
	 */
	@Override
	public ModelAndView handleRequest(final HttpServletRequest request,
			final HttpServletResponse response) throws ServletException,
			IOException {
		// The timestamp string is built only when info logging is on.
		if (logger.isInfoEnabled()) {
			final String now = new Date().toString();
			logger.info("returning view with " + now);
		}
		IBFSObject orgObj;

		// A single worker serves every IBFS lookup and error view for this request.
		final IaServletIbfsWorker iaServletIbfsWorker = new IaServletIbfsWorker();

		final DesignerParms designerParms = new DesignerParms();
		// init must run before any getter is read.
		designerParms.init(request);

		// If no start location was given either, the item stays null and the missingItem view is
		// returned below.
		if ((designerParms.getItem() == null)
				&& (designerParms.getTool() == Tools.FrameWorkDesigner)) {
			// Designer can run without an item,
			// in that case the startlocation item is used
			designerParms.setItem(designerParms.getStartlocation());
		}

		if (designerParms.getItem() == null) {
			return DesignerUtil.missingItem(iaServletIbfsWorker);
		}

		IBFSObject itemObj;
		try {
			// The same path is fetched twice, with false and with true. The object from the first
			// call travels alongside itemObj into the start methods.
			orgObj = iaServletIbfsWorker
					.getIbfsObject(designerParms.getItem(), false);
			itemObj = iaServletIbfsWorker
					.getIbfsObject(designerParms.getItem(), true);
		} catch (final IBFSException e) {
			return DesignerUtil.iBFSException(e, iaServletIbfsWorker);
		}

		// With no start location given, a container is used as its own start location. For any
		// other item its parent folder is used, so an item at /a/b/c.fex yields /a/b once the last
		// element is removed.
		if ((designerParms.getStartlocation() == null) && (itemObj != null)) {
			if (itemObj.isContainer()) {
				designerParms.setStartlocation(designerParms.getItem());
			} else {
				try {
					final IBFSNewPath np = new IBFSNewPath(itemObj
							.getFullPath());
					np.removeLastElement();
					final String folderPath = np.getFullPath();
					designerParms.setStartlocation(folderPath);
				} catch (final IBFSException e) {
					return DesignerUtil.iBFSException(e, iaServletIbfsWorker);
				}
			}
		}

		try {
			final IBFSObject startlocationItem = iaServletIbfsWorker
					.getIbfsObject(designerParms.getStartlocation(), false);
			designerParms.setStartlocationItem(startlocationItem);
		} catch (final IBFSException e) {
			return DesignerUtil.iBFSException(e, iaServletIbfsWorker);
		}

		try {
			// A master given as an IBFS path is converted to a master name. The original value is
			// kept when the conversion yields null.
			final String master = DesignerUtil.masterFromIbfsPath(designerParms
					.getMaster());
			if (master != null) {
				designerParms.setMaster(master);
			}

			final String masterFromLink = iaServletIbfsWorker
					.getMasterFromMasterLink(designerParms.getItem());
			// A non-empty master link overrides the master and moves the item to its parent
			// folder. itemObj is then re-fetched so that dispatch works on that folder, while
			// orgObj still holds the original object.
			if ((masterFromLink != null) && (masterFromLink.length() > 0)) {
				designerParms.setMaster(masterFromLink);
				designerParms.setItem(iaServletIbfsWorker
						.getParentFolderPath(designerParms.getItem()));
				try {
					itemObj = iaServletIbfsWorker
							.getIbfsObject(designerParms.getItem());
				} catch (final IBFSException e) {
					return DesignerUtil.iBFSException(e, iaServletIbfsWorker);
				}
			}
		} catch (final IBFSException e) {
			logger.error("Error getting ibfs object", e);
			return DesignerUtil.iBFSException(e, iaServletIbfsWorker);
		}

		// These four tools are dispatched before the object's kind is examined.
		if (designerParms.getTool() == Tools.AutoPrompt) {
			return DesignerUtil.startAutoPrompt(itemObj, orgObj, designerParms);
		} else if (designerParms.getTool() == Tools.PortalDesigner) {
			return DesignerUtil
					.startPortalDesigner(itemObj, orgObj, designerParms);
		} else if (designerParms.getTool() == Tools.WorkBookDesigner) {

			return DesignerUtil.startWorkBookDesignerDesigner(itemObj, orgObj,
					designerParms, iaServletIbfsWorker.isRo(itemObj));
		} else if (designerParms.getTool() == Tools.TextEditor) {
			return DesignerUtil.startTextEditor(itemObj, orgObj, designerParms);
		}

		final boolean isContainer = itemObj.isContainer();
		final boolean isRo = iaServletIbfsWorker.isRo(itemObj);
		if (isContainer) {
			// The first match wins: visualization is checked before workbook, and workbook before
			// PGX bundle. An explicit tool also forces its branch.
			if ((designerParms.getTool() == Tools.FrameWorkDesigner)
					|| DesignerUtil.isObjectVisualization(itemObj)) {
				designerParms.setTool(Tools.FrameWorkDesigner);

				return DesignerUtil.startWorkBookDesignerDesigner(itemObj,
						orgObj, designerParms, isRo);
			} else if ((designerParms.getTool() == Tools.WorkBookDesigner)
					|| DesignerUtil.isObjectWorkBook(itemObj)) {
				designerParms.setTool(Tools.WorkBookDesigner);

				return DesignerUtil.startWorkBookDesignerDesigner(itemObj,
						orgObj, designerParms, isRo);
			} else if ((designerParms.getTool() == Tools.PageDesigner)
					|| DesignerUtil.isObjectPGXBundle(itemObj)) {
				designerParms.setTool(Tools.PageDesigner);
				return DesignerUtil.startPageDesinger(itemObj, orgObj,
						designerParms, isRo);
			} else if ((designerParms.getTool() == Tools.Chart)
					|| (designerParms.getTool() == Tools.Report)
					|| (designerParms.getTool() == Tools.Default)) {

				// Default is replaced before the master check, so a Default container with no
				// master gets the mustHaveMaster view.
				if (designerParms.getTool() == Tools.Default) {
					designerParms.setTool(DesignerParms.DefaultRunTool);
				}

				if ((designerParms.getMaster() == null)
						|| (designerParms.getMaster().length() == 0)) {
					return DesignerUtil.mustHaveMaster();
				}

				return DesignerUtil.startFexEditorTools(itemObj, orgObj,
						designerParms, isRo);
			} else if (designerParms.getTool() == Tools.TextEditor) {
				return DesignerUtil.startFexEditorTools(itemObj, orgObj,
						designerParms, isRo);
			}
		} else {
			if (DesignerUtil.isObjectVisualization(itemObj)) {
				designerParms.setTool(Tools.FrameWorkDesigner);
				return DesignerUtil.startWorkBookDesignerDesigner(itemObj,
						orgObj, designerParms, isRo);
			}

			// For a non-container, the tools properties decide whether the existing tool is kept
			// or a designer tool is chosen.
			boolean tryDesignerEditor = false;
			Set<String> options;
			try {
				options = iaServletIbfsWorker.getToolsProperties(itemObj);
			} catch (final IBFSException e) {
				return DesignerUtil.iBFSException(e, iaServletIbfsWorker);
			}

			boolean isMyReport = false;
			// With "rotool" present, an explicit tool is left untouched and only Default is
			// replaced.
			if (options.contains("rotool")) {
				if (designerParms.getTool() == Tools.Default) {
					designerParms.setTool(DesignerParms.DefaultRunTool);
				}
			} else {
				// Insight designer support can be widened by the designereditor parameter, but
				// only while the DesignerIA feature is enabled.
				tryDesignerEditor = iaServletIbfsWorker
						.checkInsightDesigner(itemObj);
				if (FeatureControl.DesignerIA.isEnabled()) {
					tryDesignerEditor |= designerParms.getDesignereditor();
				}

				// Inside this branch tryDesignerEditor is true, so the tool becomes
				// FrameWorkDesigner. An IBFSException from getRoBaseName still ends the request
				// with the error view.
				if (options.contains("infoAssist") && tryDesignerEditor) {
					try {
						isMyReport = iaServletIbfsWorker
								.getRoBaseName(itemObj) != null;
					} catch (IBFSException e) {
						return DesignerUtil.iBFSException(e,
								iaServletIbfsWorker);
					}

					if (tryDesignerEditor) {
						designerParms.setTool(Tools.FrameWorkDesigner);
					} else if (options.contains("chart")) {
						designerParms.setTool(Tools.Chart);
					} else if (options.contains("report")) {
						designerParms.setTool(Tools.Report);
					} else {
						designerParms.setTool(Tools.IA);
					}
				}
			}

			// Only these four tools open the fex editor tools. Every other tool falls through to
			// the InfoAssist fallback.
			if (designerParms.getTool() == Tools.Chart
					|| designerParms.getTool() == Tools.Report
					|| designerParms.getTool() == Tools.FlowDesigner
					|| designerParms.getTool() == Tools.FrameWorkDesigner) {
				return DesignerUtil.startFexEditorTools(itemObj, orgObj,
						designerParms, isRo);
			}
		}
		// Reached by any container or item that no branch above handled.
		return DesignerUtil.fallBackToIa(designerParms);
	}
}
