package digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the merged Bouncy Castle-style SHA-256 digest state: the JDK's SHA-256 behind the
 * members the project calls (reset, update, doFinal, digest size).
 */
public final class HashState {
    public final MessageDigest digest;

    public HashState() {
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getDigestSize() {
        return digest.getDigestLength();
    }

    public void reset() {
        digest.reset();
    }

    public void update(byte[] input, int offset, int length) {
        digest.update(input, offset, length);
    }

    public void update(byte value) {
        digest.update(value);
    }

    /**
     * Writes the hash at offset and resets the state, as the original digest does.
     */
    public int doFinal(byte[] output, int offset) {
        byte[] hash = digest.digest();
        System.arraycopy(hash, 0, output, offset, hash.length);
        return hash.length;
    }
}
