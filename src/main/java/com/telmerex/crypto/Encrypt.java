/*
 * Command-line tool that encrypts one secret through a Crypto instance and prints the result. With
 * one argument it uses a Crypto built with no arguments; with two it loads the named class by
 * reflection as a KeyProvider and hands that instance to Crypto. The exceptions it catches are
 * reported on standard error instead of being rethrown.
 */
package com.telmerex.crypto;

import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;

public final class Encrypt {

	private Encrypt() {
	}
	
	public static void main(String[] args) {

		// One argument is the secret; two arguments are the provider class name followed by the
		// secret, in the order the usage text shows.
		if (null != args && args.length == 1) {
			defaultEncrypt(args[0]);
		} else if (null != args && args.length == 2) {
			customEncrypt(args[0], args[1]);
		} else {
			System.err.println("Usage: Encrypt [KeyProvider class] <secret>");
		}

	}

	private static void defaultEncrypt(String secret) {
		Crypto crypto = new Crypto();
		String encryptedSecret;
		try {
			encryptedSecret = crypto.encrypt(secret);
			// The encrypted: prefix is printed with the value so it can be pasted straight in as a
			// configuration value.
			System.out.println("Configuration value = encrypted:"
					+ encryptedSecret);
		} catch (GeneralSecurityException e) {
			System.err
					.println("Unable to encrypt secret, check installation.");
		}

	}

	private static void customEncrypt(String className, String secret) {
		String encryptedSecret;
		try {

			// asSubclass throws ClassCastException when the loaded class is not a KeyProvider, so
			// no instance is created in that case.
			Class<? extends KeyProvider> encryptionProviderClass = Class
					.forName(className).asSubclass(KeyProvider.class);
			// A public no-argument constructor is needed; if there is none, NoSuchMethodException
			// ends up in the last catch.
			KeyProvider keyProvider = encryptionProviderClass
					.getDeclaredConstructor().newInstance();
			Crypto crypto = new Crypto(keyProvider);
			encryptedSecret = crypto.encrypt(secret);
			System.out.println("Encrypted = " + encryptedSecret);

		} catch (ClassCastException e) {
			System.err.println("Encryption provider " + className
					+ " does not implement " + KeyProvider.class.getName() + ".");
		} catch (ClassNotFoundException e) {
			System.err.println("Could not find encryption provider: "
					+ className + "\nMake sure it is on the classpath.");
		} catch (InstantiationException e) {
			System.err
					.println("Could not instantiate encryption provider: "
							+ className
							+ "\nMake sure the class is not abstract or an interface.");
		} catch (IllegalAccessException|InvocationTargetException e) {
			System.err.println("Could not access encryption provider: "
					+ className
					+ "\nMake sure it has a public (no-arg) constructor.");
		} catch (GeneralSecurityException | NoSuchMethodException e) {
            System.err.println("Unable to encrypt secret, please check the "
                    + className + " implementation.");
		}

	}
}
