/*
 * Defines the file access an XML processor relies on. It loads its context document and other
 * files' text, resolves names against a current folder, builds image URLs and resource bundles,
 * and creates a child instance for a referenced file.
 */
package com.cydetia.web.ibx.util;

import com.cydetia.json.JSONException;
import com.cydetia.resourceutil.IbiResourceBundle;

import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.util.Locale;

import org.w3c.dom.Document;

public interface IbxIo {
	
	Document getDocument() throws Exception;
	
	String getFileText(String path) throws Exception;
	
	String fixName(String name);
	
	IbxIo getNewIbxIo(String name, boolean context);

	IbiResourceBundle getResBundle(String bundleId, Locale locale) throws MalformedURLException;
	
	boolean filterPath(String path);
	
	String imagePathToBase64Url(String path) throws Exception;
	
	void writeResourceJsonString(IbiResourceBundle bundle, Writer out, String name) throws IOException, JSONException ;
}
