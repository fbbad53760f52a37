/*
 * Loads approotConfig.xml once, through a lazily created single instance, and answers queries
 * against the parsed DOM. The constructor finds the file through the config file handler and
 * parses it. If the file is not found or cannot be parsed, dom stays null, and every query method
 * then logs a warning and returns null. The mime queries scan all mime-mapping elements: one
 * builds an extension-to-type map and the other builds the set of extensions flagged binary.
 * getXMLproperty reads a single nested tag value.
 */
package com.cydetia.staticcontentserver;

import com.cydetia.config.WFConfigFileHandler;
import com.cydetia.config.WFConfigFileType;
import com.cydetia.util.IBIDocumentBuilderFactory;
import com.cydetia.util.StringEscapeUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The IbiHtmlXMLConfig serves as a configuration class to retrieves properties from the 'approotConfig.xml' configuration file.
 * Single instance class to contain approotConfig.xml
 */
public class IbiHtmlXMLConfig {

	protected static final transient Logger logger = LogManager.getLogger(IbiHtmlXMLConfig.class);

	public static final String XMLCONFILG_FILENAME = "approotConfig.xml";

    public static final String MIME_MAPPING_LIST = "mime-mapping-list";
    public static final String MIME_MAPPING = "mime-mapping";
    public static final String MIME_EXTENSION = "extension";
    public static final String MIME_TYPE = "mime-type";
    public static final String MIME_BINARY = "binary";

    private Document dom = null;

	/**
	 * Enforce a single instance of the configuration.
	 */
	private IbiHtmlXMLConfig() {
		// A null path is treated as file not found; the early return leaves dom null instead of
		// throwing, so the instance still exists and later queries return null.
		String xmlFilename = WFConfigFileHandler.getReadFilePath(WFConfigFileType.Config, XMLCONFILG_FILENAME);

	    if (xmlFilename == null) {
	    	logger.fatal("Configuration file " + XMLCONFILG_FILENAME + " not found");
	    	System.out.println("Configuration file " + XMLCONFILG_FILENAME + " not found");
	        return;
	    }

        if (logger.isInfoEnabled()) {
            logger.info("Configuration file=" + StringEscapeUtils.replaceCRLF(xmlFilename));
        }

        dom = parseXmlFile(xmlFilename);
		if (dom == null) {
			logger.fatal("*** Unable to parse XML file ***");
			return;
		}
	}

	/**
	 * Singleton pattern - initialization on demand holder
	 */
	private static class IbiHtmlXMLConfigHelper {
        /**
         * The JVM initializes this holder class only on the first getInstance call, so the file is
         * read lazily and once, with class initialization guarding concurrent first calls.
         */
        private static final IbiHtmlXMLConfig INSTANCE = new IbiHtmlXMLConfig();
    }

	/**
	 * Get the single instance of the IbiHtmlXMLConfig.
	 */
	public static final IbiHtmlXMLConfig getInstance() {
        return IbiHtmlXMLConfigHelper.INSTANCE;
    }

	/**
	 * Parse XML
	 *
	 * @param xmlFilename
	 * @return
	 */
	private Document parseXmlFile(String xmlFilename) {
		if(logger.isDebugEnabled()){
			logger.debug("parseXmlFile");
		}
		Document xmlDom = null;

		// Get Document Builder Factory
		DocumentBuilderFactory dbf = IBIDocumentBuilderFactory.newInstance();
		// Setup, parse and read failures are only logged, and null is returned; the constructor
		// treats that null as an unparsable file.
		try
		{
			dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
			// Turns on DTD validation during parsing.
			dbf.setValidating(true);

			// Get Document Builder
			DocumentBuilder db = dbf.newDocumentBuilder();

			// Parse XML file
			xmlDom = db.parse(xmlFilename);
		}
		catch (ParserConfigurationException pce)
		{
			logger.error("ParserConfigurationException: " + pce);
		}
		catch (SAXException se)
		{
			logger.error("SAXException: " + se);
		}
		catch (IOException ioe)
		{
			logger.error("IOException: " + ioe);
		}

		return xmlDom;
	}

    /**
     * Retrieves the mime-types from the approotConfig.xml
     *
     *<mime-mapping>
	 *    <extension>...</extension>
	 *    <mime-type>...</mime-type>
	 *</mime-mapping>
     *
     */
	@SuppressWarnings("unused")
	public HashMap<String, String> getMimeTypes() {
		if(logger.isDebugEnabled()){
			logger.debug("parseMimeTypes");
		}

		HashMap<String, String> mimeTypes = null;

        if (dom == null) {
            logger.warn("Configuration file " + XMLCONFILG_FILENAME + " not found");
            return null;
        }

		NodeList node = null;
		Element docEle = dom.getDocumentElement();
		// getElementsByTagName matches mime-mapping elements at any depth under the root, in
		// document order, not only those inside mime-mapping-list.
		node = docEle.getElementsByTagName(MIME_MAPPING);
		// With no mapping elements the result is null, not an empty map.
		if (node != null && node.getLength() > 0) {
			mimeTypes = new HashMap<String, String>(node.getLength());

			int length = node.getLength();
			for(int i = 0; i < length; i++) {

				Element mapping = (Element)node.item(i);

				String extension = getTextValue(mapping, MIME_EXTENSION);
				String mimeType = getTextValue(mapping, MIME_TYPE);

				// A later mapping for the same extension overwrites an earlier one, and a mapping
				// with no extension tag is stored under a null key, which HashMap accepts.
				mimeTypes.put(extension, mimeType);
			}
		}

		return mimeTypes;
	}

    /**
     * Retrieves the extensions marked as binary from the approotConfig.xml
     *
     *<mime-mapping>
	 *    <extension>...</extension>
	 *    <mime-type>...</mime-type>
	 *    <binary>true</binary>
	 *</mime-mapping>
     *
     */
	@SuppressWarnings("unused")
	public HashSet<String> getMimeBinary() {
		if(logger.isDebugEnabled()){
			logger.debug("parseMimeBinary");
		}

        if (dom == null) {
            logger.warn("Configuration file " + XMLCONFILG_FILENAME + " not found");
            return null;
        }

		HashSet<String> mimeBinary = null;
		NodeList node = null;
		Element docEle = dom.getDocumentElement();
		node = docEle.getElementsByTagName(MIME_MAPPING);
		if (node != null && node.getLength() > 0) {
			mimeBinary = new HashSet<String>(node.getLength());

			int length = node.getLength();
			for(int i = 0; i < length; i++) {

				Element mapping = (Element)node.item(i);

				String extension = getTextValue(mapping, MIME_EXTENSION);
				// Only binary text equal to true, ignoring case, counts: extension png with binary
				// TRUE is added, with binary yes or no binary tag it is not.
				boolean isBinary = getBooleanValue(mapping, MIME_BINARY);
				if(isBinary){
					mimeBinary.add(extension);
				}
			}
		}

		return mimeBinary;
	}

	/**
	 * Retrieves the value of the first tagName within the first parentTagName of approotConfig.xml
	 */
    public String getXMLproperty(String parentTagName, String tagName) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("getXMLproperty: " + parentTagName);
        }

        if (dom == null) {
            logger.warn("Configuration file " + XMLCONFILG_FILENAME + " not found");
            return null;
        }

        String tagValue = null;
        NodeList node = null;

        // get parentTag
        Element docEle = dom.getDocumentElement();
        // Only the first parentTagName element in document order is searched, and inside it the
        // first tagName descendant at any depth.
        node = docEle.getElementsByTagName(parentTagName);
        if (node != null && node.getLength() > 0) {
            Element element = (Element)node.item(0);

            // get tagName value
            tagValue = getTextValue(element, tagName);
        }

        return tagValue;
    }

    /*
	 * Get tag value
	 */
    private String getTextValue(Element ele, String tagName) {
		String textVal = null;
		NodeList nodes = ele.getElementsByTagName(tagName);
		if (nodes != null && nodes.getLength() > 0) {
			Element element = (Element)nodes.item(0);
			// Only the first child node's value is read: an empty element gives null, an element
			// child gives null, and text split across several nodes, such as text followed by
			// CDATA, yields just the first piece.
			textVal = element.getFirstChild() != null ? element.getFirstChild().getNodeValue() : null;
		}

		return textVal;
	}

    /*
	 * Get tag value as a boolean
	 */
	private boolean getBooleanValue(Element ele, String tagName) {
		// parseBoolean returns false for null, so a missing tag counts as false.
		return Boolean.parseBoolean(getTextValue(ele,tagName));
	}
}
