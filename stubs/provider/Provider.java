// Stand-in for an obfuscated provider interface (provider.Provider) that MentionMessage implements.
package provider;

public interface Provider {
    Object get();
}
