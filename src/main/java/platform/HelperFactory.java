package platform;

import compat.ThrowableCompat;
import helper.LegacyParcelHelper;
import helper.ParcelHelper;
import helper.modern.ModernParcelHelper;

public class HelperFactory extends ThrowableCompat {
    /** SDK 版本低于 34 时使用旧实现。 */
    @Override
    public final ParcelHelper createHelper() {
        // A null sdkInt selects ModernParcelHelper. Only known versions below 34 get the legacy
        // helper.
        Integer sdkInt = PlatformSdk.sdkInt;
        return sdkInt != null && sdkInt < 34 ? new LegacyParcelHelper() : new ModernParcelHelper();
    }
}
