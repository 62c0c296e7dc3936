package com.jaldeza.delivery.configuration;

/**
 * Thrown when a service cannot be configured.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }
}
