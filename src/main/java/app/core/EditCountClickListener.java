/*
 * Click handler that lets the user edit how many of one price item they own, through a dialog
 * holding a single text field.
 */
package app.core;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

/**
 * The field is prefilled from the owned-count map in prefs, using 0 when the item id has no entry.
 * The negative button has a null listener, so it only closes the dialog. Saving is handed to
 * InventoryCountListener, which receives the same field, item, button and row.
 */
public final class EditCountClickListener implements View.OnClickListener { public final RecipeState owner; public final PriceRecord entry; public final Button button; public final BackgroundTask2 row; public EditCountClickListener(RecipeState owner, PriceRecord entry, Button button, BackgroundTask2 row) { this.owner = owner; this.entry = entry; this.button = button; this.row = row; } public void onClick(View view) { RecipeState panel = this.owner; HashMap counts = panel.prefs.getOwnedMap(); PriceRecord item = this.entry; EditText input = panel.createEditText("\u5df2\u6709\u6570\u91cf", String.valueOf(counts.getOrDefault(item.id, 0)), true); new AlertDialogBuilder(panel.activity).setTitle("\u5df2\u6709\u6570\u91cf \u00b7 " + item.name) .setView(input).setNegativeButton("\u53d6\u6d88", null) .setPositiveButton("\u4fdd\u5b58", new InventoryCountListener(panel, input, item, this.button, this.row)).show(); } }
