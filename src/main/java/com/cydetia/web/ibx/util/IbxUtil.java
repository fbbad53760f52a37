/*
 * Static helpers for an XML processing pipeline: lazily read settings, parse and serialize DOM
 * documents with external entity loading switched off, insert and delete nodes, read
 * gzip-compressed UTF-8 text, and rewrite file names into Base64 or data URLs. Debug tracing
 * depends on the base setting. While base has a value, consoleTrace prints messages,
 * consoleTraceStack prints exceptions and traceXml writes XML snapshots into the folder or file it
 * names. getLoadContext reads the root's loadContext attribute through an IbxIo and falls back to
 * bundle.
 */
package com.cydetia.web.ibx.util;

import com.cydetia.common.ApplicationValues;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Base64Utils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IbxUtil {
	private static final transient Log logger = LogFactory.getLog(IbxUtil.class);

	/**
	 * Each constant is a setting named ibxcompressor.<constant>. Its text value is resolved once
	 * and then kept in the constant itself, so it is shared across the whole class loader.
	 */
	public enum Config {
		setCacheHeaders(true),
		useCache(true),
		zipCompress(true),
		include3rd(true),
		includeShared(true),	
		maxCashItems("16"),
		/**
		 * base has no default, so tracing stays off unless this setting is supplied.
		 */
		base(null)
		;
		private final String defaultValue;
		/**
		 * Set after the first lookup so that a null result is not looked up again.
		 */
		private boolean inited = false;
		private String value;
		
		Config(String defaultValue ){
			this.defaultValue = defaultValue;
		}
		Config(boolean defaultValue ){
			this(Boolean.toString(defaultValue ));
		}
		
		public String getValue(){
			// Lookup order is the init parameter, then the environment variable, then the default.
			// A value stored by setValue before the first call skips the lookup entirely, and one
			// stored later replaces the cached result.
			if( (!inited) && (value == null) ){
				String key = "ibxcompressor." + toString();
				value = ApplicationValues.getIBIInitParameter(key);
				if( value == null){
					value = System.getenv(key);
				}
				if(value == null){
					value = defaultValue;
				}	
				inited = true;
			}
			return value; 			
		}
		
		public boolean hasValue(){
			return getValue() != null;
		}
		
		public void setValue(String v){
			value = v;
		}
		
		/**
		 * Boolean.valueOf is true only for true in any letter case, so a missing or misspelled
		 * value counts as false.
		 */
		public boolean isTrue(){
			return Boolean.valueOf(getValue());
		}
		public boolean isFalse(){
			return ! Boolean.valueOf(getValue());
		}
		/**
		 * Example: a configured maxCashItems of abc logs the parse error and yields 16 from the
		 * default.
		 */
		public int intValue(){
			int rtn;
			try {
				rtn = Integer.parseInt(getValue());
			} catch (NumberFormatException e) {
				logger.error(e.getMessage(), e);
				consoleTraceStack(e);
				rtn = Integer.parseInt(defaultValue);
			}
			return rtn;
		}
	}
	
	/**
	 * Adds a new element holding closure as a CDATA section directly after node, and node itself
	 * stays in place. When node is the last child, getNextSibling is null and insertBefore appends
	 * at the end. node must have a parent.
	 */
	public static Node replaceNode(Document doc, Node node, String nodeName, String closure) {
		Node newNode = doc.createElement(nodeName);
		Node cdata = doc.createCDATASection(closure);
		newNode.appendChild(cdata);
		node.getParentNode().insertBefore(newNode, node.getNextSibling());
		return newNode;
	}

	/**
	 * Each node must still be attached to a parent; the list itself is not changed.
	 */
	public static void deleteNodes(List<Node> list) {
		for (Node node : list) {
			node.getParentNode().removeChild(node);
		}

	}

	public static String readFileGZFile(File f) throws Exception {
		String rtn;
		try(InputStream in = new FileInputStream(f);) {
			rtn = IbxUtil.readFileGZFile(in);
		} catch (IOException e) {
			consoleTraceStack(e);
			throw e;
		}		
		return rtn;
	}

	/**
	 * Decompresses and decodes UTF-8 line by line, writing one newline after every line. CRLF
	 * endings therefore become LF, and the result ends with a newline unless the content is empty,
	 * in which case it is the empty string. Closing the reader chain also closes in.
	 */
	public static String readFileGZFile(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		try(GZIPInputStream gzipStream = new GZIPInputStream(in);
				Reader decoder = new InputStreamReader(gzipStream, StandardCharsets.UTF_8.toString());
				BufferedReader br = new BufferedReader(decoder);) {
			
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}

		} catch (IOException e) {
			consoleTraceStack(e);
			throw e;
		}
		
		return sb.toString();
	}

	/**
	 * Both overloads switch off external general entities, external parameter entities and
	 * external DTD loading before parsing, so DOCTYPE references are not fetched.
	 */
	public static Document createDocument(File file) throws Exception {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		return dBuilder.parse(file);
	}

	public static Document createDocument(String xmlString)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		return dBuilder.parse(new InputSource(new StringReader(xmlString)));
	}
	
	/**
	 * context is spliced into the attribute without escaping, so it must not contain quotes,
	 * less-than signs or ampersands, or parsing fails.
	 */
	public static Document createDefaultDoc(String context) throws ParserConfigurationException, SAXException, IOException {
		return IbxUtil.createDocument("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"
				+ "<!--Copyright 1996-2020 Example Vendor Corp. All rights reserved. $Revision: 1.10 $:-->"
				+ "<ibx-res-bundle loadContext=\"" + context + "\" name=\"add.xml\"/>");
	}

	/**
	 * Scans the top-level nodes and takes the loadContext of the first element. getAttribute
	 * returns an empty string for a missing attribute, and that also ends the scan. An empty value
	 * falls back to bundle, so createDefaultDoc("page") gives page and a root without the
	 * attribute gives bundle.
	 */
	public static String getLoadContext(IbxIo ibxIo) throws Exception {
		String loadContext = null;
		Node node = ibxIo.getDocument().getFirstChild();
		while( (loadContext == null) && (node != null) ){
			if (node instanceof Element) {
				Element e = (Element) node;
				loadContext = e.getAttribute("loadContext");
			}
			node = node.getNextSibling();
		}
		if( (loadContext == null) || (loadContext.length() == 0) ){
			loadContext = "bundle";
		}
		return loadContext;
	}

	/**
	 * Uses an identity transformer with default output settings, so the declaration and
	 * indentation follow the platform transformer's defaults.
	 */
	public static String docToString(Document doc) throws Exception {
		StringWriter writer = new StringWriter();
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.getBuffer().toString();
	}
	
	/**
	 * True only while the base setting has a value; every trace helper below does nothing
	 * otherwise.
	 */
	public static boolean isConsoleTrace() {
		return Config.base.hasValue();
	}

	public static void consoleTrace(String s) {
		if( ! isConsoleTrace() ){
			return;
		}
		String outputBase = Config.base.getValue();
		if( outputBase == null ){
			return;
		}
		
		// Index 2 is the caller of consoleTrace, since 0 is getStackTrace and 1 is this method.
		System.out.println(Thread.currentThread().getStackTrace()[2]);
		System.out.println(s);
	}

	/**
	 * A base ending in .xml names the output file itself, which is overwritten on every call. Any
	 * other base is treated as a folder and gets a new time-stamped file. Failures are logged and
	 * give null.
	 */
	public static File traceXml(String xml) {
		if( ! isConsoleTrace() ){
			return null;
		}
		
		File rtn = null;
		try {
			String outputBase = Config.base.getValue();
			if( outputBase.endsWith(".xml") ){
				File outputFile = new File(outputBase);
				FileUtils.writeStringToFile(outputFile, xml, false);
				
				consoleTrace( "wrote " + outputFile.toString() + " length  = "
						+ new DecimalFormat().format(outputFile.length()));
				rtn = outputFile;
				
			} else {
				rtn = traceXml(xml, null);
			}
		}catch (Exception e) {
			logger.error(e.getMessage(), e);
			consoleTraceStack(e);
		}

		return rtn;
	}
	
	/**
	 * Serializes with docToString and writes the result like traceXml(String, String); any failure
	 * is logged and gives null.
	 */
	public static File traceXml(Document xml, String file) {
		if( ! isConsoleTrace() ){
			return null;
		}
		File rtn = null;
		try {
			String xmlString = docToString(xml);
			rtn = traceXml(xmlString, file);

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			consoleTraceStack(e);
		}
		return rtn;

	}

	public static File traceXml(String xml, String file) {
		if( ! isConsoleTrace() ){
			return null;
		}
		File rtn = null;
		try {
			// A base ending in .xml loses its last segment, and a slash is appended unless one is
			// there. Only the part of file from its last slash on is kept. Example: base
			// /tmp/out.xml with file b.xml writes /tmp/b.xml, and a null file becomes the current
			// millisecond count plus .xml.
			String outputBase = Config.base.getValue();
			if( outputBase.endsWith(".xml") ){
				int i = outputBase.lastIndexOf('/');
				if( i >= 0 ){
					outputBase = outputBase.substring(0,i);
				}
			}
			if( !(outputBase.endsWith("/") || outputBase.endsWith("\\")) ){
				outputBase += "/";
			}
			if( file == null ){
				file = System.currentTimeMillis() + ".xml";
			}
			int i = file.lastIndexOf('/');
			if( i >= 0 ){
				file = file.substring(i);
			}
			
			outputBase += file;
			
			File outputFile = new File(outputBase);
			FileUtils.writeStringToFile(outputFile, xml, false);

			consoleTrace( "wrote " + outputFile.toString() + " length  = "
					+ new DecimalFormat().format(outputFile.length()));
			rtn = outputFile;
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			consoleTraceStack(e);
		}

		return rtn;
	}

	public static void consoleTraceStack(Exception e) {
		if( ! isConsoleTrace() ){
			return;
		}
		e.printStackTrace();
		
	}

	/**
	 * Case-insensitive substring test: src /ibx/Grid.js with name grid matches, prints grid as a
	 * trace line, and returns true only while tracing is on.
	 */
	public static boolean fileBreakPoint(String src, String name) {
		if( src.toLowerCase().contains(name.toLowerCase()) ){		
			consoleTrace(name);
			return isConsoleTrace();
		}
		return false;
	}

	/**
	 * Swaps the last path segment for id, so a/b/c.xml with id d.xml gives a/b/d.xml.
	 */
	public static String replaceNameInFileName(String file, String id) {
		int i;
		i = file.lastIndexOf('/');
		if( i >= 0 ){
			file = file.substring(0,i );
		} else {
			return id;  // a file of the current folder: the name alone
		}
		file += '/' + id;
		return file;
	}

	public static String encodeBase64String(InputStream is) throws IOException {
		byte[] ba = IOUtils.toByteArray(is);
		return encodeBase64String(ba);
	}
	public static String encodeBase64String(String txt) {
		// getBytes uses the platform default charset, so non-ASCII text can encode differently
		// from machine to machine.
		return encodeBase64String(txt.getBytes());
	}
	
	public static String encodeBase64String(byte[] txt) {
		return Base64Utils.encodeToString(txt);
	}

	/**
	 * Example: contents <svg/> becomes data:image/svg+xml;base64, followed by its Base64 text.
	 */
	public static String svgUrl(String contents) {
		StringBuffer sb = new StringBuffer();
		sb.append("data:image/svg+xml;base64,");
		String base64 = IbxUtil.encodeBase64String(contents);
		sb.append(base64);
		return sb.toString();
	}

	/**
	 * Cuts at the first question mark, so a.js?v=2 gives a.js; names without one come back
	 * unchanged.
	 */
	public static String removeParms(String fileName) {
		int i;
		i = fileName.indexOf('?');
		if( i >= 0 ){
			fileName = fileName.substring(0, i);
		}
		return fileName;
	}

	/**
	 * Rewrites quoted literals holding the CDATA start marker or ]]> as concatenations of two
	 * halves, so the text no longer contains those markers; ]]> would end an enclosing CDATA
	 * section. The whole rewrite, including the ]]> cases, runs only when the text mentions CDATA,
	 * and null comes back as null.
	 */
	public static String repairCdata(String fileText) {
		if( (fileText!=null) && (fileText.contains("CDATA")) ) {
		final String repl = "\"<![CDATA\"";
		final String replacement = "(\"<![CD\" + \"ATA\")";
		while( fileText.contains(repl) ){
			fileText = fileText.replace(repl, replacement);
		}
		while( fileText.contains("'<![CDATA'") ){					
			fileText = fileText.replace("'<![CDATA'", "('<![CD' + 'ATA')");
		}
		while( fileText.contains("\"]]>\"") ){
			fileText = fileText.replace("\"]]>\"", "(\"]\" + \"]>\")");
		}
		while( fileText.contains("']]>'") ){
			fileText = fileText.replace("']]>'", "(']' + ']>')");
		}
		}
		return fileText;
	}

}
