/*
 * Routes show() through DialogShower, which can suppress the dialog during recognition; the
 * created dialog is returned either way.
 */
package app.core;

import android.app.AlertDialog;
import android.content.Context;

public final class AlertDialogBuilder extends AlertDialog.Builder {
   
   public AlertDialogBuilder(Context context) {
      super(context);
   }
   
   @Override
   public final AlertDialog show() {
      
      final AlertDialog dialog=create();
      final AlertDialog alertDialog=dialog;
      DialogShower.showDialog(dialog);
      return alertDialog;
   }
}
