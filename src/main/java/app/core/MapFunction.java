/*
 * A Function whose behavior is picked by kind. Some kinds read one field of a CacheEntry2, Recipe
 * or Candidate. Others turn a DetectedItem's bounds into a PixelRegion or strip its stack
 * quantity. Several only cast the argument and return a new empty collection or a random UUID
 * string, and any unlisted kind parses an ONNX tensor type name. Every case casts its argument, so
 * a wrong type throws ClassCastException.
 */
package app.core;

import ai.onnxruntime.TensorInfo;

import android.graphics.Rect;

import app.match.Candidate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

public final class MapFunction implements java.util.function.Function {
  public final int kind;

  public MapFunction(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object apply(Object value) {
    switch (this.kind) {
      case 0:
        return ((CacheEntry2) value).title;
      case 1:
        {
          String filter = (String) value;
          return new ArrayList<String>();
        }
      case 2:
        return ((Recipe) value).recipeId;
      case 3:
        // Bounds (10, 20, 50, 80) give a region at (10, 20) that is 40 wide and 60 high.
        return new PixelRegion(
            ((DetectedItem) value).bounds.left,
            ((DetectedItem) value).bounds.top,
            ((DetectedItem) value).bounds.width(),
            ((DetectedItem) value).bounds.height());
      case 4:
        // A nonzero quantity yields a copy with quantity 0; an item already at 0 comes back as the
        // same instance.
        return ((DetectedItem) value).stackQuantity != 0
            ? new DetectedItem(
                ((DetectedItem) value).bounds,
                ((DetectedItem) value).name,
                ((DetectedItem) value).score,
                ((DetectedItem) value).occupiedCells,
                0)
            : ((DetectedItem) value);
      case 5:
        {
          DetectedItem item = (DetectedItem) value;
          // A quantity of 0 or less maps to null. A null search rect maps to a zero-size region at
          // (-1, -1).
          if (item.stackQuantity <= 0) {
            return null;
          }
          Rect r = TextScanner.toSearchRect(item.bounds, Integer.MAX_VALUE, Integer.MAX_VALUE);
          return r == null
              ? new PixelRegion(-1d, -1d, 0d, 0d)
              : new PixelRegion(r.left, r.top, r.width(), r.height());
        }
      case 6:
        {
          String filter = (String) value;
          return new ArrayList<DetectedItem>();
        }
      case 7:
        {
          String ignored = (String) value;
          return UUID.randomUUID().toString();
        }
      case 8:
        {
          String filter = (String) value;
          return new LinkedHashMap<String, DetectedItem>();
        }
      case 9:
        {
          Double key = (Double) value;
          return new ArrayList<String>();
        }
      case 10:
        return ((Candidate) value).region;
      case 11:
        return ((Candidate) value).merged;
      case 12:
        return ((Candidate) value).source;
      case 13:
        return ((Candidate) value).region;
      case 14:
        return ((Candidate) value).region;
      case 15:
        {
          Integer key = (Integer) value;
          return new ArrayList<Recipe>();
        }
      case 16:
        {
          Integer key = (Integer) value;
          return new ArrayList<String>();
        }
      default:
        // valueOf needs the exact constant name and throws IllegalArgumentException for any other
        // string.
        return TensorInfo.OnnxTensorType.valueOf((String) value);
    }
  }
}
