// Stand-in for an obfuscated map type (collection.KeyIndex), the caches a parcel cursor shares.
package collection;

import java.util.HashMap;

public final class KeyIndex extends HashMap<Object, Object> {
}
