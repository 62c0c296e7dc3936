/*
 * Stand-in (stubs/): the licence manager's error, for the licence server that is not part of
 * this project.
 */
package com.telmerex.licensing;

public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
