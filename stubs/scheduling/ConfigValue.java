// Stand-in for the obfuscated datatransport per-priority setting (scheduling.ConfigValue): only the
// constructor PriceFeedVerifier calls (delta, maximum delay, flags).
package scheduling;

import java.util.Set;

public final class ConfigValue {
    public ConfigValue(long delta, long maxAllowedDelay, Set<Flag> flags) {
    }
}
