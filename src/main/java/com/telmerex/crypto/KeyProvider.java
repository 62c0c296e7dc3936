package com.telmerex.crypto;

import java.security.Key;

/**
 * Supplies the key that {@link Crypto} encrypts with. Implementations need a no-argument
 * constructor to be named on the {@link Encrypt} command line.
 */
public interface KeyProvider {

    Key getKey();
}
