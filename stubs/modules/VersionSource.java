// Stand-in for an obfuscated dynamic-module version source (modules.VersionSource) that
// PriceFeedVerifier implements.
package modules;

import android.content.Context;

public interface VersionSource {
    int getLocalVersion(Context context, String moduleId);

    int getRemoteVersion(Context context, String moduleId, boolean forceStaging);
}
