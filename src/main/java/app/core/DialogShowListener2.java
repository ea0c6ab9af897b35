/*
 * When the dialog appears, its positive button's click handler is replaced by an
 * ActionClickListener2 built from the stored controller, label and dialog plus the constant 2.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
   public final ProfileDialogController controller;
   public final AlertDialog dialog;
   public final String label;

   public DialogShowListener2(ProfileDialogController controller, AlertDialog dialog, String label) {
      this.controller = controller;
      this.dialog = dialog;
      this.label = label;
   }

   @Override
   public final void onShow(DialogInterface dialogInterface) {
      // Runs on show because an AlertDialog's buttons are only available once it has been shown.
      this.dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener(new ActionClickListener2(this.controller, this.label, this.dialog, 2));
   }
}
