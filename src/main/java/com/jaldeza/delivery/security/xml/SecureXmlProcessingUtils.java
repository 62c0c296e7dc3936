package com.jaldeza.delivery.security.xml;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Creates XML parser factories that resolve no external entities.
 */
public final class SecureXmlProcessingUtils {

    private SecureXmlProcessingUtils() {
    }

    public static DocumentBuilderFactory createDocumentBuilderFactory(XmlRestriction restriction)
            throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setExpandEntityReferences(false);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, restriction.getAllowedProtocols());
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, restriction.getAllowedProtocols());
        return factory;
    }
}
