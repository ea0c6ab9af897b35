// Stand-in for the obfuscated copy of BouncyCastle's Ed25519Signer message buffer that the app
// merged under this name. It buffers the written bytes and hands the pure Ed25519 (RFC 8032)
// verification to org.bouncycastle:bcprov-jdk18on.
package signer;

import common.Ed25519PublicKey;

import java.io.ByteArrayOutputStream;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

public final class Ed25519Verifier extends ByteArrayOutputStream {
    public Ed25519Verifier() {
    }

    /** Verifies the signature over the bytes written since the last reset, then resets. */
    public synchronized boolean verify(Ed25519PublicKey publicKey, byte[] signature) {
        try {
            return signature.length == Ed25519.SIGNATURE_SIZE
                    && Ed25519.verify(signature, 0, publicKey.parameters.getEncoded(), 0, buf, 0, count);
        } finally {
            reset();
        }
    }
}
