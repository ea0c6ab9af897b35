/*
 * Styles spinner rows for one of two owners. Kind 0 reuses the platform's recycled
 * simple_spinner_item row. Kind 1 creates a new TextView on every call and ignores convertView.
 * getDropDownView falls back to the default row for every kind except 1. getView takes the
 * SeasonTaskPanel path for every kind except 0.
 */
package app.core;

import com.cymetia.recognition.prototype.MainActivity;

/**
 * `kind` 0 is owned by RecipeState and only restyles the closed view. `kind` 1 is owned by
 * SeasonTaskPanel and builds both views itself.
 */
public final class SpinnerAdapter extends android.widget.ArrayAdapter {
  public final Object owner;
  public final int kind;

  public SpinnerAdapter(Object owner, MainActivity activity, java.util.List items, int kind) {
    super(activity, android.R.layout.simple_spinner_item, items);
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public android.view.View getDropDownView(
      int position, android.view.View convertView, android.view.ViewGroup parent) {
    switch (this.kind) {
      case 1:
        {
          SeasonTaskPanel panel = (SeasonTaskPanel) this.owner;
          // Dropdown rows use size 13 with 14dp padding on every side over the surface color,
          // against size 11 in the closed view.
          android.widget.TextView view =
              panel.viewFactory.createText(
                  (String) getItem(position), 13, MainScreen.COLOR_TEXT);
          view.setPadding(
              panel.viewFactory.dp(14),
              panel.viewFactory.dp(14),
              panel.viewFactory.dp(14),
              panel.viewFactory.dp(14));
          view.setBackgroundColor(MainScreen.COLOR_SURFACE);
          return view;
        }
      default:
        return super.getDropDownView(position, convertView, parent);
    }
  }

  @Override
  public final android.view.View getView(
      int position, android.view.View convertView, android.view.ViewGroup parent) {
    switch (this.kind) {
      case 0:
        {
          android.widget.TextView view =
              (android.widget.TextView) super.getView(position, convertView, parent);
          view.setTextColor(MainScreen.COLOR_TEXT);
          view.setTextSize(12f);
          RecipeState panel = (RecipeState) this.owner;
          view.setPadding(
              panel.dp(4), panel.dp(12), panel.dp(4), panel.dp(12));
          return view;
        }
      default:
        {
          SeasonTaskPanel panel = (SeasonTaskPanel) this.owner;
          android.widget.TextView view =
              panel.viewFactory.createText(
                  (String) getItem(position), 11, MainScreen.COLOR_TEXT_DIM);
          // The closed view stays on one line, ends long names with an ellipsis and right-aligns
          // them with 5dp of right padding.
          view.setSingleLine();
          view.setEllipsize(android.text.TextUtils.TruncateAt.END);
          view.setGravity(android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);
          view.setPadding(0, 0, panel.viewFactory.dp(5), 0);
          return view;
        }
    }
  }
}
