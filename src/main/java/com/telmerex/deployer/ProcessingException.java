package com.telmerex.deployer;

/**
 * Thrown when an item cannot be processed.
 */
public class ProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
