/*
 * Maps an index into a list of ScoredRegion to one size of that region.
 */
package app.core;

import app.match.ScoredRegion;

import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Kind 0 returns the region's height and any other kind its width; the argument must be a boxed
 * Integer within the list's bounds.
 */
public final class PointValueMapper implements ToIntFunction { public final int kind; public final List points; public PointValueMapper(int kind, List points) { this.kind = kind; this.points = points; } public int applyAsInt(Object index) { switch(kind){case 0:{int i=(int)index;return ((ScoredRegion)points.get(i)).region.height;}default:{int i=(int)index;return ((ScoredRegion)points.get(i)).region.width;}}} }
