package com.telmerex.configuration;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * One element of a read configuration file, with its attributes and child elements.
 */
public class Configuration {

    private final Element element;

    public Configuration(Element element) {
        this.element = element;
    }

    /**
     * @return the first child element with the name, or null when there is none
     */
    public Configuration getChild(String name) {
        List<Configuration> children = getChildrenByName(name);
        return children.isEmpty() ? null : children.get(0);
    }

    public List<Configuration> getChildrenByName(String name) {
        List<Configuration> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getLocalName() != null ? node.getLocalName() : node.getNodeName())) {
                children.add(new Configuration((Element) node));
            }
        }
        return children;
    }

    public String getAttribute(String name, String defaultValue) {
        return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }

    /**
     * Reads the attribute as an XML Schema boolean: "true" or "1" are true, "false" or "0" false.
     */
    public boolean getBooleanValue(String name, boolean defaultValue) {
        String value = getAttribute(name, null);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        return "true".equals(value) || "1".equals(value);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("<").append(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            result.append(' ').append(attribute.getNodeName()).append("=\"").append(attribute.getNodeValue()).append('"');
        }
        return result.append('>').toString();
    }
}
