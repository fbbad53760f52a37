/*
 * Builds procedure text from a SET AROUTPUT=DATALOOK line followed by the text of the root's first
 * child element for which getFexFromNode returns non-empty text.
 */
package com.cydetia.remotecall;

import java.util.Set;

import javax.servlet.ServletException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ActiveReportRun extends RemoteValuesFexCreator {
	
	public ActiveReportRun(Document doc, Set<String> allowedNodes) {
		super(doc, allowedNodes);
	}

	@Override
	public String toFexFromNode(boolean validateFexNames) throws ServletException {
		StringBuilder sb = new StringBuilder();
		
		sb.append("SET AROUTPUT=DATALOOK\n");
		
		Node node = getDoc().getDocumentElement();
		
		// A document without a root element yields null instead of text.
		if (node == null) {
			return null;
		}
        // Non-element children are skipped; if no element gives text, only the SET line is
        // returned.
        for (Node fex = node.getFirstChild(); fex != null; fex = fex.getNextSibling()) {
        	int nodeType = fex.getNodeType();
            if (nodeType == Node.ELEMENT_NODE) {
            	String fexText = getFexFromNode(fex, validateFexNames);
            	if (fexText.length() != 0) {
            		sb.append(fexText);
            		break;
            	}
            }
        }
        return sb.toString();
	}

}
