// Stand-in for an obfuscated appcompat type (widget.WidgetTask) that UiTaskRunner's default kind casts to.
package widget;

public interface WidgetTask {
}
