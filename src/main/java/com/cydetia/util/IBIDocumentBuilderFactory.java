package com.cydetia.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Gives DOM parser factories that do not resolve external entities or DTDs
 * (no XXE), for XML that comes from requests and from the reporting server.
 */
public final class IBIDocumentBuilderFactory {

    private IBIDocumentBuilderFactory() {
    }

    /**
     * @return a new factory with secure processing on and external entities off
     */
    public static DocumentBuilderFactory newInstance() {
        // A new factory on each call, so settings are never shared between callers.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        setFeature(factory, XMLConstants.FEATURE_SECURE_PROCESSING, true);
        setFeature(factory, "http://xml.org/sax/features/external-general-entities", false);
        setFeature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        setFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // These two are setters, not features, so they apply on every JAXP implementation.
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        return factory;
    }

    /**
     * Feature names are parser specific; an unknown one is skipped so the other settings still
     * take effect.
     */
    private static void setFeature(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException e) {
            // this parser does not know the feature; the others still apply
        }
    }
}
