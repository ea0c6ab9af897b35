/*
 * Record of a width, height, dimension array and bitmap config; the hash of the array is computed
 * once, at construction, with IntArrayLruCache.sampleHash.
 */
package app.core;

public final class DimensionInfo {
    public final int[] dims;
    public final int hash;
    public final int height;
    public final int width;
    public final BitmapResult config;

    public DimensionInfo(int width, int height, int[] dims, BitmapResult config) {
        this.width = width;
        this.height = height;
        this.dims = dims;
        this.hash = IntArrayLruCache.sampleHash(dims);
        this.config = config;
    }
}
