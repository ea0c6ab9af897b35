package app.core;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Remembers the last validated network and restarts price sync when a different validated network
 * appears, but only while sync is active, has listeners and recorded an error.
 */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public Network activeNetwork;
    public final PriceSyncManager owner;
    public NetworkWatcher(PriceSyncManager owner) {
        this.owner = owner;
    }
    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        boolean validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Only a validated network that differs from the tracked one counts as restored. Repeated
        // capability callbacks on the same network therefore do not restart sync.
        boolean restored = validated && !network.equals(activeNetwork);
        if (validated) {
            activeNetwork = network;
        } else if (network.equals(activeNetwork)) {
            activeNetwork = null;
        }
        // The owner's fields are read and startSync is called under the owner's lock, so they are
        // checked as one step.
        if (restored) synchronized (owner) {
            if (!owner.listeners.isEmpty() && owner.active && !owner.lastError.isEmpty()) owner.startSync();
        }
    }
    @Override
    public final void onLost(Network network) {
        if (network.equals(activeNetwork)) activeNetwork = null;
    }
}
