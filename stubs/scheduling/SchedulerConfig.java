// Stand-in for the obfuscated datatransport scheduler config (scheduling.SchedulerConfig): a clock and
// the per-priority settings.
package scheduling;

import java.util.Map;

import transport.Priority;

public final class SchedulerConfig {
    public final Object clock;
    public final Map<Priority, ConfigValue> values;

    public SchedulerConfig(Object clock, Map<Priority, ConfigValue> values) {
        this.clock = clock;
        this.values = values;
    }
}
