/*
 * Mutable holder of three ints, zero by default, compared field by field through equalsValues.
 */
package app.core;

public final class Triplet {
   public int first = 0;
   public int second = 0;
   public int third = 0;

   public Triplet() {
   }

   public Triplet(int first, int second, int third) {
      this.first = first;
      this.second = second;
      this.third = third;
   }

   public boolean equalsValues(Triplet other) {
      // A null argument yields false instead of throwing.
      return other != null && this.first == other.first && this.second == other.second && this.third == other.third;
   }
}
