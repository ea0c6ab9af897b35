/*
 * Handles a tap on one avatar choice in the profile dialog. It stores the chosen avatar id on the
 * owning controller, then sets the alpha of every button in the "avatars"-tagged rows so that only
 * the button whose tag equals that id stands out. The index must be a valid position in
 * PlayerProfileHelper.avatarIds.
 */
package app.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class AvatarFilterClickListener implements View.OnClickListener {
    public final ProfileDialogController owner;
    public final int index;
    public final LinearLayout avatarRow;

    public AvatarFilterClickListener(ProfileDialogController owner, int index, LinearLayout avatarRow) {
        this.owner = owner;
        this.index = index;
        this.avatarRow = avatarRow;
    }

    @Override
    public final void onClick(View view) {
        ProfileDialogController controller = this.owner;
        // The id is stored first because the loop below compares every button tag against it.
        controller.defaultAvatarId = PlayerProfileHelper.avatarIds[this.index];
        for (int i = 0; i < this.avatarRow.getChildCount(); ++i) {
            View child = this.avatarRow.getChildAt(i);
            // Only children tagged "avatars" are cast to ViewGroup and scanned; other children of
            // the layout are left untouched.
            if ("avatars".equals(child.getTag())) {
                ViewGroup row = (ViewGroup) child;
                for (int j = 0; j < row.getChildCount(); ++j) {
                    View button = row.getChildAt(j);
                    // The selected button is drawn fully opaque and all others at half alpha. Tags
                    // are compared with equals, so button tags must hold the same id strings.
                    button.setAlpha(
                            controller.defaultAvatarId.equals(button.getTag()) ? 1.0F : 0.5F);
                }
            }
        }
    }
}
