/*
 * Handles the confirm button of a dialog that edits how many of one item the user owns. It
 * validates the typed number, saves it for the item's id, updates the button label and runs the
 * callback.
 */
package app.core;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public final class InventoryCountListener implements DialogInterface.OnClickListener {
    public final RecipeState owner;
    public final EditText inputField;
    public final PriceRecord item;
    public final Button button;
    public final BackgroundTask2 onApplied;

    public InventoryCountListener(RecipeState owner, EditText inputField, PriceRecord item, Button button, BackgroundTask2 onApplied) {
        this.owner                   = owner;
        this.inputField = inputField;
        this.item = item;
        this.button = button;
        this.onApplied = onApplied;
    }

    @Override public final  void onClick(DialogInterface di, int which) {
        EditText inputField= this.inputField;
        PriceRecord item =this.item;
        TextView button =this.button;
        BackgroundTask2  onApplied =this.onApplied;
        RecipeState owner = this.owner;

        int value;
        try {
            value =Integer.parseInt(inputField.getText().toString());
            // Out-of-range values are sent to the same catch as unparsable text, so "-3",
            // "1000000" and "" all end in the error toast.
            if (value < 0 || value > 999_999) throw new NumberFormatException();
            owner.prefs .setOwned(value, item.id);
            button.setText("已有 " + value + " 件");
            onApplied.run();
            // Budget recipes are redrawn only while the owner is visible on tab 2.
            if (owner.visible&&owner.tab == 2) owner.renderBudgetRecipes();
        } catch (Exception ignored) {
            // Any exception in the block shows this toast, including one thrown by the save or the
            // callback after parsing succeeded.
            DialogShower.showToast(owner.activity, Toast.LENGTH_SHORT, "请输入 0 至 999999 的整数。");
        }
    }
}
