/*
 * Serves files from the web application's resources and resolves relative names against a current
 * folder taken from the context file's path. getDocument parses the context file lazily and caches
 * it. getFileText tries precompressed variants before the plain file. Children made through
 * getNewIbxIo share the request and servlet context and either inherit or extend the parent's
 * folder.
 */
package com.cydetia.web.ibx.util;

import com.cydetia.json.JSONException;
import com.cydetia.resourceutil.IbiResourceBundle;
import com.cydetia.resourceutil.IbiResourceBundleUtil;
import com.cydetia.web.res.ResourceBundleBean;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class IbxWebIo implements IbxIo {
	private final HttpServletRequest request;
	private final ServletContext application;
	protected String xmlConextextFileName;
	/**
	 * Folder without a trailing slash that relative names are joined to; an empty string yields
	 * root paths such as /a.xml.
	 */
	protected String currentFoder;
	protected Document xmlConextDocument;
	protected static final transient Log logger = LogFactory.getLog(IbxWebIo.class);

	/**
	 * currentFoder becomes the part before the last slash, with any {context} prefix removed. So
	 * {context}/ibx/a.xml gives /ibx, a.xml gives an empty folder, and a null filename leaves it
	 * null.
	 */
	public IbxWebIo(HttpServletRequest request, ServletContext application, String filename) {
		this.request = request; 
		this.application = application;

		xmlConextextFileName = filename;
		if (filename != null) {
			int i = filename.lastIndexOf('/');
			String prefix = i >= 0 ? filename.substring(0, i) : "";
			if (prefix.startsWith("{context}")) {
				prefix = prefix.substring("{context}".length());
			}
			currentFoder = prefix;

		}
	}

	/**
	 * A {context} path sets an absolute folder, and ./sub/b.xml appends sub to the parent's
	 * folder, turning /ibx into /ibx/sub. Any other name, including ./b.xml and ../b.xml, inherits
	 * the parent's folder.
	 */
	public IbxWebIo(IbxWebIo ibxIo, String filename) {
		xmlConextextFileName = filename;
		application = ibxIo.application;
		request = ibxIo.request;
		int i = filename.lastIndexOf('/');
		String prefix = "";
		if( i >= 0){
			prefix = filename.substring(0, i);
		}
		if (prefix.startsWith("{context}")) {
			prefix = prefix.substring("{context}".length());
			currentFoder = prefix;
		} else if (filename.startsWith("./") && (i > 1)) {
			prefix = prefix.substring(2);
			currentFoder = ibxIo.currentFoder + "/" + prefix;
		} else {
			currentFoder = ibxIo.currentFoder;
		}
	}

	@Override
	public Document getDocument() throws Exception {
		// A missing resource throws before caching, so a later call tries again.
		if (xmlConextDocument == null) {
			String fileName = fixName(xmlConextextFileName);
			String text = getFileContents(fileName);
			if( text == null ){
				logger.error("Can't find " + xmlConextextFileName);
				IbxUtil.consoleTrace("Can't find " + xmlConextextFileName);
				throw new FileNotFoundException("Can't find " + xmlConextextFileName);
			}
			xmlConextDocument = IbxUtil.createDocument(text);
		}
		return xmlConextDocument;
	}

	@Override
	public String getFileText(String src) throws Exception {
		// Strips any query, then tries name_closure.gz, name.gz and the plain name in that order,
		// and the first that exists wins even if empty. Example: ./a.js?v=1 in folder /ibx tries
		// /ibx/a.js_closure.gz, /ibx/a.js.gz, then /ibx/a.js.
		String fileName = fixName(src);
		fileName = IbxUtil.removeParms(fileName);
		String rtn = null;
		InputStream in = null;
		try {
			int i=1;
			while( i < 4 ){
				switch( i ){
				case 1:
					String testFileName = fileName + "_closure.gz";
					in = getResourceAsStream(testFileName);
					if(in != null){
						rtn = IbxUtil.readFileGZFile(in);
						if( in != null ){
							in.close();							
						}
						in = null;
					}
					break;
					
				case 2:
					testFileName = fileName + ".gz";
					in = getResourceAsStream(testFileName);
					if(in != null){
						rtn = IbxUtil.readFileGZFile(in);
						if( in != null ){
							in.close();							
						}
						in = null;
					}
					break;
					
				case 3:
					rtn = getFileContents(fileName);
					break;
				}
				if( rtn != null ){ //had a hit!
					break;
				}
				i++;
			}
		}finally {
			if( in != null ){
				in.close();
			}
		}
		
		if( rtn == null ){
			throw new FileNotFoundException( "can't find " + fileName );
		}
		return rtn;
	}

	@Override
	public String fixName(String name) {
		// Each ../ drops one trailing folder segment, so folder /ibx/res with ../../x.js gives
		// /x.js.
		if (name.startsWith("./")) {
			name = currentFoder + "/" + name.substring("./".length());
		} else if (name.startsWith("{context}")) {
			name = name.substring("{context}".length());
		} else if( name.startsWith("/") ){
			//already rooted, keep as is
		} else if (name.startsWith("../")) {
			String base = currentFoder;
			while (name.startsWith("../") ){
				name = name.substring(3);
				int i = base.lastIndexOf('/');
				if( i >= 0 ){
					base = base.substring(0,i);
				}
			}
			name = base + "/" + name;
		} else {
			name = currentFoder + "/" + name;
		}

		return name;
	}

	@Override
	public IbxIo getNewIbxIo(String src, boolean baseLevel) {
		// True starts a new folder chain from src alone; false resolves src relative to this
		// instance.
		if (baseLevel) {
			return new IbxWebIo(request, application, src);
		}
		return new IbxWebIo(this, src);

	}

	
	private String getFileContents(String file) throws IOException {
		// Returns null for a missing resource, which both callers treat as not found.
		try(InputStream is = getResourceAsStream(file)){
			if (is == null) {
				return null;
			}
			return IOUtils.toString(is, "UTF-8");
		}
	}

	@Override
	public boolean filterPath(String path) {
		return false;
	}
	
	@Override
	public String imagePathToBase64Url(String fileName){
		// The resolved path gets a leading dot, so folder /ibx with img/a.png gives ./ibx/a.png.
		String rtn = fixName(fileName);
		return "." + (rtn.startsWith("/") ? "" : "/") + rtn; 
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append( "xmlConextextFileName = " ).append(xmlConextextFileName).append('\n');
		sb.append( "currentFoder = " ).append(currentFoder).append('\n');
		return sb.toString();
	}
	
	@Override
	public void writeResourceJsonString(IbiResourceBundle bundle, Writer out, String name) throws IOException, JSONException {
		IbiResourceBundleUtil.writeJsonString(bundle, out);
		
	}
	
	@Override
	public IbiResourceBundle getResBundle(String bundleId, Locale locale) throws MalformedURLException {
		return ResourceBundleBean.GetResourceBundle(locale, application, request, bundleId);
	}
	
	protected InputStream getResourceAsStream(String name) {
		// getSession creates a session if the request has none; the method is protected, so a
		// subclass can replace the lookup.
		return request.getSession().getServletContext().getResourceAsStream(name);
	}
}
