package compat;

import runtime.SuppressionBase;

/** Throwable 兼容层；SDK 版本低于 19 时交给父类处理，否则直接调原生 addSuppressed。 */
public class ThrowableCompat extends SuppressionBase {
    @Override
    public final void addSuppressed(Throwable cause, Throwable exception) {
        Integer sdkInt = BuildInfo.sdkInt;
        // A null sdkInt is treated as a current platform and takes the native addSuppressed path.
        if (sdkInt != null && sdkInt < 19) {
            super.addSuppressed(cause, exception);
        } else {
            cause.addSuppressed(exception);
        }
    }
}
