// Stand-in for the obfuscated copy of BouncyCastle's CryptoServicesRegistrar that the app merged
// under this name; only the holder of the active constraints is used.
package crypto;

import java.util.concurrent.atomic.AtomicReference;

public final class CryptoServices {
    public static final AtomicReference<CryptoConfig> current = new AtomicReference<>(new CryptoConfig());

    private CryptoServices() {
    }
}
