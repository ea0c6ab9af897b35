/*
 * Mutable holder for a key, a value, a start and end unset at -1, and an ordered map.
 */
package app.core;

import java.util.LinkedHashMap;

public final class CacheEntry {
    public long value;
    public String key;
    public long start = -1L;
    public long end = -1L;
    public final LinkedHashMap entries = new LinkedHashMap<>();
}
