// Stand-in for an obfuscated signature-verifier certificate (price.feed.UpdateRelease, not the app's
// update release). Equality is identity, so no package certificate ever matches a known one.
package price.feed;

public class UpdateRelease {
}
