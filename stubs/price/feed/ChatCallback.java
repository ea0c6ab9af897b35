// Stand-in for an obfuscated signature-verifier certificate wrapper (price.feed.ChatCallback): the
// UpdateRelease made from a package's certificate bytes.
package price.feed;

public final class ChatCallback extends UpdateRelease {
    public ChatCallback(byte[] certificate) {
    }
}
