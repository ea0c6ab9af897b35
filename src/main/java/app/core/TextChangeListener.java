package app.core;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;

public final class TextChangeListener implements TextWatcher {
    public final int mode;
    public final Object source;
    public final Object target;

    private void reportBefore(int start, int count, int after, CharSequence s) {  }

    private void reportOn(int start, int before, int count, CharSequence s) {  }

    private void flushAfter(Editable editable) {  }

    private void flushBefore(Editable editable) {  }

    public TextChangeListener(boolean[] target, ColorInputUpdater source) {
        this.mode = 0;
        this.target = target;
        this.source = source;
    }

    public final void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
        // Mode 0 hits default and returns early. Mode 1 leaves the switch and falls through to the
        // draft save below.
        switch (this.mode) {
            default: {
                ColorInputUpdater colorInputUpdater = (ColorInputUpdater)this.source;
                // While target[0] is true, the updater does not run.
                if (!((boolean[])this.target)[0]) {
                    colorInputUpdater.run();
                    return;
                }
                return;
            }
            case 1: 
        }
        SharedPreferences sharedPreferences = (SharedPreferences)this.target;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        ChatRoomPanel chatRoomPanel = (ChatRoomPanel)this.source;
        // Every change overwrites the draft with the full current text. apply() writes
        // asynchronously.
        editor.putString(chatRoomPanel.draftKey, charSequence.toString()).apply();
    }

    public final void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
        // Both modes ignore this callback.
        switch (this.mode) {
            default: {
                return;
            }
            case 1: 
        }
    }

    public final void afterTextChanged(Editable editable) {
        switch (this.mode) {
            default: {
                return;
            }
            case 1: 
        }
    }

    /**
     * Mode 1 saves drafts. The other constructor sets mode 0, which runs the colour updater.
     */
    public TextChangeListener(ChatRoomPanel source, SharedPreferences target) {
        this.mode = 1;
        this.source = source;
        this.target = target;
    }
}
