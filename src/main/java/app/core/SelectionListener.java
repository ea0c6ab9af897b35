/*
 * Reacts to spinner selections in one of two modes, set by whichever constructor was used. Kind 0
 * records the position in a shared one-element array and notifies an IntConsumer. Kind 1 maps the
 * position to a group id and re-renders a SeasonTaskPanel. Both act only when the new selection
 * differs from the stored one, so a repeated callback for the same position does nothing.
 */
package app.core;

public final class SelectionListener
    implements android.widget.AdapterView.OnItemSelectedListener {
  public final Object values;
  public final Object target;
  public final int kind;

  public SelectionListener(SeasonTaskPanel target, java.util.ArrayList values) {
    this.kind = 1;
    this.target = target;
    this.values = values;
  }

  public SelectionListener(int[] values, java.util.function.IntConsumer target) {
    this.kind = 0;
    this.values = values;
    this.target = target;
  }

  @Override
  public final void onItemSelected(
      android.widget.AdapterView parent, android.view.View view, int position, long id) {
    switch (this.kind) {
      case 0:
        {
          var current = (int[]) this.values;
          if (current[0] != position) {
            current[0] = position;
            ((java.util.function.IntConsumer) this.target).accept(position);
          }
          break;
        }
      default:
        {
          // position indexes values directly, so the list must follow the same order as the
          // spinner's items.
          String groupId = ((java.util.ArrayList<String>) this.values).get(position);
          SeasonTaskPanel panel = (SeasonTaskPanel) this.target;
          if (!panel.selectedGroupId.equals(groupId)) {
            panel.selectedGroupId = groupId;
            panel.render();
          }
        }
    }
  }

  @Override
  public final void onNothingSelected(android.widget.AdapterView parent) {}

  private final void onSelectionCleared(android.widget.AdapterView parent) {}

  private final void onSelectionReset(android.widget.AdapterView parent) {}
}
