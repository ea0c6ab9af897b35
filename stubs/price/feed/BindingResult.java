// Stand-in for an obfuscated service binding result (price.feed.BindingResult, not app code): a type only.
package price.feed;

public class BindingResult {
}
