/*
 * Inlines one IBX document and everything it references into a shared output document. resolve
 * first resolves ibx-res-bundle and ibx-package references through child ResolveIbx instances. It
 * then replaces string-file, style-file and script-file references with string-bundle, style-sheet
 * and script-block elements that carry the content. Last, it imports the remaining top-level
 * children under the output document's last child. A processedSet shared with the parent and the
 * caller records inlined names, so each resource is written once and later references to it are
 * deleted. Style sheets get their url() values rewritten, and scripts get source map or sourceURL
 * comments.
 */
package com.cydetia.web.ibx;

import com.cydetia.json.JSONException;
import com.cydetia.json.JSONObject;
import com.cydetia.resourceutil.IbiResourceBundle;
import com.cydetia.web.ibx.util.IbxIo;
import com.cydetia.web.ibx.util.IbxUtil;
import com.cydetia.web.res.ResourceBundleBean;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResolveIbx {
	
	IbxIo ibxIo;
	
	/**
	 * processFile cuts inlined text to this length only when it is positive; it starts at -1.
	 */
	private static int lengthOfInsert = -1;
    
	private static final transient Log logger = LogFactory.getLog(ResolveIbx.class);
	
	/**
	 * Console tracing flag, read once at construction and copied into child resolvers.
	 */
	private final boolean _trace;
	
	private final Document defaulDoc; 
	
	/**
	 * The same set object as the parent's and the caller's, so names added by a child are seen by
	 * every later reference.
	 */
	private Set<String> processedSet;
	
	private final Locale locale;
	
	
	/**
	 * Used when a file reads as empty, so it still yields a node and is recorded as processed.
	 */
	private final static String EmptyFileContent = "\n";

	public ResolveIbx(IbxIo ibxIo, Document defaulDoc, Set<String> processedSet, String lang) {
		super();
		this.ibxIo = ibxIo;
		this.defaulDoc = defaulDoc;
		this.processedSet = processedSet;
		// A null or empty language leaves locale null, and processStrings then does nothing.
		if (lang == null || lang.length() == 0) {
			locale = null;
		} else {
			locale = ResourceBundleBean.localeFromLocaleString(lang);
		}
		_trace = IbxUtil.isConsoleTrace();
	}
	
		
	
	/**
	 * Child resolver for a nested bundle. It writes into the same output document, set, locale and
	 * trace setting as its parent.
	 */
	public ResolveIbx(IbxIo ibxIo, ResolveIbx resolveIbx) {
		super();
		this.ibxIo = ibxIo;
		this.defaulDoc = resolveIbx.defaulDoc;
		this.processedSet = resolveIbx.processedSet;
		this.locale = resolveIbx.locale;
		_trace = resolveIbx._trace;
	}



	/**
	 * Nested bundles are resolved first, so their content is appended before this document's own
	 * children. References are replaced in place before the copy loop. The loop skips any bundle
	 * or package element still present (filtered or failed), so those elements never reach the
	 * output.
	 */
	public void resolve() throws Exception {
		Document doc = ibxIo.getDocument();
		
		processResBundles(doc);
		 
		processStrings(doc);
		
		processStyleFileBundles(doc);
		
		processScripts(doc);
		
		for (Node node = doc.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {					
				Element e = (Element)node;
				if (e.getNodeName().equals("ibx-res-bundle") || e.getNodeName().equals("ibx-package")) {
					continue;
				}
			}
			Node newNode = defaulDoc.importNode(node, true);
			defaulDoc.getLastChild().appendChild(newNode);
		}
	}
	
	
	/**
	 * Turns each "{res}/" string-file under a strings element into a string-bundle element holding
	 * JSON for the resource bundle in the request locale.
	 */
	private void processStrings(Document doc) {
		if (locale == null) return;
		List<Node> listToDelete = new ArrayList<Node>();
		NodeList parentList = doc.getElementsByTagName("strings");
		
		for (int i=0; i < parentList.getLength(); i++) {
			Node parentNode = parentList.item(i);
			if (_trace || logger.isTraceEnabled()) {
				logTrace("found node name = " +	((Element)parentNode).getTagName());
			}
			
			 
			NodeList childList = ((Element)parentNode).getElementsByTagName("string-file");
			
			for (int j=0; j < childList.getLength(); j++) {
				Node childNode = childList.item(j);
				Element e = (Element)childNode;
				String src = e.getAttribute("src");
				// Only "{res}/" sources are resource bundles; "{res}/app/strings" yields the name
				// "app/strings".
				if (src == null || !src.startsWith("{res}/")) continue;
				src = src.substring("{res}/".length());
				
				if (_trace || logger.isTraceEnabled()) {
					logTrace("found node name = " +	e.getTagName() + "src = " + src);
				}
				try {
					IbiResourceBundle ibiResourceBundle = ibxIo.getResBundle(src, locale);
					StringWriter outputWiter = new StringWriter();				
					ibxIo.writeResourceJsonString(ibiResourceBundle, outputWiter, src);
					String result = outputWiter.toString();
					JSONObject o = new JSONObject();
					o.put("language", ibiResourceBundle.getLocale().toLanguageTag());
					// Produces {"language": tag, "strings": {...}}, where the tag comes from the
					// bundle's actual locale, such as "fr-FR".
					o.put("strings", new JSONObject(result));
					// Queued for deletion even when this bundle was already emitted; only the
					// first reference per name is replaced with content.
					listToDelete.add(childNode);
					
					if (!processedSet.contains(src)) {
						Node newNode = IbxUtil.replaceNode(doc, childNode, "string-bundle", o.toString());
						((Element)newNode).setAttribute("osrc", src);
						processedSet.add(src);
					}
					
				} catch (IOException | JSONException ex) {
					logError(ex.getMessage());
				}		
			}	
		}
		// getElementsByTagName returns a live list, so nodes are removed only after the loop, in
		// reverse of the order they were found.
		Collections.reverse(listToDelete);
		IbxUtil.deleteNodes(listToDelete);	}



	private void processResBundles(Document doc) {
		List<Node> listToDelete = new ArrayList<Node>();
		NodeList childList = doc.getElementsByTagName("ibx-res-bundle");
		for (int j=0; j < childList.getLength(); j++) {
			Node childNode = childList.item(j);
			Element e = (Element)childNode;
			String src = e.getAttribute("src");
			if (src ==  null || src.length() == 0) continue;
			if (_trace || logger.isTraceEnabled()) {
				logTrace("found node name = " +	e.getTagName() + "src = " + src);
			}
			if (processBundle(src, doc, childNode)) {
				listToDelete.add(childNode);
			}
		}
		childList = doc.getElementsByTagName("ibx-package");
		for (int j=0; j < childList.getLength(); j++) {
			Node childNode = childList.item(j);
			Element e = (Element)childNode;
			String src = e.getAttribute("src");
			if (src ==  null || src.length() == 0) continue;
			if (_trace || logger.isTraceEnabled()) {
				logTrace("found node name = " +	e.getTagName() + "src = " + src);
			}
			if (processBundle(src, doc, childNode)) {
				listToDelete.add(childNode);
			}
		}
		Collections.reverse(listToDelete);
		IbxUtil.deleteNodes(listToDelete);
	}


	/**
	 * Returns true when the reference element should be removed: the bundle was inlined earlier or
	 * resolves now. A filtered path or a failed resolve returns false, and the element stays. The
	 * name is recorded only after success, so a failing bundle is retried at every reference.
	 */
	private boolean processBundle(String src, Document doc, Node childNode) {
		if (processedSet.contains(this.ibxIo.fixName(src))) {
			return true;
		}
		IbxIo ibxIo = this.ibxIo.getNewIbxIo(src, false);
		if (this.ibxIo.filterPath(src)) {
			logTrace("Skipping (filtered)" + src);
			return false;
		}
		
		ResolveIbx resolveIbx = new ResolveIbx(ibxIo, this);
		try {
			resolveIbx.resolve();
			processedSet.add(ibxIo.fixName(src));
			return true;			
		} catch (Exception e) {
			logger.error("Failed to Compress '" + src + "' error " + e.getMessage());
			IbxUtil.consoleTraceStack(e);
		}	
		return false;
	}
	
	private void processStyleFileBundles(Document doc) throws Exception {
		List<Node> listToDelete = new ArrayList<Node>();
		NodeList childList = doc.getElementsByTagName("style-file");
		for (int j=0; j < childList.getLength(); j++) {
			Node childNode = childList.item(j);
			Element e = (Element)childNode;
			if (processFile(e, doc, childNode, "style-sheet", false)) {
				listToDelete.add(childNode);
			}
		}
		Collections.reverse(listToDelete);
		IbxUtil.deleteNodes(listToDelete);
	}

	private void processScripts(Document doc) throws Exception  {
		List<Node> listToDelete = new ArrayList<Node>();
		NodeList childList = doc.getElementsByTagName("script-file");
		for (int j=0; j < childList.getLength(); j++) {
			Node childNode = childList.item(j);
			Element e = (Element)childNode;
			if (processFile(e, doc, childNode, "script-block", true)) {  
				listToDelete.add(childNode);
			}
		}
		Collections.reverse(listToDelete);
		IbxUtil.deleteNodes(listToDelete);		
	}

	private boolean isNoPackage(Element e) {
		String nopackage = e.getAttribute("pkg-nopackage");
		if (nopackage != null && nopackage.equals("true")	) {
			return true;
		} 
		return false;
	}


	/**
	 * Returns true when the reference node was replaced, or when its file was inlined earlier. A
	 * pkg-nopackage reference stays, but its name is marked as processed, so later references to
	 * that file are deleted without inlining.
	 */
	private boolean processFile(Element e, Document doc, Node childNode, String nodeType, boolean js) throws Exception {
		String src = e.getAttribute("src");
			
		if (_trace || logger.isTraceEnabled()) {
			logTrace("found node name = " +	e.getTagName() + "src = " + src);
		}
		
		if (isNoPackage(e)) {
			processedSet.add(ibxIo.fixName(src));
			return false;
			
		}
		
		if (ibxIo.filterPath(src)) {
			logTrace("Skipping (filtered)" + src);
			return false;
		}
		
		
		if (processedSet.contains(ibxIo.fixName(src))) {
			return true;  // already included, so the reference node is deleted
		}
		
		String fileText;
		try {
			fileText = ibxIo.getFileText(src);
		} catch (Exception e1) {
			logError("failed to read " + src);
			return false;
		}
		
		 
		// The text becomes the content of an XML node, so any CDATA inside it goes through
		// IbxUtil.repairCdata first.
		if (fileText != null && fileText.contains("CDATA")) {
			if (logger.isTraceEnabled()) {
				logTrace("cdata in " + src);
			}
			fileText = IbxUtil.repairCdata(fileText);
		}
		
		if (fileText != null && fileText.length() == 0)  {
			if (logger.isTraceEnabled() || IbxUtil.isConsoleTrace() ) {
				String output = String.format("File '%s' has Zero Length", src);
				logger.trace(  output );
				IbxUtil.consoleTrace(output);				
			}
			fileText = EmptyFileContent;		
		}
		
		// Only a failed-to-produce (null) text ends here, because empty text was replaced by a
		// newline above.
		if (fileText == null || fileText.length() <= 0) return false;
		
		if (_trace || logger.isTraceEnabled()) {
			logTrace("processing file =" + src);
		}
		
		if (!js) {  // inline url() references in style sheets
			fileText = fixCssLinks(fileText, ibxIo.getNewIbxIo(src, false));
		}
		
		// Loops until no CRLF pair is left; "a\r\nb" becomes "a\rb".
		while (fileText.contains("\r\n")) {
			fileText = fileText.replace("\r\n", "\r");
		}
		
		if (lengthOfInsert > 0) {
			fileText = fileText.substring(0, Math.min(lengthOfInsert, fileText.length()));
		}
		
		// For .js files, the first sourceMappingURL comment is replaced by one that points to a
		// name derived from src. The rest of that line is dropped, and a newline goes before and
		// after the new comment. Without a following line break, the comment stays untouched.
		if (src.endsWith(".js")) {
			boolean replacedSourceMap = false;
			String testString =  "//# sourceMappingURL=";
			if (fileText.contains(testString)) {					
											
				int beforeIndex = fileText.indexOf(testString);
				String name = fileText.substring(beforeIndex + testString.length()).split("[\r\n]", 2)[0].trim();
				name = IbxUtil.replaceNameInFileName(src, name);
				String beforeText = fileText.substring(0,beforeIndex);
				char[] c = {'\n', '\r'};
				int endIndex = -1;
				// '\n' is searched before '\r', so for "X\rY\nZ" after the comment the cut is made
				// at '\n', keeping "\nZ".
				for (int i = 0; i < c.length; i++) {
					
					int ii = fileText.indexOf(c[i], beforeIndex);
					if (ii >= 0) {
						endIndex = ii;
						break;
					}
				}
	
				if (endIndex >= 0 ) {
					String endText = fileText.substring(endIndex);
					String mapText = getMapText(src, name);
					
					StringBuilder sb = new StringBuilder();							
					sb.append(beforeText).append('\n');
					sb.append(mapText).append('\n');
					sb.append(endText);
					
					fileText = sb.toString().trim();
				
					replacedSourceMap = mapText.length() > 0;
					
				}

			} 
			// Appends a sourceURL taken from the last slash on. Example: "lib/a/b.js" gives
			// "/b.js", and a src without a slash is used whole.
			if (!fileText.contains("sourceURL") &&  !replacedSourceMap) {
				int index = src.lastIndexOf('/');
				String sourceUrl =  src.substring(index > 0 ? index : 0);									
				fileText = fileText.trim()+ "\n//# sourceURL=" + sourceUrl;
			}		
			fileText = fileText + "\n";	
		}
		
		
		
		
		Node newNode = IbxUtil.replaceNode(doc, childNode, nodeType, fileText);
		((Element)newNode).setAttribute("osrc", src);
		// Recorded after the replacement so the next reference to the same normalized name is only
		// deleted.
		processedSet.add(ibxIo.fixName(src));
		
		return true;	
		
	}



	/**
	 * Builds the replacement map comment from a "." plus the fixed name; an exception while
	 * building it yields "", and then the sourceURL is added instead.
	 */
	private String getMapText(String src, String name) {
		
		try {
			
			return "//# sourceMappingURL=." + ibxIo.fixName(name);
		}  catch (Exception ex) {
			IbxUtil.consoleTraceStack(ex);
			logger.error(ex.getMessage(), ex);
		}
		return "";
	}

	// url("name") 
	private static String fixCssLinks(String fileText,
			IbxIo base) throws Exception {
		
		// Rewrites the first url( and recurses on the text after its closing parenthesis, so every
		// url() is rewritten. Values containing "//" or starting with data: are left as they are.
		// For the rest, spaces and quotes are stripped, so url( "img/a.png" ) is resolved as
		// img/a.png and rewritten as url('…') from imagePathToBase64Url.
		int i =  fileText.indexOf("url(");
		if (i >= 0) {
			int j = fileText.indexOf(')', i);
			if (j >=0) {
				String start = fileText.substring(0,i);
				String end = fixCssLinks(fileText.substring(j+1),base);
				String url = fileText.substring(i, j+1);				
				String testUrl = url.substring(4).toLowerCase().replace(" ","");
				if (testUrl.startsWith("'") || testUrl.startsWith("\"")) {
					testUrl = testUrl.substring(1);
				}
				
				if (testUrl.contains("//") || testUrl.startsWith("data:")) {  // in case of complex urls like https://
					
				} else {
					String fileName = url.trim();
					if (fileName.startsWith("url(")) {
						fileName = fileName.substring(4);
					}
					if (fileName.endsWith(")")) {
						fileName = fileName.substring(0, fileName.length() -1 );
					}
					
					fileName = fileName.trim();
					if (fileName.startsWith("\"") || fileName.startsWith("'")) {
						fileName = fileName.substring(1);					
					}
					if (fileName.endsWith("\"") || fileName.endsWith("'")) {
						fileName = fileName.substring(0, fileName.length() -1);
					}
					
					fileName = fileName.trim();
					
					url = "url('" + base.imagePathToBase64Url(fileName) + "')";
				}
				
				fileText = start +url  + end;
			}			
		}
		
		return fileText;
	}
	
	/**
	 * Console tracing is called on every use; only the logger call depends on its trace level.
	 */
	private void logTrace(String s) {
		if (logger.isTraceEnabled()) {
			logger.trace(s);
		}
		IbxUtil.consoleTrace(s);		
	}
	
	/**
	 * Errors go to the logger and also to console tracing.
	 */
	private void logError(String s) {
		if (logger.isErrorEnabled()) {
			logger.error(s);
		}
		IbxUtil.consoleTrace(s);		
	}
	
}
