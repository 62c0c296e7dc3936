package com.telmerex;

/**
 * Base of the checked exceptions raised while delivering content.
 */
public class DeliveryException extends Exception {

    private static final long serialVersionUID = 1L;

    public DeliveryException(String message) {
        super(message);
    }

    public DeliveryException(Throwable cause) {
        super(cause);
    }

    public DeliveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
