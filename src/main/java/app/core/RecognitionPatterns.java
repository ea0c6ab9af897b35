/*
 * Precompiled regexes for durations such as up to four digits with one optional decimal plus "ms",
 * and CNUID identifiers with 12+ digits.
 */
package app.core;

import java.util.regex.Pattern;

public abstract class RecognitionPatterns {
   
   public static final Pattern durationPattern=Pattern.compile("\\d{1,4}(?:\\.\\d)?ms");
   public static final Pattern cnuidPattern=Pattern.compile("CNUID[:：]?\\d{12,}(?:_\\d{4,})*");
   
   static {
      Pattern.compile("(?:令?[0-9]{1,4}(?:\\.[0-9])?ms)?CNUID[:：]?[0-9]{12,}(?:_[0-9]{4,})*");
   }
}
