// Stand-in for an obfuscated platform version holder (platform.PlatformSdk): the running SDK level.
package platform;

import android.os.Build;

public final class PlatformSdk {
    public static final Integer sdkInt = Build.VERSION.SDK_INT;
}
