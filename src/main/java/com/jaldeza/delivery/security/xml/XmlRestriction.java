package com.jaldeza.delivery.security.xml;

/**
 * Says which protocols XML processing may use to reach external DTDs and schemas.
 */
public final class XmlRestriction {

    private final String allowedProtocols;

    private XmlRestriction(String allowedProtocols) {
        this.allowedProtocols = allowedProtocols;
    }

    /**
     * External entities stay off; DTDs and schemas may be read from local files only.
     */
    public static XmlRestriction makeForLocalFiles() {
        return new XmlRestriction("file");
    }

    public String getAllowedProtocols() {
        return allowedProtocols;
    }
}
