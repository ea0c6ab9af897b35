// Stand-in for the obfuscated list of known signing certificates (price.feed.KnownSignatures): one
// placeholder entry that matches no package, since no such certificate is held here.
package price.feed;

public final class KnownSignatures {
    public static final UpdateRelease[] trusted = { new UpdateRelease() };
}
