// Stand-in for the obfuscated dynamic-module versions (modules.ModuleVersions): no module is
// installed here, locally or remotely, so both versions are 0.
package modules;

import android.content.Context;

public final class ModuleVersions {
    public static int getLocalVersion(Context context, String moduleId) {
        return 0;
    }

    public static int getRemoteVersion(Context context, String moduleId, boolean forceStaging) {
        return 0;
    }
}
