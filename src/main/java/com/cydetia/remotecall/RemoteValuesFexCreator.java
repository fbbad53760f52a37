/*
 * Turns a layout XML document into request text: a fixed SET header, then -HTMLFORM BEGIN/END
 * blocks that echo the element tree as indented tags, with generated request lines inside the
 * third-level elements. The public toFexFromNode walks three element levels below the root and
 * hands each element beneath them to getFexFromNode. That method checks the name against the
 * allowed set given at construction and emits embedded CDATA text, an -INCLUDE line or a TABLE
 * FILE request built from attributes. isHadAdhocNode is meaningful only after a conversion.
 */
package com.cydetia.remotecall;

import com.cydetia.ibfs.path.IBFS_name_Validator;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RemoteValuesFexCreator {

	/**
	 * Case-insensitive whitelist of letters, digits, $, -, /, ., _ and characters from U+0080 to
	 * U+FFFD; allowFexName requires it to cover the whole string.
	 */
	static Pattern pattern = Pattern
			.compile("[a-z0-9$\\-/._\\u0080-\\ufffd]*", Pattern.CASE_INSENSITIVE);

	/**
	 * Pool Logger for Tracking
	 */
	protected static final transient Logger logger = Logger
			.getLogger(RemoteValuesFexCreator.class);
	private final Document doc;
	/**
	 * Reset at the start of every conversion and set when an embedded_request or embeded_request
	 * element is seen.
	 */
	private boolean hadAdhocNode = false;
	/**
	 * Element names getFexFromNode accepts; any other name at the fourth depth aborts the whole
	 * conversion with an exception.
	 */
	private final Set<String> allowedNodes;

	public boolean isHadAdhocNode() {
		return hadAdhocNode;
	}

	public RemoteValuesFexCreator(Document doc, Set<String> allowedNodes) {
		super();
		this.doc = doc;
		this.allowedNodes = allowedNodes;
	}

	public Document getDoc() {
		return doc;
	}

	/**
	 * Accepts a value only if the pattern matches it in full: find starts at index 0 and the
	 * greedy star takes the longest run, so 'sales.fex' passes while 'a b' matches only 'a' and is
	 * rejected. An empty string matches empty and is accepted.
	 */
	private boolean allowFexName(String fexName) {
		Matcher m = pattern.matcher(fexName);
		if (m.find()) {
			return (fexName.equals(fexName.substring(m.start(), m.end())));
		}
		return false;
	}

	private String allowedValue(String value) throws ServletException {
		if (!allowFexName(value)) {
			throw new ServletException("Value Not Allowed in Request '" + value
					+ "'");
		}
		return value;
	}

	/**
	 * Four spaces per nesting level, e.g. level 2 gives eight spaces.
	 */
	private String linePrefix(int level) {
		StringBuilder buffer = new StringBuilder(512);
		for (int i = 0; i < level; i++) {
			buffer.append("    ");
		}
		return buffer.toString();
	}

	/**
	 * Wraps one indented opening tag in its own -HTMLFORM BEGIN/END pair; closeLevel writes the
	 * matching closing tag the same way.
	 */
	private void openLevel(String name, StringBuffer sb, final int level) {
		sb.append("-HTMLFORM BEGIN\n");
		sb.append(linePrefix(level)).append('<').append(name)
				.append(">\n");
		sb.append("-HTMLFORM END\n");
	}

	private void closeLevel(String name, StringBuffer sb, final int level) {
		sb.append("-HTMLFORM BEGIN\n");
		sb.append(linePrefix(level)).append("</").append(name)
				.append(">\n");
		sb.append("-HTMLFORM END\n");
	}

	
	/**
	 * 
	 * @param validateFexNames
	 *            true: Only make Naming-Checks when using Fex
	 * @return null if the document has no root element
	 * @throws ServletException
	 */
	public String toFexFromNode(boolean validateFexNames)
			throws ServletException {
		Node node = doc.getDocumentElement();
		if (node == null) {
			return null;
		}
		// The root's name is only logged; the output always opens with a fixed 'layout' tag
		// whatever the root is called.
		String nodeName = node.getNodeName();
		if (logger.isDebugEnabled()) {
			logger.debug("node.getNodeName() = " + nodeName);
		}
		return toFexFromNode(node, validateFexNames);
	}


	private String toFexFromNode(Node node, boolean validateFexNames)
			throws ServletException {
		hadAdhocNode = false;
		StringBuffer sb = new StringBuffer();
		sb.append('\n');
		sb.append("SET HTMLFORMTYPE=XML\n");
		sb.append("SET XMLTYPE=DISPLAY\n");
		sb.append("SET DISTRIBUTE=XML\n");
		// look in document root node.
		int level = 0;
		// Each opened element increments the level and its close decrements it, so it is back to 0
		// when 'layout' is closed.
		openLevel("layout", sb, level);

		// for each child of the document root node
		for (Node child = node.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			/*
			 * if the child is an Element, handle it. Elements have the type
			 * Node.ELEMENT_NODE.
			 */
			short nodeType = child.getNodeType();
			if (nodeType == Node.ELEMENT_NODE) {
				level++;
				openLevel(child.getNodeName(), sb, level);
				for (Node pane = child.getFirstChild(); pane != null; pane = pane
						.getNextSibling()) {
					nodeType = pane.getNodeType();
					if (nodeType == Node.ELEMENT_NODE) {
						level++;
						openLevel(pane.getNodeName(), sb, level);
						for (Node graphic = pane.getFirstChild(); graphic!=null; graphic=graphic.getNextSibling() ) {
							nodeType = graphic.getNodeType();
							if (nodeType == Node.ELEMENT_NODE) {
								level++;
								openLevel(graphic.getNodeName(), sb, level);
								// only the first element producing fex text is used
								for (Node fex = graphic.getFirstChild(); fex!=null; fex=fex.getNextSibling() ) {
									nodeType = fex.getNodeType();
									if (nodeType == Node.ELEMENT_NODE) {
										// Elements at this depth are not echoed as tags; their
										// names are still checked, so a disallowed element before
										// the first non-empty one throws, while those after it are
										// never examined.
										String fexText = getFexFromNode(fex,
												validateFexNames);
										if (fexText.length() != 0) {
											sb.append(fexText);
											break;
										}
									}
								}
								closeLevel(graphic.getNodeName(), sb, level);
								level--;
							}
						}
						closeLevel(pane.getNodeName(), sb, level);
						level--;
					}
				}
				
				closeLevel(child.getNodeName(), sb, level);
				level--;
			}
		}
		closeLevel("layout", sb, level);
		level--;
		return sb.toString();
	}

	/**
	 * A name that is allowed but matches none of the branches below yields an empty string, which
	 * the caller skips.
	 */
	protected final String getFexFromNode(Node fex, boolean validateFexNames) throws ServletException {
		String fexNodeName = fex.getNodeName();
		StringBuilder sb = new StringBuilder();
		if (!allowedNodes.contains(fexNodeName)) {
			throw new ServletException("Node-name Not Allowed '" + fexNodeName
					+ "'");
		}
		// Both spellings are accepted; CDATA sections are copied verbatim, one per line, without
		// the value check used by the other branches.
		if (fexNodeName.equals("embeded_request")
				|| fexNodeName.equals("embedded_request")) {
			hadAdhocNode = true;
			Node embCdata = fex.getFirstChild();
			Node cdata = null;
			for (cdata = embCdata; cdata != null; cdata = cdata
					.getNextSibling()) {
				if (cdata.getNodeType() == Node.CDATA_SECTION_NODE) {
					String nodeValue = cdata.getNodeValue();
					sb.append(nodeValue).append('\n');
				}
			}
		}

		if (fexNodeName.equals("fex")) {
			String fexName = ((Element) fex).getAttribute("name");
			// With validation on, a name passes if IBFS_name_Validator accepts it or it fits the
			// pattern; only when both reject does this throw.
			if (validateFexNames) {
				if (!IBFS_name_Validator.isValid(fexName)) {
					if (!allowFexName(fexName)) {
						throw new ServletException(
								"Name Not Allowed in Fex Name '" + fexName
										+ "'");
					}
				}
			}
			sb.append("-INCLUDE ").append(fexName).append('\n');
		}

		if (fexNodeName.equals("default_request")) {
			String datasource = ((Element) fex).getAttribute("datasource");
			String sumfield = ((Element) fex).getAttribute("sumfield");
			String recordlimit = ((Element) fex).getAttribute("recordlimit");
			if (datasource == null) {
				datasource = "";
			}
			// Strips the last extension: 'CAR.mas' becomes 'CAR'. Because dotIndex must be above
			// 0, a name whose only dot is first, such as '.mas', stays unchanged.
			int dotIndex = datasource.lastIndexOf('.');
			if (dotIndex > 0) {
				datasource = datasource.substring(0, dotIndex);
			}
			sb.append("TABLE FILE ").append(allowedValue(datasource)).append('\n');

			if (sumfield == null || sumfield.trim().length() == 0) {

			} else {
				sb.append("SUM FST.").append(allowedValue(sumfield.trim())).append('\n');
			}

			Node embCdata=fex.getFirstChild();
			Node child=null;
			for (child=embCdata; child!=null; child=child.getNextSibling()) {
				int nodeType = child.getNodeType();
				if (nodeType == Node.ELEMENT_NODE) {

					String childNodeName = child.getNodeName();
					if (childNodeName.equals("by")) {
						String fld = ((Element) child).getAttribute("fld");
						if (fld == null || fld.trim().length() == 0) {
						} else {
							sb.append("BY ").append(allowedValue(fld.trim())).append('\n');
						}
					}
					if (childNodeName.equals("print")) {
						String fld = ((Element) child).getAttribute("fld");
						if (fld == null || fld.trim().length() == 0) {

						} else {
							sb.append("PRINT ").append(allowedValue(fld.trim())).append('\n');
						}
					}
					// Both 'whr' and 'where' children give a WHERE line, only when fld and
					// logrelation are non-blank: fld='COUNTRY', logrelation='EQ', amp='CTRY',
					// addquote='1' gives WHERE COUNTRY EQ '&CTRY'.
					if (childNodeName.equals("whr")
							|| childNodeName.equals("where")) {

						String fld = ((Element) child).getAttribute("fld");
						String amp = ((Element) child).getAttribute("amp");
						String logrelation = ((Element) child).getAttribute("logrelation");

						String addquote = ((Element) child).getAttribute("addquote");
						String quote = "";
						if (addquote != null && addquote.trim().equals("1")) {
							quote = "'";
						}

						if (fld == null || fld.trim().length() == 0
								|| logrelation == null || logrelation.trim().length() == 0) {
						} else {
							sb.append("WHERE ").append(allowedValue(fld.trim())).append(' ').append(allowedValue(logrelation.trim())).append(' ').append(quote).append('&').append(allowedValue(amp.trim())).append(quote).append('\n');
						}

					}
				}
			}
			// The record limit follows all child-driven lines, and the request always ends with
			// the XML hold and END.
			if (recordlimit == null || recordlimit.trim().length() == 0) {
			} else {
				sb.append("WHERE RECORDLIMIT EQ ").append(allowedValue(recordlimit.trim())).append('\n');
			}

			sb.append("ON TABLE PCHOLD FORMAT XML").append('\n');
			sb.append("END").append('\n');

		}
		return sb.toString();
	}

}
