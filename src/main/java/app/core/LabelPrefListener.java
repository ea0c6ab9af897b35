/*
 * Listens for shared preference changes and asks the FloatingControls to resync its switches only
 * when the key is "label_names"; every other key is ignored.
 */
package app.core;

import android.content.SharedPreferences;

/** Refreshes the overlay when the label names preference changes. */
public final class LabelPrefListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final FloatingControls labelStore;

    public LabelPrefListener(FloatingControls labelStore) {
        this.labelStore = labelStore;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        FloatingControls target = labelStore;
        // equals is called on the literal, so a null key fails the test instead of throwing.
        if ("label_names".equals(key)) target.syncSwitches();
    }
}
