/*
 * Stores each thermal status reported by PowerManager in the capture service's thermalStatus
 * field, replacing the previous value.
 */
package app.core;

import android.os.PowerManager;

import com.cymetia.recognition.prototype.CaptureService;

public final class ThermalListener implements PowerManager.OnThermalStatusChangedListener {
public final CaptureService host;

public ThermalListener(CaptureService service) {
    this.host = service;
}

@Override
public final void onThermalStatusChanged(int status) {
    this.host.thermalStatus = status;
}
}
