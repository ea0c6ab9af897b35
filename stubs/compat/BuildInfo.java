// Stand-in for an obfuscated platform version holder (compat.BuildInfo): the running SDK level.
package compat;

import android.os.Build;

public final class BuildInfo {
    public static final Integer sdkInt = Build.VERSION.SDK_INT;
}
