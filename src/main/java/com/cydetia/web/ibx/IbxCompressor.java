/*
 * Builds, compresses and caches one XML document made from a requested list of bundle files, and
 * serves it over GET and POST. doResource hands the request's bundles and locale strings to
 * compressBundle. On a cache miss, compressBundle decodes the list and has ResolveIbx merge every
 * file into one document, then serializes it and gzips it or encodes it as UTF-8. The servlet is
 * passed to ApplicationValues.environmentStateChange in init, and applicationValueStateChange
 * empties the cache. Any failure while building or writing becomes a 403 response.
 */
package com.cydetia.web.ibx;

import com.cydetia.common.ApplicationValueNames;
import com.cydetia.common.ApplicationValueNotificationInterface;
import com.cydetia.common.ApplicationValues;
import com.cydetia.json.JSONArray;
import com.cydetia.json.JSONException;
import com.cydetia.json.JSONObject;
import com.cydetia.logging.SessionLogger;
import com.cydetia.util.Compressor;
import com.cydetia.web.bean.WFDetectBrowserBean;
import com.cydetia.web.ibx.util.IbxIo;
import com.cydetia.web.ibx.util.IbxUtil;
import com.cydetia.web.ibx.util.IbxWebIo;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Base64Utils;
import org.w3c.dom.Document;

public class IbxCompressor extends HttpServlet implements ApplicationValueNotificationInterface  {

	private static final long serialVersionUID = 7254410322050790097L;
	
    private static final transient Log logger = LogFactory.getLog(IbxCompressor.class);    
    static transient SessionLogger sessionLogger = SessionLogger.getLog(IbxCompressor.class);  
	
	/**
	 * Keyed by CacheEntry.createKey(bundles, locale). Hashtable synchronizes single calls, while
	 * removeOldestCacheEntry locks the map itself for its full scan.
	 */
	Map<String, CacheEntry> cache = new Hashtable<String, IbxCompressor.CacheEntry>();
	
	
    @Override
   	public void init() {
    	ApplicationValues.environmentStateChange(this);
   	}	
	
    /**
     * {@link HttpServlet} gateway method.
     * 
     * @param request The request.
     * @param response The response.
     * @exception java.io.IOException
     * @exception javax.servlet.ServletException
     */
    protected void doResource(HttpServletRequest request,
        HttpServletResponse response, ServletContext application) throws ServletException, IOException {


        String bundles = request.getParameter("bundles");
        String locale = request.getParameter("locale");
        
        // Only the base for path resolution: getDocument derives a separate IbxIo for each bundle
        // file from it.
        IbxIo baseIbxIo = new IbxWebIo(request, application, null);
        try {
            CacheEntry cacheEntry = compressBundle(bundles, locale, baseIbxIo);
            // A missing entry or missing bytes is turned into an exception so the catch below
            // sends the 403.
            if (cacheEntry == null || cacheEntry.data == null) {
                throw new Exception(" Could not create compressed bundle");
            }

            response.setContentType("text/xml");
            // Content-Encoding is set only when the stored bytes are gzip output; plain entries go
            // out as raw UTF-8 XML.
            if (cacheEntry.isZipped) {
                response.setHeader("Content-Encoding", "gzip");
            }
            // Byte count of the stored data, which is the compressed size for zipped entries.
            response.setContentLength(cacheEntry.data.length);
            if (IbxUtil.Config.setCacheHeaders.isTrue()) {
                WFDetectBrowserBean.cacheForDays(response, 30);
            }
            writeOutput(cacheEntry, response.getOutputStream());
        } catch (Exception ex) {
           
        	IbxUtil.consoleTraceStack(ex);
        	logger.error(ex.getMessage(), ex);
            // reset drops headers such as Content-Encoding and Content-Length set above before the
            // status is sent.
            response.reset();
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        }
    }


	public void writeOutput(CacheEntry cacheEntry,
			OutputStream outputStream) throws IOException {
		outputStream.write(cacheEntry.data);
	}    
    
    
	/**
	 * Returns a cached entry when caching is on and one exists, otherwise builds one. The key uses
	 * the raw jsonBundles text, so the same list sent as base64 and as plain JSON gets two
	 * entries.
	 */
	public CacheEntry compressBundle(String jsonBundles, String locale,
			IbxIo baseIbxIo) throws Exception, IOException {
		CacheEntry cacheEntry = null;
		if (IbxUtil.Config.useCache.isTrue()) {
			// Example key: bundles "[{src:'a.ibx'}]" with locale "fr" gives "[{src:'a.ibx'}]fr"; a
			// null locale adds nothing.
			cacheEntry = getCacheEntry(CacheEntry.createKey(jsonBundles,
					locale));
		}
		if (cacheEntry == null) {
			List<String> list = getList(jsonBundles);
			Document defaulDoc = getDocument(list, baseIbxIo, locale);

			String text = IbxUtil.docToString(defaulDoc);
			if (IbxUtil.Config.zipCompress.isTrue()) {
				byte[] data = Compressor.compress(text);
				cacheEntry = new CacheEntry(data, true, jsonBundles, locale);
			} else {
				byte[] data = text.getBytes("UTF-8");
				cacheEntry = new CacheEntry(data, false, jsonBundles, locale);
			}
			if (IbxUtil.Config.useCache.isTrue()) {
				// putCacheEntry can still decline to store it when the item limit is 0.
				putCacheEntry(cacheEntry);
			}
			if (IbxUtil.isConsoleTrace()) {
				traceOutput(text);
			}

		}
		return cacheEntry;
	}
    
    /**
     * A hit refreshes lastAccessTime, which is the only value eviction compares, so eviction is
     * least-recently-used.
     */
    public CacheEntry getCacheEntry(String key) {
		CacheEntry entry = cache.get(key);
		if (entry !=null) {
			entry.updateLastUsedTime();
		}
		if (logger.isTraceEnabled() || IbxUtil.isConsoleTrace() ) {
			if (entry == null) {
				String output = String.format("Cache Miss Key = '%s'", key);
				logger.trace(  output );
				IbxUtil.consoleTrace(output);
			} else {
				String output = String.format("Cache HIT Key = '%s'", key);
				logger.trace(  output );
				IbxUtil.consoleTrace(output);
				
				String entryString = entry.toString();
				logger.trace(  entryString );
				IbxUtil.consoleTrace(entryString);
			}
		}
		return entry;
	}    
    
    private void removeOldestCacheEntry() {
    	CacheEntry oldestEntry = null;
		synchronized (cache) {
			// Iterating a Hashtable entry set while another thread puts into it would throw
			// ConcurrentModificationException, so the scan holds the map lock.
			for(Map.Entry<String, CacheEntry> e : cache.entrySet()) {
				oldestEntry = e.getValue().returnOlder(oldestEntry);
			}
		}
		
		
		if (oldestEntry != null) {
			if (logger.isTraceEnabled() || IbxUtil.isConsoleTrace() ) {
				
				String output = String.format("Remove Key = '%s'", oldestEntry.key);
				logger.trace(  output );
				IbxUtil.consoleTrace(output);
				
				String oldestEntryString = oldestEntry.toString();
				logger.trace(  oldestEntryString );
				IbxUtil.consoleTrace(oldestEntryString);				
			}
			cache.remove(oldestEntry.key);
		}
	}

	/**
	 * Synchronized on the servlet, so insertions and their evictions run one at a time. A limit of
	 * 0 stores nothing, and a negative limit means no bound. Example: with a limit of 2 and two
	 * entries present, the least recently used one is removed before the third is added.
	 */
	private synchronized void putCacheEntry(CacheEntry newEntry) {
		int maxCashItems = IbxUtil.Config.maxCashItems.intValue();
		if (maxCashItems == 0) {
			// no caching..
			return;
		}
		if (maxCashItems > 0 && cache.size() >= maxCashItems) {
			removeOldestCacheEntry();
		}
		if (logger.isTraceEnabled() || IbxUtil.isConsoleTrace() ) {
			
			String output = String.format("New entry Key = '%s'", newEntry.key);
			logger.trace(  output );
			IbxUtil.consoleTrace(output);
			
			String newEntryString = newEntry.toString();
			logger.trace(  newEntryString );
			IbxUtil.consoleTrace(newEntryString);				
		}		
		cache.put(newEntry.key, newEntry);
	}

	/**
	 * Every ResolveIbx for the request shares processedSet, so a file already inlined by an
	 * earlier bundle is only referenced, not copied again, by a later one. The first file's load
	 * context creates the output document; an empty list returns null.
	 */
	protected Document getDocument(List<String> list, IbxIo baseIbxIo, String locale)
			throws Exception {
		Set<String> processedSet = new TreeSet<String>();
		try {

			Document defaulDoc = null;

			for (String bundleFileName : list) {
				IbxIo ibxIo = baseIbxIo.getNewIbxIo(bundleFileName, true);
				if (defaulDoc == null) {
					defaulDoc = IbxUtil.createDefaultDoc(IbxUtil.getLoadContext(ibxIo));
				}
				ResolveIbx resolveIbx = new ResolveIbx(ibxIo, defaulDoc, processedSet, locale);
				resolveIbx.resolve();
			}
			
			
			return defaulDoc;
		
		} catch (Exception e) {
			throw e;

		}

	}
	private void traceOutput(String s) {
		try {
			IbxUtil.traceXml(s);
		} catch (Exception e) {
			logger.error(e.getMessage(), e) ;
			IbxUtil.consoleTraceStack(e);
		}
	}

	/**
	 * Accepts the list as base64 or as bare JSON. A decode failure is only traced, and the text is
	 * then parsed unchanged. It is wrapped as the value of "bundles" so a JSON array can be read
	 * through JSONObject. Example: [{"src":"a.ibx"}] gives ["a.ibx"]. An element without a "src"
	 * string raises JSONException.
	 */
	private List<String> getList(String jsonBundles) throws JSONException {

		try {

			byte[] rtn = Base64Utils.decodeFromString(jsonBundles);
			jsonBundles = new String(rtn, StandardCharsets.UTF_8);

		} catch (Exception ex) {
			logger.trace("failed to decode base64, try just json for '" + jsonBundles + "'");
		}

		JSONObject json = new JSONObject("{ bundles : " + jsonBundles + "}");

		JSONArray array = json.getJSONArray("bundles");

		List<String> list = new ArrayList<String>();

		for (int i = 0; i < array.length(); i++) {
			JSONObject fileObject = array.getJSONObject(i);
			String fileName = fileObject.getString("src");
			String IBI_CACHE_FLUSH_KEY = ApplicationValueNames.IBI_CACHE_FLUSH_KEY.getIBIInitParameter();
			if (IBI_CACHE_FLUSH_KEY != null && IBI_CACHE_FLUSH_KEY.length() != 0) {
				// Repeats until no occurrence is left, because a removal can join new ones.
				// Example: key "ab" on "aabb" gives "ab", then "". An unset or empty key skips
				// this step.
				while (fileName.contains(IBI_CACHE_FLUSH_KEY)) {
					fileName = fileName.replace(IBI_CACHE_FLUSH_KEY, "");
				}
			}
			list.add(fileName);
		}
		return list;

	}

	/** Handle GET. */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
		doResource(request, response, getServletContext());
	}
	
    /** Handle POST. */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    	doResource(request, response,  getServletContext());
    }
    
	@Override
	public void applicationValueStateChange() {
		if (cache != null) {
			cache.clear();
		}
	}

	/**
	 * Holds the output bytes for one key. Only lastAccessTime changes after construction.
	 */
	public static class CacheEntry {
		final boolean isZipped;
		final String key;
		final String bundles;
		final String locale;
		final long cacheItemCreateTime = System.currentTimeMillis();
		long lastAccessTime = System.currentTimeMillis();
		final byte[] data;
		
		public CacheEntry(byte[] data, boolean isZipped, String bundles, String locale) {
			this.data = data;
			this.bundles = bundles;
			this.locale = locale;
			this.isZipped = isZipped;
			this.key = CacheEntry.createKey(this.bundles, this.locale); 
		}
		
		public void updateLastUsedTime() {
			lastAccessTime = System.currentTimeMillis();
		}
		

		public static String createKey(String bundles, String locale) {
			return bundles + (locale ==null ? "" : locale);
		}
		public CacheEntry returnOlder(CacheEntry entry) {
			if (entry == null) return this;
			// Keeps the entry with the smaller lastAccessTime, and the current one on a tie.
			// Example: times 100 and 200 return the one at 100.
			return entry.lastAccessTime < lastAccessTime ? entry : this;
		}
		public boolean isZipped() {
			return isZipped;
		}
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("key=").append(key).append(';');
			sb.append("locale=").append(locale).append(';');
			sb.append("createTime=").append(cacheItemCreateTime).append(';');
			sb.append("lastTime=").append(lastAccessTime).append(';');
			sb.append("bundles=").append(bundles).append(';');
			sb.append("data=").append(data == null ? "null": data.length).append(" bytes");
			
			return sb.toString();
		}
	}
}
