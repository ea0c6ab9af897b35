// Stand-in for the obfuscated copy of BouncyCastle's CryptoServicesConstraints that the app merged
// under this name: the active constraints, which allow every service.
package crypto;

public final class CryptoConfig {
    public CryptoConfig() {
    }
}
