/*
 * Memoizes a BitmapResult for each exact width, height and int pixel array, keeping entries in a
 * LinkedList with the newest at the head so eviction takes the tail. get and put both ignore
 * inputs whose width times height differs from the array length. put calls get first, so a key
 * already present is only moved to the front and keeps its old result. totalBytes counts 4 bytes
 * per stored int and is cleared along with the list by close.
 */
package app.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

public final class IntArrayLruCache implements AutoCloseable {
    public long totalBytes;
    public final LinkedList<DimensionInfo> entries = new LinkedList<>();

    // Hashes up to 64 evenly spaced samples of the array.
    public static int sampleHash(int[] iArr) {
        // Sample i reads index i*(length-1)/(min-1), so the first and last elements are always
        // included; with 100 ints, sample 63 reads index 99. The long product cannot overflow,
        // max(1, ...) avoids dividing by zero for a one-element array, and an empty array hashes
        // to 1.
        int min = Math.min(64, iArr.length);
        int i = 1;
        for (int i2 = 0; i2 < min; i2++) {
            i = (i * 31) + iArr[(int) ((((long) i2) * ((long) (iArr.length - 1))) / ((long) Math.max(1, min - 1)))];
        }
        return i;
    }

    public final BitmapResult get(int width, int height, int[] pixels) {
        if (width > 0 && height > 0 && (long) width * height == pixels.length) {
            int hash = sampleHash(pixels);
            LinkedList<DimensionInfo> entries = this.entries;
            Iterator<DimensionInfo> iterator = entries.iterator();
            while (iterator.hasNext()) {
                DimensionInfo entry = iterator.next();
                // Dimensions and the sampled hash are checked first, so the full Arrays.equals
                // runs only on likely matches.
                if (entry.width == width && entry.height == height && entry.hash == hash && Arrays.equals(entry.dims, pixels)) {
                    // A hit is moved to the head, which marks it most recently used and keeps it
                    // away from eviction.
                    iterator.remove();
                    entries.addFirst(entry);
                    return entry.config;
                }
            }
        }
        return null;
    }

    public final void put(int width, int height, int[] pixels, BitmapResult result) {
        if (width > 0 && height > 0 && (long) width * height == pixels.length) {
            long size = pixels.length * 4L;
            // A single array over 32 MiB is never cached, and an existing key returns here after
            // get has promoted it.
            if (size > 33554432L || get(width, height, pixels) != null) {
                return;
            }
            LinkedList<DimensionInfo> entries;
            // Evict least recently used entries until count and byte limits allow the new one.
            while (true) {
                entries = this.entries;
                // An empty list always breaks, so the loop cannot remove from an empty list.
                if (entries.isEmpty() || entries.size() < 192 && totalBytes + size <= 33554432L) {
                    break;
                }
                totalBytes -= entries.removeLast().dims.length * 4L;
            }
            // The array is cloned so later writes by the caller cannot change a stored key.
            entries.addFirst(new DimensionInfo(width, height, pixels.clone(), result));
            totalBytes += size;
        }
    }

    @Override
    public final void close() {
        this.entries.clear();
        this.totalBytes = 0L;
    }
}
