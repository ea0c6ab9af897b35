// Stand-in for the obfuscated appcompat styleable (styleables.Styleable): the ImageView attributes,
// index 1 the source, 2 the tint and 3 the tint mode (platform attributes, ascending).
package styleables;

public final class Styleable {
    public static final int[] imageViewAttrs = {
            android.R.attr.src, android.R.attr.src, android.R.attr.tint, android.R.attr.tintMode };
}
