package com.cydetia.web.bean;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.ibfs.IBFSService;
import com.cydetia.web.res.ResourceBundleBean;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/**
 * Sets the JavaScript path for ActiveReports files to be used in conjunction
 * with the Backend.
 * 
 *
 */
public class ActiveReportsJavaScriptSourceBean implements Serializable {

	/**
	 * Flag indicates whether or not we should use the Reporting Server by
	 * default. Used as the initial value of useBackend.
	 */
	private static final boolean Use_Reporting_Server_By_Default = true;

	/** Default serial ID */
	private static final long serialVersionUID = -8983678617313493082L;

	/** Indicates the path for viewing ActiveReports files */
	private String previewPath;

	/** Indicates if AR files should be loaded from debug source or not */
	private boolean previewDebug;

	/**
	 * This is the default path (non-debug) for displaying a ActiveReports.
	 */
	private String defaultPreviewPath = "/activereports/distribution/";

	/**
	 * This is the default preview debug path. If preview is enabled and the
	 * servlet context has not been overridden, then this is the default directory
	 * that will be used to serve viewer JavaScript files from. This directory
	 * contains unminified elements of the ActiveReports viewer library.
	 */
	private String defaultPreviewDebugPath = "/activereports/src/";

	/**
	 * This is the default path to the Web Console.
	 */
	private String webConsolePath = "/webconsole/IWAYNODE_";

	/**
	 * This is the default setting for using the Reporting Server. To change this
	 * behavior, call setUseBackend.
	 */
	private boolean useBackend = Use_Reporting_Server_By_Default;

	/**
	 * toString gives the folder name that getPreviewPath puts into the Web Console url, for
	 * example "ar_v1".
	 */
	public enum ARVersion {

		V1("ar_v1"), V2("ar_v2");

		private String value;

		ARVersion(String value) {
			this.value = value;
		}

		public String toString() {
			return this.value;
		}
	};

	/**
	 * This method sets up the default configuration for the ActiveReports
	 * JavaScript Source Bean using the request object.
	 * 
	 * @param req
	 *                the HttpServletRequest instance.
	 */
	public void setRequest(HttpServletRequest req) {

		// The three default paths are mapped through a bundle bean bound to this request. This
		// must happen before previewPath is taken from them, or an unmapped path would be used.
		ResourceBundleBean resourceBundle = new ResourceBundleBean();
		resourceBundle.setRequest(req);

		defaultPreviewDebugPath = resourceBundle.mapSafeUrl(defaultPreviewDebugPath);
		defaultPreviewPath = resourceBundle.mapSafeUrl(defaultPreviewPath);
		webConsolePath = resourceBundle.mapSafeUrl(webConsolePath);

		// Ensure the default is the default, except when Debug is selected
		previewPath = defaultPreviewPath;
		// Resetting here stops a reused bean from carrying debug mode over from an earlier
		// request.
		previewDebug = false;

		// setPreviewDebug is called instead of setting the field, so previewPath also moves to the
		// mapped debug path.
		if (ApplicationValueNames.IBI_DEBUGGABLE_JS.getIBIInitParameterBoolean()) {
			setPreviewDebug(true);
		}

	}

	/**
	 * Gets the preview path for displaying a ActiveReports viewer. The preview path
	 * is dependent upon the server and version of ActiveReports. The default value
	 * is used if useBackend is set to false. This method has been provided for
	 * convenience. Callers will leverage the default version of ActiveReports.
	 * 
	 * @param server
	 *                   - the value of the server to be used in the WebConsole
	 *                   URL.
	 * @return String - the preview path for the viewer. This is the default value
	 *         if no server can be determined or useBackend is false.
	 */
	public String getPreviewPath(String server) {
		return getPreviewPath(server, ARVersion.V1);
	}

	/**
	 * Gets the preview path for displaying a ActiveReports viewer. The preview path
	 * is dependent upon the server and version of ActiveReports. The default value
	 * is used if useBackend is set to false.
	 * 
	 * @param server
	 *                    - the value of the server to be used in the WebConsole
	 *                    URL.
	 * @param arVersion
	 *                    - the ARVersion to be used as configured in Reporting
	 *                    Server.
	 * @return String - the preview path for the viewer. This is the default value
	 *         if no server can be determined or useBackend is false.
	 */
	public String getPreviewPath(String server, ARVersion arVersion) {
		// Starts from previewPath, so a path set through setPreviewPath, or the debug path, comes
		// back when no server is used.
		String rtn = previewPath;

		// A missing server is looked up only when the backend is in use. If the IBFS variable is
		// empty too, the local path is kept.
		if (isUseBackend() && (server == null || server.length() == 0)) {
			server = IBFSService.getIBFSService(null).getVarValue("IBI_REPORT_SERVER");
		}

		if (isUseBackend() && server != null && server.length() != 0) {
			try {
				// The server is URL encoded as one path step. For example, server "my srv" with V2
				// gives webConsolePath + "my+srv/ar_v2/".
				rtn = webConsolePath + URLEncoder.encode(server, StandardCharsets.UTF_8.name()) + "/"
						+ arVersion.toString() + "/";
			} catch (UnsupportedEncodingException e) {
			}
		}

		return rtn;
	}

	/**
	 * Sets the preview path for displaying viewer components. If not set then, it
	 * uses the default preview path. This can be overridden by calling this
	 * method.
	 * 
	 * @param previewPath
	 *                        - the path used to load viewer components.
	 */
	public void setPreviewPath(String previewPath) {
		// This holds only until the next setPreviewDebug or setRequest, since both reset
		// previewPath.
		this.previewPath = previewPath;
	}

	/**
	 * Gets the default path used for loading the ActiveReports viewer JavaScript
	 * components.
	 * 
	 * @return String - the default preview path for ActiveReports JavaScript
	 *         components.
	 */
	public String getDefaultPreviewPath() {
		return defaultPreviewPath;
	}

	/**
	 * Indicates whether reports should be viewed using the debug ActiveReports
	 * JavaScript code - or not.
	 * 
	 * @return true if the debug ActiveReports JavaScript viewer is being used.
	 */
	public boolean isPreviewDebug() {
		return previewDebug;
	}

	/**
	 * This setting will indicate whether the non-minified ActiveReports JavaScript
	 * files should be used on the viewer or not. This is used when the path of the
	 * preview ActiveReports JavaScript files is not overridden using the preview
	 * path method. Using this method will use the local preview path of
	 * /activereports/src (where src contains ActiveReports code contents which are
	 * not minified).
	 * 
	 * @param previewDebug
	 *                         - setting, when true, retrieves non-minified
	 *                         ActiveReports JavaScript components. When false the
	 *                         minified version is retrieved.
	 */
	public void setPreviewDebug(boolean previewDebug) {
		this.previewDebug = previewDebug;
		// Picks one of the mapped defaults and discards any path set through setPreviewPath.
		this.previewPath = previewDebug ? defaultPreviewDebugPath : defaultPreviewPath;
	}

	/**
	 * Sets whether or not we should include the Reporting Server details in
	 * ActiveReports JavaScript paths.
	 * 
	 * @param useBackend
	 *                       - if true the Reporting Server configuration details
	 *                       are retrieved from the configuration using either the
	 *                       server value or IBFS.
	 */
	public void setUseBackend(boolean useBackend) {
		// Read on every getPreviewPath call, so a change takes effect even after setRequest.
		this.useBackend = useBackend;
	}

	/**
	 * Gets the flag indicating whether the Reporting Server configuration is to be
	 * used in ActiveReports JavaScript paths.
	 * 
	 * @return boolean - true if we should contact Reporting Server for ActiveReport
	 *         JavaScript paths.
	 */
	public boolean isUseBackend() {
		return this.useBackend;
	}

}
