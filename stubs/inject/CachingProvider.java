// Stand-in for an obfuscated caching provider (inject.CachingProvider): get(), as MentionMessage calls it.
package inject;

public interface CachingProvider {
    Object get();
}
