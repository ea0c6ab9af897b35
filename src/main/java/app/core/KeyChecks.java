package app.core;

import java.io.IOException;
import java.util.Base64;

/**
 * Checks for the built-in key material: a key id is a short lower-case name, and a key is
 * standard Base64 that decodes to exactly the expected number of bytes.
 */
public final class KeyChecks {
    private KeyChecks() {
    }

    public static void checkKeyId(String keyId) throws IOException {
        if (keyId == null || !keyId.matches("[a-z0-9][a-z0-9._-]{0,127}")) {
            throw new IOException("invalid_key_id");
        }
    }

    public static byte[] checkKey(int bytes, String base64) throws IOException {
        byte[] key;
        try {
            key = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new IOException("invalid_key");
        }
        if (key.length != bytes) {
            throw new IOException("invalid_key");
        }
        return key;
    }
}
