// Stand-in for an obfuscated appcompat font callback (fonts.TypefaceTarget): applyTypeface, as
// TaskRunner's default kind calls it.
package fonts;

import android.graphics.Typeface;

public interface TypefaceTarget {
    void applyTypeface(Typeface typeface);
}
