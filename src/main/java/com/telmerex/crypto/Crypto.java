package com.telmerex.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Encrypts text with the key of a {@link KeyProvider}, in the key's algorithm, and gives it
 * Base64-encoded.
 */
public class Crypto {

    private final KeyProvider keyProvider;

    public Crypto() {
        this(new SimpleKeyProvider());
    }

    public Crypto(KeyProvider keyProvider) {
        this.keyProvider = keyProvider;
    }

    public String encrypt(String text) throws GeneralSecurityException {
        Key key = keyProvider.getKey();
        Cipher cipher = Cipher.getInstance(key.getAlgorithm());
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }
}
