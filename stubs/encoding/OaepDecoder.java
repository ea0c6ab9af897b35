package encoding;

import app.core.ApiClient;
import digest.HashState;

/**
 * Stand-in for the merged Bouncy Castle-style OAEP decoder (RSA-OAEP with SHA-256 and
 * MGF1-SHA-256, empty label). engine holds the raw RSA Cipher in ApiClient.host; labelHash is the
 * SHA-256 of the empty label; digest is the MGF1 hash that applyMask uses.
 */
public final class OaepDecoder {
    public final ApiClient engine;
    public final HashState digest;
    public final byte[] labelHash;

    public OaepDecoder(ApiClient engine, HashState labelDigest, HashState mgfDigest) {
        this.engine = engine;
        this.digest = mgfDigest;
        labelDigest.reset();
        labelHash = new byte[labelDigest.getDigestSize()];
        labelDigest.doFinal(labelHash, 0);
    }

    /**
     * MGF1 over seed[seedOffset, seedOffset + seedLength), XORed into
     * target[targetOffset, targetOffset + targetLength).
     */
    public void applyMask(byte[] seed, int seedOffset, int seedLength, byte[] target, int targetOffset, int targetLength) {
        byte[] mask = new byte[targetLength];
        byte[] block = new byte[digest.getDigestSize()];
        byte[] counter = new byte[4];
        int produced = 0;
        for (int count = 0; produced < targetLength; count++) {
            counter[0] = (byte) (count >>> 24);
            counter[1] = (byte) (count >>> 16);
            counter[2] = (byte) (count >>> 8);
            counter[3] = (byte) count;
            digest.update(seed, seedOffset, seedLength);
            digest.update(counter, 0, 4);
            digest.doFinal(block, 0);
            int take = Math.min(block.length, targetLength - produced);
            System.arraycopy(block, 0, mask, produced, take);
            produced += take;
        }
        for (int i = 0; i < targetLength; i++) {
            target[targetOffset + i] ^= mask[i];
        }
    }
}
