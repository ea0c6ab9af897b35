// Stand-in for an obfuscated platform helper type (helper.ParcelHelper) that HelperFactory creates.
package helper;

public interface ParcelHelper {
}
