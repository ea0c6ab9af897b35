package app.core;

/**
 * What the recogniser keeps per pixel crop in IntArrayLruCache (DimensionInfo.config). The cache
 * only stores and returns it; the recogniser that fills the cache gives it its fields.
 */
public final class BitmapResult {
}
