// Stand-in for an obfuscated crypto configuration type (crypto.CryptoConfig) that PriceFeedVerifier
// casts CryptoServices.current.get() to: a type only.
package crypto;

public class CryptoConfig {
}
