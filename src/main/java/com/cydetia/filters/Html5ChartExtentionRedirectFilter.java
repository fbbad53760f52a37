/*
 * Intercepts requests for chart extension and chart distribution resources and forwards them on
 * the server to the files that really hold them. performFilter sends paths that contain the
 * extensions folder to performExtenionRedirect. When the debuggable-JS flag is on, it sends
 * distribution-folder paths to the source folder instead. Anything not forwarded goes on down the
 * chain. Extension lookups use a lazily built Extensions snapshot of the internal and external
 * extension JSON and their merged text, which applicationValueStateChange discards so the next
 * request rebuilds it. Every forward goes through doforward, which wraps the request so its path
 * getters report the target.
 */
package com.cydetia.filters;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.common.ApplicationValues;
import com.cydetia.fdm.common.chart.moonbeam.JSChartDebuggerBean;
import com.cydetia.fdm.common.chart.moonbeam.PropertiesJSSource;
import com.cydetia.json.JSONException;
import com.cydetia.json.JSONObject;
import com.cydetia.logging.MultiLogger;
import com.cydetia.util.StringEscapeUtils;
import com.cydetia.web.bean.WFDetectBrowserBean;
import com.cydetia.web.servlet.IBIFilterBase;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Html5ChartExtentionRedirectFilter extends IBIFilterBase {

	/**
	 * Writes each message both to the class logger and to the shared "com.cydetia.ria" logger.
	 */
	protected final transient MultiLogger logger = MultiLogger.createLog(new Logger[]{LogManager.getLogger(Html5ChartExtentionRedirectFilter.class), LogManager.getLogger("com.cydetia.ria")});

	private static final String ExtensionStr = "extensions";

	private static final String ExtensionFolderFragment = "/"+ExtensionStr+"/";

	/**
	 * A request whose path contains this fragment is answered directly with the merged extension
	 * list rather than forwarded.
	 */
	private static final String TdgTxtensionList = ExtensionFolderFragment+"html5chart_extensions.json";

	private static final String TdgTxtensionLibDir = ExtensionFolderFragment+"libs/";

	private static final String WebResource = "web_resource";

	private static final String WebResourceFragment = "/"+WebResource+"/";

	private static final String tdgroot =  "/tdg/";
	private static final String srcFolder =  tdgroot+"jschart/js.source/src/";
	/**
	 * Requests under this folder are rewritten to the same place under srcFolder, keeping whatever
	 * prefix precedes "/tdg/".
	 */
	private static final String distributioncFolder = tdgroot+"jschart/distribution/";

	/**
	 * Stays false, so distribution redirects stay off, until applicationValueStateChange reads the
	 * init parameter.
	 */
	private boolean IBI_DEBUGGABLE_JS = false;



	/**
	 * Immutable result of initExtensions: internal entries resolve under the current chart path,
	 * external ones under web_resource, and the text is the merged list served to clients.
	 */
	private static class Extensions {

		private final JSONObject internalJson;

		private final JSONObject externalJson;

		private final String tdgextensionlistjsonText;

		public Extensions(
				JSONObject internalJson,
				JSONObject externalJson,
				String tdgextensionlistjsonText) {
					this.internalJson = internalJson;
					this.externalJson = externalJson;
					this.tdgextensionlistjsonText = tdgextensionlistjsonText;
		}

		public final JSONObject getInternalJson() {
			return this.internalJson;
		}

		public final JSONObject getExternalJson() {
			return this.externalJson;
		}

		public final String getTdgextensionlistjsonText() {
			return this.tdgextensionlistjsonText;
		}

	}

	/**
	 * Null until the first extension request builds it, and again after
	 * applicationValueStateChange.
	 */
	private Extensions extensions;

	// requested file fragment -> fixed forward target
	private final String[][] tableOfContains = {
			{"com.esri.map/lib/proxyInfo.js", "/WEB-INF/jsp/global/esriProxyInfo.jsp"},
			{"com.esri.map/lib/layerInfo.js", "/WEB-INF/jsp/global/esriLayerInfo.jsp"}};

	private static final String PropertiesKey = "properties";

	/**
	 * Returns early only when a helper reports a forward; a false result from either helper falls
	 * through to chain.doFilter.
	 */
	public void performFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		final boolean traceEnabled = logger.isTraceEnabled();
		if (traceEnabled) {logger.trace("Html5ChartExtentionRedirectFilter::performFilter: enter");}
		final String fileName = requestedFileName(request);
		// The extension check wins, so a path that contains both fragments never reaches the
		// distribution redirect.
		if(fileName.contains(ExtensionFolderFragment)) {
			if(performExtenionRedirect( request, response, chain, fileName)) {
				if (traceEnabled) {logger.trace("Html5ChartExtentionRedirectFilter::performFilter: exit 1");}
				return;
			};
		} else if(IBI_DEBUGGABLE_JS && fileName.contains(distributioncFolder)) {
			if( performDistributioncFolderRedirect( request, response, chain, fileName)) {
				if (traceEnabled) {logger.trace("Html5ChartExtentionRedirectFilter::performFilter: exit 2");}
				return;
			}
		}
		if (traceEnabled) {logger.trace("Html5ChartExtentionRedirectFilter::performFilter: chain.doFilter ");}
		chain.doFilter(request, response);
		if (traceEnabled) {logger.trace("Html5ChartExtentionRedirectFilter::performFilter: exit 3");}
	}

	/**
	 * Example: "/app/tdg/jschart/distribution/tdgchart-min.js" gives prefix "/app" + srcFolder and
	 * base name "tdgchart.js", so the target is "/app/tdg/jschart/js.source/src/tdgchart.js". The
	 * chain argument is not used.
	 */
	private boolean performDistributioncFolderRedirect(
			final ServletRequest request, final ServletResponse response, final FilterChain chain, String fileName)  throws IOException, ServletException {
		final boolean traceEnabled = logger.isTraceEnabled();
		if (traceEnabled) {logger.trace("Html5ChartExtentionRedirectFilter::performDistributioncFolderRedirect: enter");}
		// for distribution folder
		String baseName = fileName.substring(fileName.indexOf(distributioncFolder)+distributioncFolder.length());
		// Only an exact base-name match is swapped; deeper paths under the folder keep their
		// names.
		if(baseName.equals("tdgchart-min.js")) {
			// only in debug mode
			baseName = "tdgchart.js";
		}
		final String prefix =  fileName.subSequence(0,fileName.indexOf(distributioncFolder))+srcFolder;
		String realFileName = prefix + baseName;
		if (traceEnabled) {logger.trace("Html5ChartExtentionRedirectFilter::performDistributioncFolderRedirect: exit");}
		return doforward(request, response, realFileName, fileName);
	}

	/**
	 * Checks run in order: list file, libs folder, fixed table, internal keys, external keys. The
	 * first match answers the request. A JSONException from the internal lookup becomes an
	 * IOException, while one from the external lookup is only logged and the method returns false.
	 */
	private boolean performExtenionRedirect(
			final ServletRequest request, final ServletResponse response, final FilterChain chain, String fileName)  throws IOException, ServletException {
		final boolean debugEnabled = logger.isDebugEnabled();
		final boolean traceEnabled = logger.isTraceEnabled();
		if (traceEnabled) {logger.trace("Html5ChartExtentionRedirectFilter::performExtenionRedirect: enter");}
		try {
			if (debugEnabled) logger.debug("fileName = '" + StringEscapeUtils.replaceCRLF(fileName) + "'");
			// The field is read once, so the rest of the request uses one snapshot even if
			// applicationValueStateChange clears it meanwhile.
			Extensions extensions = this.extensions;
			if ( extensions == null ) {
				if (debugEnabled) {logger.debug("extensions == null (init)");}
				extensions = initExtensions(request, response);
			}
			// The list is written straight to the response, so this branch always reports the
			// request as handled.
			if( fileName.contains(TdgTxtensionList)) {
				if (debugEnabled) logger.debug(TdgTxtensionList);
				handleTdgTxtensionList(request, response, chain, extensions);
				if (traceEnabled) {logger.trace("Html5ChartExtentionRedirectFilter::performExtenionRedirect: exit 1 true");}
				return true;
			}
			if( fileName.contains(TdgTxtensionLibDir)) {
				if (debugEnabled) logger.debug(TdgTxtensionLibDir);
				String currentPath =  JSChartDebuggerBean.getCurrentPath();

				// Example: "/app/extensions/libs/d3.js" with current path "/x/" gives
				// "/x//extensions/libs/d3.js", and collapsing "//" yields
				// "/x/extensions/libs/d3.js"; any other double slash in the path collapses too.
				String end = fileName.substring(fileName.indexOf(TdgTxtensionLibDir));
				String realFileName = (currentPath + end).replaceAll("//", "/");
				if (traceEnabled) {logger.trace("Html5ChartExtentionRedirectFilter::performExtenionRedirect: exit 2");}
				return doforward(request, response, realFileName, fileName);
			}
			// The fixed table is checked before the JSON keys, so these two fragments always go to
			// their JSP targets.
			for(String[] strs : tableOfContains) {
				if(fileName.contains(strs[0])) {
					if (debugEnabled) logger.debug("redriect to " + strs[1]);;
					if (traceEnabled) {logger.trace("Html5ChartExtentionRedirectFilter::performExtenionRedirect: exit 3");}
					return doforward(request, response, strs[1], fileName);
				}
			}
			// second to last find internal then external
			try {
				String currentPath =  JSChartDebuggerBean.getCurrentPath();

				if (debugEnabled) logger.debug("redirectFiles to '"+currentPath+"'");

				if (redirectFiles( request, response, extensions.getInternalJson(), currentPath, fileName)) {
					if (traceEnabled) {logger.trace("Html5ChartExtentionRedirectFilter::performExtenionRedirect: exit 4 true");}
					return true;
				}
			} catch(JSONException e) {
				if (debugEnabled) logger.debug(e.toString(), e);
				throw e;
			}

			try {
				if (debugEnabled) logger.debug("redirectFiles to '"+WebResourceFragment+"'");
				// External extensions are served from under the web_resource folder rather than
				// the chart path.
				if (redirectFiles( request, response, extensions.getExternalJson(), WebResourceFragment, fileName)) {
					if (traceEnabled) {logger.trace("Html5ChartExtentionRedirectFilter::performExtenionRedirect: exit 5 true");}
					return true;
				}
			} catch(JSONException e) {
				if (debugEnabled) logger.debug(e.toString(), e);
				if (traceEnabled) {logger.trace("Html5ChartExtentionRedirectFilter::performExtenionRedirect: no exit on exception ", e);}
			}
		} catch(JSONException e) {
			if (traceEnabled) {logger.trace("Html5ChartExtentionRedirectFilter::performExtenionRedirect: exit on exception ", e);}
			if (logger.isErrorEnabled()) {logger.error(e.toString(), e);}
			throw new IOException(e.getMessage(), e);
		} catch (ServletException e) {
			if (traceEnabled) {logger.trace("Html5ChartExtentionRedirectFilter::performExtenionRedirect: exit on exception ", e);}
			if (logger.isErrorEnabled()) {logger.error(e.toString(), e);}
			throw e;
		} catch (IOException e) {
			if (traceEnabled) {logger.trace("Html5ChartExtentionRedirectFilter::performExtenionRedirect: exit on exception ", e);}
			if (logger.isErrorEnabled()) {logger.error(e.toString(), e);}
			throw e;
		}
		if (traceEnabled) {logger.trace("Html5ChartExtentionRedirectFilter::performExtenionRedirect: exit 5 false");}
		return false;
	}

	/**
	 * Returns false for a null object. Otherwise the first key, in the object's key order, whose
	 * "/extensions/<key>/" occurs in fileName wins. Example: key "com.esri.map", file
	 * "/app/extensions/com.esri.map/a.js", location "/web_resource/" gives
	 * "/web_resource/extensions/com.esri.map/a.js" after collapsing "//".
	 */
	private boolean redirectFiles(
			ServletRequest request,
			ServletResponse response,
			JSONObject extensionJson,
			String location,
			String fileName) throws IOException, ServletException, JSONException {
		final boolean debugEnabled = logger.isDebugEnabled();
		if (extensionJson==null) {
			if (logger.isErrorEnabled()) {
				logger.error("extensions == null (init)");
				logger.debug("redirectFiles returns false");
			}
			logger.debug("redirectFiles returns false");
			return false;
		}
		if (debugEnabled) {
			logger.debug("redirectFiles location = " + location);
			logger.debug("redirectFiles fileName = " + fileName);
		}
		for(Iterator<String> iterator = extensionJson.keys();iterator.hasNext();) {
			String key = iterator.next();
			// The trailing slash keeps key "abc" from matching a folder such as
			// "/extensions/abcd/".
			String value = ExtensionFolderFragment+key+"/";
			if (debugEnabled) {
				logger.debug("redirectFiles key = " + key);
				logger.debug("redirectFiles value = " + value);
			}
			if(fileName.contains(value)) {
				// does this need to start with ExtensionStr + "/" ?
				String end = fileName.substring(fileName.indexOf(value));
				if ( !end.startsWith(ExtensionStr)) {
				}
				String realFileName = (location + end).replaceAll("//", "/");
				if (debugEnabled) {
					logger.debug("redirectFiles end = " + end);
					logger.debug("redirectFiles realFileName = " + realFileName);
				}
				return doforward(request, response, realFileName, fileName);
			}
		}
		logger.debug("redirectFiles returns false");
		return false;
	}

	/**
	 * Returns false without forwarding when the target equals the requested name, so the caller
	 * passes the request down the chain instead of forwarding it to its own path.
	 */
	protected boolean doforward(final ServletRequest request, final ServletResponse response, final String realFileName,
			final String orgFileName) throws IOException, ServletException {
		if(realFileName.equals(orgFileName)) {
			return false;
		}
		final HttpServletRequest req = (HttpServletRequest) request;
		HttpServletRequestWrapper httpRequestWrapper = new HttpServletRequestWrapper(req) {
			// Swaps the first occurrence of the requested name for the target. The value is left
			// as it is when it is null, already contains the target, or lacks the requested name.
			private String fixName(String cur) {
				if (cur==null) {return null;}
				// Checking for the target first stops a second insertion when the target text
				// already contains the original name.
				int j = cur.indexOf(realFileName);
				if (j>=0) {
					return cur;
				}
				int i = cur.indexOf(orgFileName);
				if (i<0) {
					return cur;
				}
				final String start = cur.substring(0,i);
				final String end = cur.substring(i+orgFileName.length());
				return start + realFileName + end;
			}
			// A fresh buffer is built from the rewritten string, so the wrapped request's own
			// buffer is not the one returned.
			@Override
			public StringBuffer getRequestURL() {
				final String s = fixName(super.getRequestURL().toString());
				return new StringBuffer(s);
			}
			@Override
			public String getPathInfo() {
				return fixName(super.getPathInfo());
			}

			@Override
			public String getPathTranslated() {
				return fixName(super.getPathTranslated());
			}

			@Override
			public String getRequestURI() {
				return fixName(super.getRequestURI());
			}

			@Override
			public String getServletPath() {
				return fixName(super.getServletPath());
			}
		};
		if (logger.isDebugEnabled()) {logger.debug("redirectFiles about to forward");}
		// The forward is made with the wrapper, so the resource reached sees the target path
		// through every overridden getter.
		super.forward(httpRequestWrapper, response, realFileName);
		logger.debug("redirectFiles returns true");
		return true;
	}

	@Override
	public void applicationValueStateChange() {
		logger.debug("applicationValueStateChange called");
		super.applicationValueStateChange();
		// Dropping the snapshot makes the next extension request rebuild it with the new parameter
		// values.
		this.extensions = null;
		this.IBI_DEBUGGABLE_JS = ApplicationValueNames.IBI_DEBUGGABLE_JS.getIBIInitParameterBoolean();
	}

	/**
	 * Marks the response cacheable for 300 seconds and writes the merged list as JavaScript text.
	 * The chain argument is not used.
	 */
	private void handleTdgTxtensionList(ServletRequest request, ServletResponse response, FilterChain chain, Extensions extensions) throws IOException {
		HttpServletResponse httpServletResponse = (HttpServletResponse)response;
		WFDetectBrowserBean.cacheForSeconds(httpServletResponse,300);
		response.setContentType("text/javascript");
		response.getWriter().print(extensions.getTdgextensionlistjsonText());
	}


	/**
	 * Builds internal and then external JSON, merges both into one object whose text is stored,
	 * and assigns the field as well as returning it. An internal JSON failure leaves internal
	 * empty, and any failure on the external side leaves external empty.
	 */
	private Extensions initExtensions(ServletRequest request, ServletResponse response ) throws IOException {
		final JSChartDebuggerBean jsChartBean = new JSChartDebuggerBean();
		jsChartBean.setRequest((HttpServletRequest)request);

		JSONObject combined = new JSONObject();

		JSONObject internalJson;
		final PropertiesJSSource propertiesJSSource = new PropertiesJSSource();
		try {
			internalJson = propertiesJSSource.getExtensionsJson((HttpServletRequest)request, jsChartBean);
			try {
				// A missing "com.esri.map" entry makes getJSONObject throw; this is caught just
				// below, so only the on-premise property is skipped.
				JSONObject esriMap = internalJson.getJSONObject("com.esri.map");
				if (esriMap!=null) {
					JSONObject properties = new JSONObject();
					properties.put("IBI_ESRI_On_Premise", getIBI_ESRI_ON_PREMISE());
					// Replaces any properties object the esri entry already had.
					esriMap.put("properties",properties);
				}
			} catch(JSONException e) {
				if (logger.isDebugEnabled()) {logger.debug(e.toString(), e);}
			}
			// Merged after the esri properties are added, so the served list text includes them.
			combineJsons(combined, internalJson);
		} catch(JSONException e) {
			if (logger.isDebugEnabled()) {logger.debug(e.toString(), e);}
			internalJson = new JSONObject();
		}

		JSONObject externalJson = null;
		try {
			externalJson = propertiesJSSource.getExtensionsJsonExternalConfig((HttpServletRequest)request, jsChartBean);

			// fill in the default text generation server url and key for Yseop extensions that have none
			String yseopUrl = ApplicationValueNames.IBI_TEXT_GENERATION_SERVER_URL.getIBIInitParameter();
			String yseopKey = ApplicationValueNames.IBI_TEXT_GENERATION_SERVER_KEY.getIBIInitParameter();
			// Null parameters become empty strings; an empty URL skips the whole defaulting loop.
			yseopUrl = yseopUrl==null?"":yseopUrl;
			yseopKey = yseopKey==null?"":yseopKey;
			if (yseopUrl != null && yseopUrl.length()!=0) {
				for(String name : JSONObject.getNames(externalJson)) {
					if( name.startsWith("com.cydetia.yseop")) {
						JSONObject yseopEntry = getsafeJSONObject(externalJson,name);
						if ( yseopEntry != null ) {
							JSONObject properties = getsafeJSONObject(yseopEntry,PropertiesKey);
							if ( properties == null ) {
								properties = new JSONObject();
							}
							// Defaults are written only when neither url nor key is present; an
							// entry that has either keeps its own values.
							if(
									(properties.getString("url", null) == null)
									&&
									(properties.getString("key", null)) == null
									) {
								properties.put("url", yseopUrl);
								properties.put("key", yseopKey);
								// The put back is needed when properties was newly created above,
								// since only then is it not yet attached to the entry.
								yseopEntry.put(PropertiesKey,properties);
							}
						}
					}
				}
			}
			// External entries are merged after internal ones, so a shared key ends up with the
			// external value.
			combineJsons(combined, externalJson);
		} catch (Throwable e) {
			if (logger.isErrorEnabled()) {
				logger.error("failed to read External extension configuration file");
				logger.error("Either the files does not exist");
				Throwable e1 = e.getCause();
				if (e1 != null) {
					logger.error("most likly cause is " + e1.getMessage());
				}
				logger.error(e.getMessage(), e);
			}
			externalJson = new JSONObject();
		}

		// The list text is fixed here and served unchanged until the snapshot is discarded.
		String tdgextensionlistjsonText = combined.toString();
		return this.extensions = new Extensions(internalJson, externalJson, tdgextensionlistjsonText);
	}

	/**
	 * Returns null instead of throwing when the key is absent or its value is not an object.
	 */
	private static JSONObject getsafeJSONObject(JSONObject o, String key) {
		try {
			return o.getJSONObject(key);
		} catch(JSONException e) {
			return null;
		}
	}

	/**
	 * Returns null for an absent or blank value or the exact string "FALSE". Otherwise a relative
	 * value gets the default context prefix and a trailing slash: "esri" with context "/ctx"
	 * becomes "/ctx/esri/", and "//host/esri" becomes "//host/esri/".
	 */
	private String getIBI_ESRI_ON_PREMISE() {
		String IBI_ESRI_ON_PREMISE = ApplicationValues.getIBIInitParameter("IBI_ESRI_On_Premise");

		if ((IBI_ESRI_ON_PREMISE==null) || IBI_ESRI_ON_PREMISE.trim().length()==0 || "FALSE".equals(IBI_ESRI_ON_PREMISE)) {
			IBI_ESRI_ON_PREMISE = null;
		}
		else {
			// Might be relative, prefix the default context value
			if (!IBI_ESRI_ON_PREMISE.startsWith("//")) {
				if (!IBI_ESRI_ON_PREMISE.startsWith("/")) {
					IBI_ESRI_ON_PREMISE = "/" + IBI_ESRI_ON_PREMISE;
				}
				IBI_ESRI_ON_PREMISE = ApplicationValueNames.IBI_WEBAPP_CONTEXT_DEFAULT.getIBIInitParameter() + IBI_ESRI_ON_PREMISE;
			}
			// Must end with a '/' slash
			if (!IBI_ESRI_ON_PREMISE.endsWith("/")) {
				IBI_ESRI_ON_PREMISE = IBI_ESRI_ON_PREMISE + "/";
			}
		}
		return IBI_ESRI_ON_PREMISE;
	}

	/**
	 * Shallow merge by key, where later values overwrite earlier ones. A null target is replaced
	 * by a new object that is reachable only through the return value.
	 */
	private JSONObject combineJsons(JSONObject combinedJson, JSONObject toAdd) throws JSONException {
		if (combinedJson==null) {
			combinedJson = new JSONObject();
		}
		if (toAdd!=null) {
			for( Iterator<String> iterator = toAdd.keys(); iterator.hasNext(); ) {
				String key = iterator.next();
				Object value = toAdd.get(key);
				combinedJson.put(key, value);
			}
		}
		return combinedJson;
	}
}
