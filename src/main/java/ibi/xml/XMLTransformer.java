package ibi.xml;

import java.io.Writer;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Writes DOM documents as XML text.
 */
public final class XMLTransformer {

    private XMLTransformer() {
    }

    /**
     * @param document document to write
     * @param writer where the text goes
     * @param indent spaces per level (the white space between elements is then
     *        replaced by the indentation, the document itself is left as it is);
     *        0 or less writes it as it is
     * @throws TransformerException if the document cannot be written
     */
    public static void writeDOMtoWriter(Document document, Writer writer, int indent) throws TransformerException {
        Node source = document;
        TransformerFactory factory = TransformerFactory.newInstance();
        // The empty list allows no protocol, so no external DTD or stylesheet is fetched.
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = factory.newTransformer();
        if (indent > 0) {
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // A namespace-qualified property; a transformer that does not know it may ignore it
            // and indent by its own amount.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(indent));
            // A deep copy, so stripping white space leaves the caller's document unchanged.
            source = document.cloneNode(true);
            removeWhiteSpaceText(source);
        }
        transformer.transform(new DOMSource(source), new StreamResult(writer));
    }

    private static void removeWhiteSpaceText(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            // The next sibling is taken before any removal, because a removed node no longer has
            // one.
            Node next = child.getNextSibling();
            // Only text made of white space alone goes; text with content, CDATA and comments
            // stay.
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                node.removeChild(child);
            } else {
                removeWhiteSpaceText(child);
            }
            child = next;
        }
    }
}
