package com.telmerex.crypto;

import com.telmerex.util.SecurityPolicyUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.Key;

import javax.crypto.spec.SecretKeySpec;

/**
* A provider for a simple key.
*
* CRYPTO ACCESS POLICY: NONE NEEDED (for execution) - all permissions except those controlled by Java's security manager
*/
final class SimpleKeyProvider
        implements KeyProvider
{
    // The size of the key in bytes.
    private static final int KEY_BYTES_LENGTH = 16;
    // The algorithm key is be used with.
    private static final String ALGORITHM = "AES";

    //
    // STATIC INITIALIZATION
    //

    static
    {
        // Enforce the access policy for classes from the package.
        SecurityPolicyUtil.enforcePackageAccessPolicy("com.telmerex.crypto.");
    }


    /**
     * Creates a new <code>SimpleKeyProvider</code> instance.
     */
    /*package*/SimpleKeyProvider()
    {
    }

    /*
     * @see com.telmerex.crypto.KeyProvider#getKey()
     */
    public Key getKey()
    {
        // Generates the key bytes.
        byte[] keyBytes = generateKey();

        // Creates and returns the key from the key bytes.
        return new SecretKeySpec(keyBytes, ALGORITHM);
    }

    /**
     * Generates crypto key base on our very simple pattern.
     * @return byte[] - Our generated key.
     */
    private byte[] generateKey()
    {
        // Creates a new buffer to hold the key bytes.
        byte[] keyBytes = new byte[KEY_BYTES_LENGTH];
        for (int i = 0; i < keyBytes.length; i++)
            keyBytes[i] = Byte.parseByte("" + (i*i + i - 1) % 127);

        return keyBytes;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }

    /**
     * Cannot be serialized.
     * @throws java.io.IOException if this method is invoked
     */
    protected final void writeObject(ObjectInputStream inputStream) throws IOException
    {
        throw new IOException("Class cannot be serialized");
    }

    /**
     * Cannot be deserialized.
     * @throws java.io.IOException if this method is invoked
     */
    protected final void readObject(ObjectInputStream inputStream) throws IOException
    {
        throw new IOException("Class cannot be deserialized");
    }
}
