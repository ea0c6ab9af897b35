// Stand-in for the obfuscated copy of BouncyCastle's Ed25519PublicKeyParameters that the app
// merged under this name; it wraps the real class from org.bouncycastle:bcprov-jdk18on.
package common;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;

public final class Ed25519PublicKey {
    public final Ed25519PublicKeyParameters parameters;

    /** Takes the 32-byte encoded public key; any other length throws IllegalArgumentException. */
    public Ed25519PublicKey(byte[] encoded) {
        this.parameters = new Ed25519PublicKeyParameters(encoded, 0);
    }
}
