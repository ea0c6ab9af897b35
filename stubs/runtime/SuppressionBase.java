// Stand-in for the obfuscated base of the platform-implementation chain (runtime.SuppressionBase) that
// compat.ThrowableCompat and platform.HelperFactory extend: the two methods they override.
package runtime;

import helper.LegacyParcelHelper;
import helper.ParcelHelper;

public class SuppressionBase {
    public void addSuppressed(Throwable cause, Throwable exception) {
        cause.addSuppressed(exception);
    }

    public ParcelHelper createHelper() {
        return new LegacyParcelHelper();
    }
}
