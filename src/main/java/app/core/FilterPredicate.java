package app.core;

import app.match.Candidate;

import java.io.Serializable;
import java.util.HashSet;
import java.util.function.Predicate;

/**
 * Mode 0 keeps items whose session key equals the String operand. Any other mode keeps candidates
 * absent from the HashSet operand.
 */
public final class FilterPredicate implements Predicate {
   
   public final int mode;
   
   public final Serializable operand;
   
   public FilterPredicate(Serializable object,final int mode) {
      
      this.mode=mode;
      operand=object;
   }
   
   @Override
   public final boolean test(final Object item) {
      
      switch(mode) {
         
         case 0 -> {
            final String key=((PlanResult) item).session.key;
            // Calling equals on the operand means a null session key simply fails to match.
            return ((String) operand).equals(key);
         }
         default -> {
            final Candidate candidate=(Candidate) item;
            return!((HashSet<?>) operand).contains(candidate);
         }
      }
   }
}
