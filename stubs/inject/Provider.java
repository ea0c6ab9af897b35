// Stand-in for an obfuscated provider interface (inject.Provider) that PriceFeedVerifier implements.
package inject;

public interface Provider {
    Object get();
}
