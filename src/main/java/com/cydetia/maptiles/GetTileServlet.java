/*
 * Serves map tile images for request paths of the form /maptiles/<source>/<a>/<b>/<c>.<ext>. doGet
 * parses the path and then does one of two things. If a usable tile URL is configured, it forwards
 * the request to it with the three numbers filled in. Otherwise it streams the tile from disk
 * through GetImage. The URL and the tile directory sit in instance fields shared by all requests;
 * applicationValueStateChange sets both, and getTileRedirectUrl may fill the URL from the
 * session's first base map entry.
 */
package com.cydetia.maptiles;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.common.ApplicationValueNotificationInterface;
import com.cydetia.common.ApplicationValues;
import com.cydetia.fdm.common.chart.moonbeam.BaseMapEntry;
import com.cydetia.fdm.common.chart.moonbeam.JSChartDebuggerBean;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetTileServlet extends HttpServlet implements ApplicationValueNotificationInterface {


	/**
	 * Maps each served extension to its Content-Type. No key is a suffix of another, so at most
	 * one matches a path and the map's order doesn't matter.
	 */
	private static final Map<String, String> contentTypes = new HashMap<String, String>();
	
	static {
		contentTypes.put(".png", "image/png");
		contentTypes.put(".jpeg", "image/jpeg");
		contentTypes.put(".jpg", "image/jpg");
	}
	
	/**
	 * Tile URL template; null, "old" or "ibi" means tiles are read from disk.
	 */
	private String IBI_Default_MapTile_Url = null;
	
	/**
	 * Directory with one subfolder per tile source; it ends in a slash, so a source name can be
	 * appended directly.
	 */
	private String fileLocationOfTiles = null;
	
	private static final String TopFolder = "/maptiles/";
	
	private static final long serialVersionUID = 7571765988303508596L;
	
	public GetTileServlet() {
	
	}
	
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doGet(req, res);
	}
	
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {		
		try {
			String urlToUse = getTileRedirectUrl(req);
			
			// Path within the application, e.g. URI "/ctx/maptiles/osm/3/5/2.png" with context
			// "/ctx" gives "/maptiles/osm/3/5/2.png".
			String url = req.getRequestURI().substring(req.getContextPath().length());
	
			String fileExt = null;
			String contentType = null;
			
			for (Map.Entry<String, String> entry : contentTypes.entrySet()) {
				if (url.endsWith(entry.getKey())) {
					fileExt = entry.getKey();
					contentType = entry.getValue();
					break;
				}
			}
			// if there is no fileExt then this is not what we should be processing
			if (fileExt == null) {
				res.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			// Continuing the example: cutting the extension leaves "/maptiles/osm/3/5/2".
			url = url.substring(0, url.length() - fileExt.length());
			
			if (url.indexOf(TopFolder) < 0) {
				res.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			// Drops the first TopFolder.length() characters, leaving "osm/3/5/2".
			url = url.substring(TopFolder.length());
			
			// make sure there is a /
			if (url.indexOf('/') < 0) {
				res.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			// The first segment names the tile source ("osm"), and the rest must split into
			// exactly three parts, here [3, 5, 2].
			String tileSource = url.substring(0, url.indexOf('/'));
			url = url.substring(url.indexOf('/') + 1);
			
			String [] nums = url.split("\\/");
			
			if (nums.length != 3) {
				res.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			if (urlToUse != null) {
				String mapFileUrl = urlToUse;
				// nums[0] fills {z}, nums[1] fills {x} and nums[2] fills {y}, wherever the
				// template places them.
				mapFileUrl = mapFileUrl
						.replace("{z}", nums[0])
						.replace("{x}", nums[1])
						.replace("{y}", nums[2]);
				String redirectContextPath;
				// A target under /tools is forwarded to directly; any other URL is passed,
				// URL-encoded, as the url parameter of the storyboard proxy page.
				if (mapFileUrl.startsWith("/tools")) {
					redirectContextPath = mapFileUrl;
				} else {
					// /tools/storyboard/storyboard_proxy.jsp
					redirectContextPath = "/tools/storyboard/storyboard_proxy.jsp?url=" + URLEncoder.encode(mapFileUrl, StandardCharsets.UTF_8.name());
				}
				RequestDispatcher rd = req.getRequestDispatcher(redirectContextPath);
				rd.forward(req, res);
				return;
			} else {
				// we are not using the url.
						
				String ibiTileBase = fileLocationOfTiles + tileSource;
				
				GetImage gi = new GetImage(ibiTileBase, fileExt, Integer.parseInt(nums[0]), Integer.parseInt(nums[1]), Integer.parseInt(nums[2]));
				res.setContentType(contentType);
				gi.getBytes(res.getOutputStream());
				return;
			}
		} catch (Exception e) {
			// Every exception, whether from parsing, the forward or reading the tile, ends as a
			// 404.
			res.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
	}
	
	private String getTileRedirectUrl(HttpServletRequest req) {
		// The chart bean is consulted only while no URL is held. A URL containing the built-in osm
		// tile path is stored as null, so the lookup repeats on the next request.
		if (IBI_Default_MapTile_Url == null) {
			JSChartDebuggerBean jSChartDebuggerBean = getChartBean(req);
			List<BaseMapEntry> list = jSChartDebuggerBean.getListOfBaseMapEntrys(req);
			if (list != null && list.size() > 0) {
				BaseMapEntry baseMapEntry = list.get(0);
				String url = baseMapEntry.getMapUrl();
				if (url.contains("/maptiles/osm/{z}/{x}/{y}.png")) {
					url = null;
				}
				IBI_Default_MapTile_Url = url;
			}
		}
		if (IBI_Default_MapTile_Url == null) {
			return null;
		} else if (IBI_Default_MapTile_Url.equalsIgnoreCase("old") || IBI_Default_MapTile_Url.equalsIgnoreCase("ibi")) {
			return null;
		} else {
			return IBI_Default_MapTile_Url;
		}	
	}
	
	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		// Loads the settings before passing this servlet to ApplicationValues.
		applicationValueStateChange();
		ApplicationValues.environmentStateChange(this);
	}

	/**
	 * called from ApplicationValues when an initParameter has changed
	 * 
	 */
	@Override
	public void applicationValueStateChange() {
		IBI_Default_MapTile_Url = ApplicationValueNames.IBI_DEFAULT_MAPTILE_URL.getIBIInitParameter();
		// Overwrites any URL that getTileRedirectUrl took from a base map entry.
		fileLocationOfTiles = ApplicationValueNames.IBI_DOCUMENT_ROOT.getIBIInitParameter() + "/maptiles/";
	}
	
	/**
	 * Returns the JSChartDebuggerBean object.
	 * @param req HttpServletRequest object.
	 * @return JSChartDebuggerBean The JSChartDebuggerBean object.
	 */
	private JSChartDebuggerBean getChartBean(HttpServletRequest req) {
		JSChartDebuggerBean jsChartBean = null;
		// getSession() creates a session if the request has none.
		Object sessionBean = req.getSession().getAttribute("chartDebugger");

		// Reuse the session's chart bean, or create a new one
		if (sessionBean != null && (sessionBean instanceof JSChartDebuggerBean)) {
			jsChartBean = (JSChartDebuggerBean) sessionBean;
		} else {
			// A newly created bean is not stored in the session, so it serves this call only.
			jsChartBean = new JSChartDebuggerBean();
			jsChartBean.setRequest(req);
		}
		return jsChartBean;
	}
	
}
