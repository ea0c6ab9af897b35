// Stand-in for the obfuscated helper for SDK 34 and later (helper.modern.ModernParcelHelper).
package helper.modern;

import helper.ParcelHelper;

public class ModernParcelHelper implements ParcelHelper {
}
