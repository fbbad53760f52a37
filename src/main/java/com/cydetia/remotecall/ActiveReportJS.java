/*
 * Produces fixed procedure text that sets JavaScript output around one HTMLFORM object and then
 * resets it to ALL; toFexFromNode reads neither the document nor validateFexNames.
 */
package com.cydetia.remotecall;

import java.util.Set;

import org.w3c.dom.Document;

public class ActiveReportJS extends RemoteValuesFexCreator {

	public ActiveReportJS(Document doc, Set<String> allowedNodes) {
		super(doc, allowedNodes);
	}

	@Override
	public String toFexFromNode(boolean validateFexNames) {
		StringBuilder sb = new StringBuilder();
		sb.append("SET HTMLFORMTYPE=JS\n");
		sb.append("SET ARGRAPHENGINE=JSCHART\n");		
		sb.append("SET AROUTPUT=JAVASCRIPT\n");
		sb.append("-HTMLFORM BEGIN\n");
		sb.append("!IBI.OBJ.ACTIVEREPORTJS;\n");
		sb.append("-HTMLFORM END\n");
		sb.append("SET AROUTPUT=ALL\n");
		return sb.toString();
	}

}
