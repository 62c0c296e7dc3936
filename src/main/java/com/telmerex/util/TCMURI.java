package com.telmerex.util;

/**
 * Identifies a version of an item by its publication, item ID and item type. The version number
 * is taken but not kept: nothing reads it.
 */
public class TCMURI {

    private final int publicationId;
    private final int itemId;
    private final int itemType;

    public TCMURI(int publicationId, int itemId, int itemType, int version) {
        this.publicationId = publicationId;
        this.itemId = itemId;
        this.itemType = itemType;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public int getItemId() {
        return itemId;
    }

    public int getItemType() {
        return itemType;
    }
}
