/*
 * When an AlertDialog is dismissed, removes it from the owner's openDialogs collection, so that
 * collection no longer holds the closed dialog.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
   
   public final RecipeState owner;
   
   public final AlertDialog dialog;
   
   public DialogDismissListener(RecipeState recipeState,AlertDialog alertDialog) {
      
      owner=recipeState;
      dialog=alertDialog;
   }
   
   @Override
   public final void onDismiss(DialogInterface dialogInterface) {
      
      owner.openDialogs.remove(dialog);
   }
}
