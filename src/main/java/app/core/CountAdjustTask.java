/*
 * Moves one stored price offset down or up by one, passes the result through
 * ColorScheme.clampOffset, then redraws the settings panel and runs its reset callback.
 */
package app.core;

public final class CountAdjustTask implements Runnable {
    public final int mode;
    public final PriceSettingsPanel holder;
    public final String key;

    //delta为0时减一，否则加一
    public CountAdjustTask(PriceSettingsPanel holder, String key, int delta) {
        // Any non-zero delta, negative ones included, takes the increment branch. Only 0
        // decrements.
        this.mode = delta;
        this.holder = holder;
        this.key = key;
    }

    @Override
    public final void run() {
        PriceSettingsPanel holder = this.holder;
        switch (mode) {
            case 0: {
                AssistantPreferences settings = holder.settings;
                // The offset is read, lowered by one and clamped before it is written. The stored
                // value is whatever clampOffset returns for the current value minus one.
                settings.prefs.edit().putInt(key, ColorScheme.clampOffset(settings.getPriceOffset(key) - 1)).apply();
                // refresh runs before resetCallback, so the panel already shows the new value when
                // the callback runs.
                holder.refresh();
                holder.resetCallback.run();
                return;
            }
            default: {
                AssistantPreferences settings = holder.settings;
                settings.prefs.edit().putInt(key, ColorScheme.clampOffset(settings.getPriceOffset(key) + 1)).apply();
                holder.refresh();
                holder.resetCallback.run();
            }
        }
    }
}
