// Stand-in for the obfuscated helper for platforms below SDK 34 (helper.LegacyParcelHelper).
package helper;

public class LegacyParcelHelper implements ParcelHelper {
}
