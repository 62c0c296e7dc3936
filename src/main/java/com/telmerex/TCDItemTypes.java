package com.telmerex;

/**
 * Item types known to {@link com.telmerex.util.TCDURI}, as pairs of name and type.
 */
public final class TCDItemTypes {

    public static final long PUBLICATION = 1L;
    public static final long VARIANT = 281474976710672L;

    public static final Object[][] TYPE_MAPPING = {
        {"publication", PUBLICATION},
        {"variant", VARIANT},
    };

    private TCDItemTypes() {
    }
}
