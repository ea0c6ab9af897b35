/*
 * An immutable pairing of a text-scale name with its size value.
 */
package app.core;

public final class TextScale
{
    public final String name;
    public final float size;
    public TextScale(final String name, final float fSize)
    {
        this.name = name;
        this.size = fSize;
        return;
    }
}
