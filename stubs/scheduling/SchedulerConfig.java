// Stand-in for the obfuscated datatransport scheduler config (scheduling.SchedulerConfig): only the
// constructor PriceFeedVerifier calls (a clock and the per-priority settings).
package scheduling;

import java.util.Map;

import transport.Priority;

public final class SchedulerConfig {
    public SchedulerConfig(Object clock, Map<Priority, ConfigValue> values) {
    }
}
