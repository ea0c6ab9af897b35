// Stand-in for an obfuscated library type (common.ListenerHost) that a PriceFeedVerifier constructor takes: a type only.
package common;

public interface ListenerHost {
}
