package com.telmerex.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

class EncryptTest {

    private static String run(boolean stdout, String... args) {
        PrintStream original = stdout ? System.out : System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buffer, true, StandardCharsets.UTF_8);
        if (stdout) {
            System.setOut(capture);
        } else {
            System.setErr(capture);
        }
        try {
            Encrypt.main(args);
        } finally {
            if (stdout) {
                System.setOut(original);
            } else {
                System.setErr(original);
            }
        }
        return buffer.toString(StandardCharsets.UTF_8).trim();
    }

    @Test
    void encryptsWithTheSimpleKeyAndDecryptsBack() throws Exception {
        String printed = run(true, "secret one");
        assertTrue(printed.startsWith("Configuration value = encrypted:"), printed);
        String encrypted = printed.substring("Configuration value = encrypted:".length());

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, new SimpleKeyProvider().getKey());
        assertEquals("secret one", new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8));

        assertNotEquals(encrypted, new Crypto().encrypt("secret two"));
        assertEquals("Encrypted = " + encrypted, run(true, SimpleKeyProvider.class.getName(), "secret one"));
    }

    @Test
    void unknownProviderIsReported() {
        assertTrue(run(false, "com.example.NoSuchProvider", "secret").startsWith("Could not find encryption provider: com.example.NoSuchProvider"));
    }
}
