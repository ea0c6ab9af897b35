/*
 * Robolectric shadow standing in for the device's thermal service: thermal-status listeners
 * registered with an executor are kept like Robolectric's own (setCurrentThermalStatus tells them).
 */
package device;

import android.os.PowerManager;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

@Implements(PowerManager.class)
public class ShadowScreenPowerManager extends ShadowPowerManager {
    @Implementation
    protected void addThermalStatusListener(Executor executor, PowerManager.OnThermalStatusChangedListener listener) {
        if (executor == null || listener == null) throw new NullPointerException();
        addThermalStatusListener(listener);
    }
}
