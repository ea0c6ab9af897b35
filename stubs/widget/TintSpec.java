// Stand-in for the obfuscated appcompat tint info (widget.TintSpec): a type only; it carries no tint here.
package widget;

public class TintSpec {
}
