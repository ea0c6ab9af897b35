package app.core;

import android.content.SharedPreferences;

/** Refreshes the overlay when the label names preference changes. */
public final class LabelPrefListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final Overlay labelStore;

    public LabelPrefListener(Overlay labelStore) {
        this.labelStore = labelStore;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Overlay target = labelStore;
        if ("label_names".equals(key)) target.syncSwitches();
    }
}
