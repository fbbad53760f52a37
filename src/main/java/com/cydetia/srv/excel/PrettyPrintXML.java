/*
 * Reformats one XML document for output. The string is parsed into a namespace-aware DOM, and each
 * non-ASCII character in attribute values and text nodes is replaced by a hexadecimal character
 * reference. XMLTransformer then serializes the tree with an indent of 2. Because the serializer
 * escapes the ampersand of those references, decodeAMP restores them before the text is written to
 * the caller's stream in the requested encoding. ZipToMime uses this class for the XML entries of
 * an archive.
 */
package com.cydetia.srv.excel;

import com.cydetia.util.IBIDocumentBuilderFactory;

import ibi.xml.XMLTransformer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class PrettyPrintXML {

	private final String xml;
	private final OutputStream out;
	private final String encoding;
	private static Logger logger = Logger.getLogger(PrettyPrintXML.class);

	public PrettyPrintXML(String xml, OutputStream out, String enc) {
		this.xml = xml;
		this.out = out;
		encoding = enc;
	}

	public void prettyPrint() throws Exception {
		Document messyDoc = loadXMLFrom(xml);
		serializeDocument(messyDoc);
	}

	public Document loadXMLFrom(String xml) throws SAXException, IOException {
		return loadXMLFrom(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	public Document loadXMLFrom(InputStream is) throws SAXException, IOException {
		final DocumentBuilderFactory factory = IBIDocumentBuilderFactory.newInstance();
		
		factory.setNamespaceAware(true);
		DocumentBuilder builder = null;

		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException pce) {
		}

		return builder.parse(is);
	}

	public void serializeDocument(Document document) throws Exception {
		StringWriter sWriter = null;
		Writer writer;
		try {
			// A null or empty encoding uses the platform default charset, and so does an
			// unsupported name in the catch below.
			if (encoding == null || "".equals(encoding)) {
				writer = new OutputStreamWriter(out);
			}
			else {
				writer = new OutputStreamWriter(out, encoding);
			}
		}
		catch (UnsupportedEncodingException ex) {
			writer = new OutputStreamWriter(out);
		}

		// This must run on the DOM before serialization, so these characters become ASCII
		// references whatever charset the writer uses.
		encodeNodesText(document);
		
		try { 
			sWriter = new StringWriter();
			
			XMLTransformer.writeDOMtoWriter(document, sWriter, 2);			
			
			writer.write(decodeAMP(sWriter.toString()));
			// The writer is flushed but not closed, so the caller's stream stays open for the MIME
			// parts written after this one.
			writer.flush();
		} catch (Exception e) {
			logger.error(e.getMessage());
			throw e;
		}
	}
	
	private void encodeNodesText(Node node) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			NamedNodeMap attrs = child.getAttributes();
			// Only element attributes and non-empty text nodes are rewritten. CDATA, comments and
			// processing instructions are left unchanged, but the recursion still visits every
			// child.
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if (attrs != null) {
					for (int idx = 0; idx < attrs.getLength(); idx++) {
						Node attr = attrs.item(idx);
						attr.setNodeValue(XMLhexEncoding(attr.getNodeValue()));
					}
				}
			}
			else if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue() != null && !"".equals(child.getNodeValue())) {
				child.setNodeValue(XMLhexEncoding(child.getNodeValue()));
			}
			encodeNodesText(child);
		}
	}
	
	private String XMLhexEncoding(String str) {
		if (str == null) {
			return str;
		}
		StringBuilder sb = new StringBuilder(16000);
		sb.setLength(0);
		for (int i = 0, len = str.length(); i < len; i++) {
			int unichar = str.codePointAt(i);
			// Example: "é" (U+00E9) becomes "&#x00E9;". U+1F600, a surrogate pair, becomes
			// "&#x1F600;", and its low surrogate is skipped by moving i one extra place.
			if (unichar > 127) {
				sb.append(String.format("&#x%04X;", unichar));
				i += Character.charCount(unichar) - 1;
			}
			else {
				sb.append((char)unichar);
			}
		}
		return sb.toString();
	}
	
	/* The Transformer above has changed &#xXXXX; to &amp;#xXXXX;. Revert this here. */
	private static String decodeAMP(String str) {
		if (str == null) {
			return str;
		}
		
		Matcher matcher = Pattern.compile("&amp;#x[0-9A-Fa-f]{4,6};").matcher(str);
		StringBuilder sb = new StringBuilder(16000);
		int spos = 0;
		
		while (matcher.find()) {
			// Keeps the "&" at matcher.start() and drops "amp;": "a&amp;#x00E9;b" gives "a&" plus
			// "#x00E9;", and the tail "b" is appended after the loop.
			sb.append(str.substring(spos, matcher.start() + 1)).append(matcher.group().substring(5));
			spos = matcher.end();
		}
		
		if (spos == 0) {
			return str;
		}
		
		return sb.append(str.substring(spos)).toString();
	}	
}
