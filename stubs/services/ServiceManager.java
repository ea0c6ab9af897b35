// Stand-in for an obfuscated service-connection manager (services.ServiceManager): the handler and the
// listener map (ServiceKey to ClientConnection) LocalSyncState uses.
package services;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class ServiceManager {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Map<ServiceKey, ClientConnection> connections = new HashMap<>();
}
