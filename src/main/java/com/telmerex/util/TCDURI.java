package com.telmerex.util;

import com.telmerex.TCDItemTypes;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identifies an item by its publication, an optional variant, its item type and one or more item IDs.
 */
public class TCDURI
{
    private static final Logger LOG = LoggerFactory.getLogger(TCDURI.class);

    private static final int TOKEN_COMPONENTS = 3;

    /**
     * Built from a TCMURI of zeros; equals treats any URI whose item and publication IDs are both
     * 0 specially.
     */
    public static final TCDURI NULL_URI = new TCDURI(new TCMURI(0, 0, 0, 0));

    public static final String URI_NAMESPACE = "tcd:";

    /**
     * Mapping between the object types and a String.
     */
    protected static final HashMap<String, Long> STRING_TO_TYPE = new HashMap<>();
    protected static final HashMap<Long, String> TYPE_TO_STRING = new HashMap<>();

    /**
     * Each entry must hold a String then a Long; a later duplicate overwrites an earlier mapping
     * in either map.
     */
    static
    {
        Object[] element;

        for (int i = 0; i < TCDItemTypes.TYPE_MAPPING.length; i++)
        {
            element = TCDItemTypes.TYPE_MAPPING[i];
            STRING_TO_TYPE.put((String) element[0], (Long) element[1]);
            TYPE_TO_STRING.put((Long) element[1], (String) element[0]);
        }
    }

    private static final char LEFT_ID_SEPARATOR = '[';
    private static final char RIGHT_ID_SEPARATOR = ']';
    private static final char ITEM_SEPARATOR = '/';
    private static final char ID_SEPARATOR = ',';

    private int publicationId;
    private long itemType;
    private long[] itemIds;
    private String variantId = "";

    public TCDURI(TCMURI uri)
    {
        this(uri, null);
    }

    public TCDURI(TCMURI uri, String variantId)
    {
        this(uri.getPublicationId(), uri.getItemType(), uri.getItemId(), variantId);
    }

    public TCDURI(int publicationId, long itemType, long itemId)
    {
        this(publicationId, itemType, itemId, null);
    }

    public TCDURI(int publicationId, long itemType, long itemId, String variantId)
    {
        this(publicationId, itemType, new long[]{itemId}, variantId);
    }

    public TCDURI(int publicationId, long itemType, long[] itemIds)
    {
        this(publicationId, itemType, itemIds, null);
    }

    /**
     * itemIds is stored as given, not copied, and getCompositeItemId returns the same array.
     */
    public TCDURI(int publicationId, long itemType, long[] itemIds, String variantId)
    {
        this.publicationId = publicationId;
        this.itemIds = itemIds;
        this.itemType = itemType;
        this.variantId = StringUtils.normalizeString(variantId);
    }

    /**
     * Construct a new TCDURI from a URI String.
     * Possible formats: tcd:&lt;type&gt;[publicationId]/&lt;type&gt;[itemId,...] and
     * tcd:&lt;type&gt;[publicationId]/&lt;variant type&gt;[variantId]/&lt;type&gt;[itemId,...]
     *
     * @param uriString A String in the form of a TCDURI
     * @throws ParseException if the String is not a valid TCDURI
     */
    public TCDURI(String uriString) throws ParseException
    {
        final int namespaceLength = TCDURI.URI_NAMESPACE.length();
        final int uriStringLength = uriString.length();

        if (uriStringLength < namespaceLength || !uriString.startsWith(URI_NAMESPACE))
        {
            throw new ParseException("URI string " + uriString + " does not start with " + URI_NAMESPACE, 0);
        }

        // All four separators are delimiters and runs of them collapse. Example
        // "tcd:X[5]/Y[10,11]" gives tokens "tcd:X", "5", "Y", "10", "11".
        final StringTokenizer tokenizer = new StringTokenizer(uriString, ITEM_SEPARATOR + "" + ID_SEPARATOR + RIGHT_ID_SEPARATOR + LEFT_ID_SEPARATOR);
        // Three tokens are the namespace with publication type, the publication ID and the item
        // type. IDs may be absent, which leaves itemIds empty.
        if (tokenizer.countTokens() < TCDURI.TOKEN_COMPONENTS)
        {
            throw new ParseException("URI string " + uriString + " does not contain enough ID's", 0);
        }

        // Skip tcd:
        tokenizer.nextToken();

        // Parse Publication ID
        try
        {
            this.publicationId = Integer.parseInt(tokenizer.nextToken());

            // An unknown type name is reported as a ParseException, not a null type.
            final Long itemTypeLong = STRING_TO_TYPE.get(tokenizer.nextToken());
            if (itemTypeLong == null)
            {
                throw new ParseException("Could not parse " + uriString, 0);
            }
            long itemType = itemTypeLong;

            // variant part: the actual item type follows the variant ID
            if (itemType == TCDItemTypes.VARIANT)
            {
                // The variant ID is kept as text. Tokens that run out here give the ParseException
                // below.
                variantId = tokenizer.nextToken();
                final Long variantTypeLong = STRING_TO_TYPE.get(tokenizer.nextToken());
                if (variantTypeLong == null)
                {
                    throw new ParseException("Could not parse " + uriString, 0);
                }

                this.itemType = variantTypeLong;
            } else
            {
                this.itemType = itemType;
            }

            final ArrayList<String> tempIds = new ArrayList<>();

            // Parse Item IDs
            while (tokenizer.hasMoreTokens())
            {
                tempIds.add(tokenizer.nextToken());
            }

            this.itemIds = new long[tempIds.size()];
            for (int i = 0; i < tempIds.size(); i++)
            {
                // Non-numeric or out-of-range IDs raise NumberFormatException, which becomes the
                // ParseException below.
                this.itemIds[i] = Long.parseLong(tempIds.get(i));
            }
        }
        catch (final NumberFormatException | NoSuchElementException e)
        {
            LOG.error(e.getMessage());
            throw new ParseException("Could not parse " + uriString, 0);
        }
    }

    /**
     * Get the publicationId part of this URI.
     *
     * @return An int representing the publicationId part of this URI.
     */
    public int getPublicationId()
    {
        return this.publicationId;
    }

    /**
     * Get the itemId part of this URI.
     *
     * @return A long representing the itemId part of this URI.
     */
    public long getItemId()
    {
        // Returns the first ID of a composite and throws ArrayIndexOutOfBoundsException when no
        // IDs were parsed.
        return this.itemIds[0];
    }

    /**
     * Get all the itemIds in the URI.
     *
     * @return A long array representing the itemIds of this URI.
     */
    public long[] getCompositeItemId()
    {
        return this.itemIds;
    }

    /**
     * Get the itemType part of this URI.
     *
     * @return A long representing the itemType part of this URI.
     */
    public long getItemType()
    {
        return this.itemType;
    }

    /**
     * Get the variantId of this URI.
     *
     * @return A String representing the variantId of this URI.
     */
    public String getVariantId()
    {
        return this.variantId;
    }

    /**
     * Get the itemType as a string.
     *
     * @return A String representing the itemType.
     */
    public String getItemTypeString()
    {
        // null for an unmapped type, which toString then prints as "null".
        return TCDURI.TYPE_TO_STRING.get(this.itemType);
    }

    /**
     * Get the URI as a String.
     *
     * @return The URI as a String.
     */
    @Override
    public String toString()
    {
        final StringBuilder result = new StringBuilder();
        // The publication segment always uses the publication type, whatever type name was
        // parsed.
        result.append(URI_NAMESPACE)
                .append(TYPE_TO_STRING.get(TCDItemTypes.PUBLICATION))
                .append(LEFT_ID_SEPARATOR)
                .append(this.publicationId)
                .append(RIGHT_ID_SEPARATOR);

        // A null or empty variant omits the whole variant segment.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(this.variantId))
        {
            result.append(ITEM_SEPARATOR)
                    .append(TYPE_TO_STRING.get(TCDItemTypes.VARIANT));

            result.append(LEFT_ID_SEPARATOR)
                    .append(this.variantId)
                    .append(RIGHT_ID_SEPARATOR);
        }

        result.append(ITEM_SEPARATOR)
                .append(this.getItemTypeString());

        result.append(LEFT_ID_SEPARATOR);
        // IDs are comma-joined, e.g. {10, 11} becomes "[10,11]".
        for (int i = 0; i < itemIds.length; i++)
        {
            result.append(itemIds[i]);
            if (i < itemIds.length - 1)
            {
                result.append(ID_SEPARATOR);
            }
        }
        result.append(RIGHT_ID_SEPARATOR);

        return result.toString();
    }

    /**
     * Test the equality between this Object and the supplied Object.
     *
     * @param other The other Object
     * @return True if the supplied Object is equal to this object.
     */
    @Override
    public boolean equals(Object other)
    {
        if (other == null)
        {
            return false;
        }

        if (this.getClass() != other.getClass())
        {
            return false;
        }

        final TCDURI object = (TCDURI) other;

        // When this URI has item and publication IDs of 0, only those two values are compared;
        // type and variant are ignored. A URI without item IDs is compared by its string form.
        if (this.hasZeroIds())
        {
            return object.hasZeroIds();
        }

        // Otherwise equality is by the full string form, including type and variant.
        return this.toString().equals(other.toString());
    }

    /**
     * Calculate the hashCode.
     *
     * @return An int representing the hashCode of this Object.
     */
    @Override
    public int hashCode()
    {
        // Follows the string form, as the general equals case does; URIs that equals compares by
        // item and publication IDs of 0 alone share one hash.
        if (this.hasZeroIds())
        {
            return 0;
        }
        return this.toString().hashCode();
    }

    /**
     * True when the first item ID and the publication ID are both 0, the case that equals and
     * hashCode treat apart from the string form.
     */
    private boolean hasZeroIds()
    {
        return this.itemIds.length > 0 && this.getItemId() == 0 && this.getPublicationId() == 0;
    }

    /**
     * Method that accepts a item type as a String and returns a long representing the type using the TCDItemTypes
     * mapping.
     *
     * @param typeString A String representing the itemType
     * @return A long representing the itemType using TCDItemTypes mapping
     */
    public static long getItemTypeId(String typeString)
    {
        // An unknown type string yields null, and unboxing it throws NullPointerException.
        return STRING_TO_TYPE.get(typeString);
    }

    /**
     * Method that accepts a item type as a long and returns a string representing the type using the TCDItemTypes
     * mapping.
     *
     * @param itemType A long representing the itemType
     * @return A String representing the itemType using TCDItemTypes mapping
     */
    public static String getItemTypeString(long itemType)
    {
        return TYPE_TO_STRING.get(itemType);
    }

}
