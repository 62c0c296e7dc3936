package com.telmerex.util;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return the trimmed string, or an empty string for null
     */
    public static String normalizeString(String value) {
        return value == null ? "" : value.trim();
    }
}
