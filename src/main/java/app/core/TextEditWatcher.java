/*
 * A text watcher that acts only in onTextChanged, on every edit. Kind 0 saves the text as the
 * draft in MainScreen's SharedPreferences. Any other kind passes the text to the owner as a
 * Consumer.
 */
package app.core;

import android.content.SharedPreferences;

public final class TextEditWatcher implements android.text.TextWatcher {
  public final Object owner;
  public final int kind;

  public TextEditWatcher(Object owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  private final void onAfterEdit(android.text.Editable editable) {}

  private final void onBeforeEdit(android.text.Editable editable) {}

  private final void onBeforeChange(
      int start, int count, int after, CharSequence sequence) {}

  private final void onChange(
      int start, int before, int count, CharSequence sequence) {}

  @Override
  public final void afterTextChanged(android.text.Editable editable) {}

  @Override
  public final void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

  @Override
  public final void onTextChanged(CharSequence sequence, int start, int before, int count) {
    switch (this.kind) {
      case 0:
        {
          MainScreen screen = (MainScreen) this.owner;
          AssistantPreferences prefs = screen.prefs;
          String text = sequence.toString();
          SharedPreferences storage = prefs.prefs;
          // The write happens only when the text differs from the stored draft, and that same
          // write removes submission_id. apply stores the change asynchronously.
          if (!storage.getString("draft", "").equals(text)) {
            storage.edit().putString("draft", text).remove("submission_id").apply();
          }
          break;
        }
      default:
        ((java.util.function.Consumer) this.owner).accept(sequence.toString());
    }
  }
}
