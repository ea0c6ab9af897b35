// Stand-in for the obfuscated emoji2 span class (androidx.emoji2.text.r_2): PriceFeedVerifier only
// looks spans of this class up in an Editable.
package androidx.emoji2.text;

public class r_2 {
}
