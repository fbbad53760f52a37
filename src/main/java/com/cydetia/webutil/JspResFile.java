package com.cydetia.webutil;

import com.cydetia.json.JSONException;
import com.cydetia.json.JSONObject;
import com.cydetia.util.PathTraversal;
import com.cydetia.util.PathTraversalException;
import com.cydetia.util.StringEscapeUtils;

import ibi.awt.GetResfile;
import ibi.awt.IBIResfile;
import ibi.util.IBIurl;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Builds IBIResfile objects for JSP pages from language-specific files in the web application. All
 * lookups share one static cache.
 */
public class JspResFile {

	private static final transient Logger logger = Logger
			.getLogger(JspResFile.class);

	// null means the cache is disabled.
	private static Map<String, IBIResfile> iBIResfilecache = null;

	// initial IBIResfilecache now.
	static {
		// Runs once at class load, so caching is on by default until disableResCache is called.
		createResCache();
	}

	/**
	 * Resolves the request language, then loads "<path>/<LANG>/<LANG><fileName>" from the servlet
	 * context as an ordinary resource file.
	 */
	public static IBIResfile getResFile(final ServletContext application,
			final HttpServletRequest request, final String path,
			final String fileName) throws MalformedURLException,
			PathTraversalException {
		GetResfile grf = new JspGetResfile(path);

		String language = new IBILocaleResolver().resolveLanguage(request);
		if (logger.isDebugEnabled()) {
			logger.debug("language = "+StringEscapeUtils.replaceCRLF(language));
		}

		return grf.getResfile(application, language, fileName);
	}

	/**
	 * Same lookup as getResFile, but the file is read as JSON and its top-level keys become the
	 * string table.
	 */
	public static IBIResfile getJsResFile(final ServletContext application,
			final HttpServletRequest request, final String path,
			final String fileName) throws MalformedURLException,
			PathTraversalException {
		GetResfile grf = new JspGetJSResfile(path);

		String language = new IBILocaleResolver().resolveLanguage(request);
		if (logger.isDebugEnabled()) {
			logger.debug("language = "+StringEscapeUtils.replaceCRLF(language));
		}

		return grf.getResfile(application, language, fileName);
	}
	/**
	 * Installs a new empty map, so this also clears every cached file; later lookups build their
	 * files again.
	 */
	public static final void createResCache(){
		if (logger.isDebugEnabled()) {
			logger.debug("JspGetResfile cache cleared!");
		}
		iBIResfilecache = new ConcurrentHashMap<String, IBIResfile>();
	}
	/**
	 * With the field null, getFromCache always misses and putToCache stores nothing, so every call
	 * builds a new IBIResfile.
	 */
	public static final void disableResCache(){
		if (logger.isDebugEnabled()) {
			logger.debug("JspGetResfile cache disabled!");
		}
		iBIResfilecache=null;
	}

	/**
	 * This utility class provides the ability to derive IBIResfile objects.
	 * This involves search for resources files.
	 * The search paths used find the resource files depend on
	 * the type of file, as well as the language to be searched for.
	 * <p>
	 * A few additional methods were added to support caching.
	 */
	private static class JspGetResfile extends GetResfile {
		final String partialPath;

		public JspGetResfile(final String partialPath) {
			this.partialPath = partialPath;
		}

		/**
		 * Get the IBIResfile for the ServletContext; search for
		 * the filename in the ServletContext in the locations
		 * where IBI places resource files for each
		 * language.
		 * 
		 * @param application
		 * @param language
		 *            this is the language to find.
		 * @param fileName
		 *            this is the filename to find.
		 * @return the IBIResfile for the current context.
		 * @throws MalformedURLException
		 * @throws PathTraversalException
		 */
		@Override
		public IBIResfile getResfile(final ServletContext application,
				final String language, final String fileName)
				throws MalformedURLException, PathTraversalException {
			// The language is upper-cased and used both as folder and as file-name prefix. For
			// example, path "res", language "en" and file "msgs.lng" give "/res/EN/ENmsgs.lng".
			String uclanguage = language.toUpperCase();
			String fn = partialPath + '/' + uclanguage + '/' + uclanguage
					+ fileName;
			// ServletContext.getResource expects a path starting with "/".
			if (!fn.startsWith("/"))
				fn = '/' + fn;

			// The path goes through identifyPathTraversal before the context resolves it.
			// getResource returns null when no resource exists there.
			URL url = application.getResource(PathTraversal
					.identifyPathTraversal(fn));
			if (logger.isDebugEnabled()) {
				logger.debug("url = "+StringEscapeUtils.replaceCRLF(url));
			}
			String f_encoding = getFileEncoding(uclanguage);
			return createIBIResfile(new IBIurl(url, false, false), f_encoding);
		}

		/**
		 * The key is the full resolved URL, so there is one entry per file and language.
		 */
		private String cacheKey(final IBIurl url) {
			return url.get_url().toString();
		}

		/**
		* look up the IBIResfile object for the url in the Cache.
		*/
		protected IBIResfile getFromCache(final IBIurl url) {
			// A null map means caching is off, and the lookup always misses.
			if (JspResFile.iBIResfilecache == null)
				return null; // cache is disabled.
			String key = cacheKey(url);
			final IBIResfile res = JspResFile.iBIResfilecache.get(cacheKey(url));
		
			if (JspResFile.logger.isDebugEnabled()) {
				if (res != null){
					JspResFile.logger.debug("IBIurl = '"+key + "', found in cache");
				} else {
					JspResFile.logger.debug("IBIurl = '"+key+"', NOT found in cache");
				}
			}
			return res;
		}
		/** record this particular item in the Cache. */
		protected void putToCache(final IBIurl url, final IBIResfile res) {
			if (JspResFile.iBIResfilecache == null)
				return; // cache is disabled.
			final String key = cacheKey(url);			
			// A null result is only logged and never stored.
			if(res == null){
				if (JspResFile.logger.isDebugEnabled()) {
					JspResFile.logger.debug("IBIurl = (res was null??) ");
				}
			}else{
				if (JspResFile.logger.isDebugEnabled()) {
					JspResFile.logger.debug("IBIurl = '"+key + "', saved to cache");
				}
				JspResFile.iBIResfilecache.put(key, res);
			}
		}

		protected IBIResfile createIBIResfile(final IBIurl url,
				final String f_encoding) {
			// The check and the put are not done under one lock. Two concurrent misses can both
			// build the file, and the later put replaces the earlier entry.
			IBIResfile rtn = getFromCache(url);
			if (rtn != null)
				return rtn;
			rtn = new IBIResfile(url, null, null, null, f_encoding);
			putToCache(url, rtn);
			return rtn;
		}
		
	    /**
	     * Invoked to test filename, can be overridden.
	     */
	    protected void testFile(final URL u) throws IOException{
	    	// Opening succeeds only if the resource exists. The stream is closed at once and
	    	// nothing is read.
	    	final InputStream i = u.openStream();
			i.close(); // If we get here the file exists.
	    }
	}

	/**
	 * Loader for JSON resource files; only the object it builds differs from JspGetResfile.
	 */
	private static class JspGetJSResfile extends JspResFile.JspGetResfile {
		public JspGetJSResfile(final String partialPath) {
			super(partialPath);
		}

		@Override
		protected IBIResfile createIBIResfile(final IBIurl url,
				final String f_encoding) {
			if (JspResFile.logger.isDebugEnabled()) {
				JspResFile.logger.debug("IBIurl = " + url.get_url().toString());
				JspResFile.logger.debug("f_encoding = " + f_encoding);
			}
			IBIResfile rtn = getFromCache(url);
			if (rtn != null)
				return rtn;
			rtn = new JspIBIResfile(url, f_encoding);
			putToCache(url, rtn);
			return rtn;
		}
	}

	/**
	 * A resource file whose content is a JSON object. Each top-level key goes into string_table
	 * with the string form of its value.
	 */
	private static class JspIBIResfile extends IBIResfile {

		private static final long serialVersionUID = -2865074792634798423L;

		public JspIBIResfile(final IBIurl getter, final String encoding) {
			super(getter, null, null, null, encoding);
		}
		/**
		 * Read, I/O and JSON errors are logged, not thrown, so a bad file adds none of its keys.
		 */
		protected void do_file(final IBIurl getter, final String encoding) {
			final StringBuilder sb = new StringBuilder();
			try {
				if (encoding == null)
					getter.open();
				else
					getter.open(encoding);
				String the_line;
				while (null != (the_line = getter.readLine())) {
					// Only these two encodings are unescaped; lines in other encodings are kept as
					// read.
					if ("UTF8".equals(encoding) || "Cp1047".equals(encoding) )
						the_line = unescape(the_line, encoding);
					// Re-adding '\n' keeps line starts visible to the "\n{" and "\n}" searches
					// below.
					sb.append(the_line).append('\n');
				}
				String str = sb.toString();

				// keep only the JSON object between "\n{" and "\n}"
				int i = str.indexOf("\n{");
				// Drops text before the first "{" that starts a line. If the "{" is the very first
				// character, no "\n" precedes it and nothing is cut.
				if (i != -1) {
					str = str.substring(i + 1);
				}
				i = str.indexOf("\n}");
				// Keeps text up to the first "}" that starts a line; i + 2 includes that "\n" and
				// the "}".
				if (i != -1) {
					str = str.substring(0, i + 2);
				}
				if (JspResFile.logger.isDebugEnabled()) {
					JspResFile.logger.debug("str");
				}
				final JSONObject jsonObject = new JSONObject(str);

				final Iterator<String> iterator = jsonObject.keys();
				while (iterator.hasNext()) {
					final String key = iterator.next();
					final Object value = jsonObject.get(key);
					if (JspResFile.logger.isDebugEnabled()) {
						JspResFile.logger.debug(StringEscapeUtils.replaceCRLF("string value key = '"+key
								+ "' value = '" + value.toString() + "'"));
					}
					// Non-string values are stored as their toString form; for example, the number
					// 5 becomes "5".
					string_table.put(key, value.toString());
				}
			}
			 catch (final MalformedURLException ex) {
			    	JspResFile.logger.error("unable to get resources MalformedURLException");			
					JspResFile.logger.error("URL was "+getter.get_url());
			    	JspResFile.logger.error(ex);	
			    }
			catch (final java.io.IOException e) {
				JspResFile.logger.error("unable to get resources IOException");			
				JspResFile.logger.error("URL was "+getter.get_url());
				JspResFile.logger.error(e);
			} catch (JSONException e) {
				JspResFile.logger.error("unable to get resources JSONException");			
				JspResFile.logger.error("URL was "+getter.get_url());
				JspResFile.logger.error(e);
			} finally{
				// Close errors are ignored, so closing never throws out of do_file.
				try {
					getter.close();
				} catch (IOException e) {
				}
			}

		}
	}

}
