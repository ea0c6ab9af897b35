/*
 * Click listener whose kind selects the action: kind 0 switches a MainScreen to the page at index,
 * and any other kind opens a price colour editor on a PriceSettingsPanel for the category at
 * index. The editor is a scrolling column with a preview swatch, three channel sliders with value
 * labels, a hex field and a feedback line. The updater, the text listener and every slider
 * listener share one updating flag, and the show listener is attached before the dialog is shown.
 */
package app.core;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cymetia.recognition.prototype.MainActivity;

public final class SwatchClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    /**
     * The page number for kind 0; for the editor, the category that indexes ColorScheme.LABELS and
     * the saved price colours.
     */
    public final int index;

    public SwatchClickListener(Object owner, int index, int kind) {
        this.kind = kind;
        this.target = owner;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        Object self = target;
        switch (this.kind) {
            case 0:
                ((MainScreen) self).setPage(this.index);
                return;
            default:
                // price color editor for the category at index.
                PriceSettingsPanel panel = (PriceSettingsPanel) self;
                MainActivity dialogContext = panel.activity;
                LinearLayout dialogContent = new LinearLayout(dialogContext);
                dialogContent.setOrientation(LinearLayout.VERTICAL);
                dialogContent.setPadding(panel.dp(20.0F), panel.dp(12.0F), panel.dp(20.0F), panel.dp(12.0F));

                final View swatch = new View(dialogContext);
                // -1 is MATCH_PARENT, so the swatch spans the dialog width at a height of 32 dp.
                dialogContent.addView(swatch, new LinearLayout.LayoutParams(-1, panel.dp(32.0F)));
                final SeekBar[] sliders = new SeekBar[3];
                final TextView[] valueLabels = new TextView[3];
                String[] channelNames = new String[]{"\u4ef7\u683c\u7ea2\u8272\u5206\u91cf", "\u4ef7\u683c\u7eff\u8272\u5206\u91cf", "\u4ef7\u683c\u84dd\u8272\u5206\u91cf"};
                for (int channel = 0; channel < sliders.length; ++channel) {
                    ViewGroup row = panel.createRow();
                    valueLabels[channel] = panel.createTextView("", 12, false, MainScreen.COLOR_TEXT);
                    valueLabels[channel].setMinWidth(panel.dp(52.0F));
                    row.addView(valueLabels[channel]);
                    sliders[channel] = new SeekBar(dialogContext);
                    // Each slider covers 0 to 255, the range of one 8-bit colour channel.
                    sliders[channel].setMax(255);
                    sliders[channel].setMinimumHeight(panel.dp(48.0F));
                    sliders[channel].setContentDescription(channelNames[channel]);
                    // Zero width with weight 1 gives the slider the row's remaining width after
                    // the 52 dp label; -2 is WRAP_CONTENT for the height.
                    row.addView(sliders[channel], new LinearLayout.LayoutParams(0, -2, 1.0f));
                    dialogContent.addView(row);
                }

                EditText hexInput = new EditText(dialogContext);
                hexInput.setTextColor(MainScreen.COLOR_TEXT);
                hexInput.setSingleLine(true);
                // Seven characters fits the "#RRGGBB" form exactly.
                hexInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
                hexInput.setHint("#RRGGBB");
                hexInput.setContentDescription("\u4ef7\u683c\u989c\u8272\u4ee3\u7801");
                // Pre-filled with the saved colour for this category, so the editor opens on the
                // current value.
                hexInput.setText(ColorScheme.toHex(panel.settings.getPriceColor(this.index)));
                dialogContent.addView(hexInput);

                TextView feedback = panel.createTextView("", 11, false, -28770);
                dialogContent.addView(feedback);
                ScrollView scroller = new ScrollView(dialogContext);
                scroller.addView(dialogContent);

                AlertDialog dialog = new AlertDialogBuilder(dialogContext).setTitle(ColorScheme.LABELS[this.index] + " \u00b7 \u4ef7\u683c\u989c\u8272").setView(scroller)
                        .setPositiveButton("\u4f7f\u7528\u6b64\u989c\u8272", null).setNegativeButton("\u53d6\u6d88", null).create();
                // A one-element array, so the updater and every listener created below share one
                // mutable flag.
                boolean[] updating = new boolean[]{false};
                // Created before the listeners because the text listener needs it.
                final ColorInputUpdater refresh = new ColorInputUpdater(hexInput, dialog, feedback, updating, swatch, sliders, valueLabels);
                hexInput.addTextChangedListener(new TextChangeListener(updating, refresh));
                for (int channel = 0; channel < sliders.length; ++channel) {
                    sliders[channel].setOnSeekBarChangeListener(new SeekBarListener(updating, hexInput, sliders));
                }
                dialog.setOnShowListener(new DialogShowListener(panel, refresh, dialog, hexInput, this.index));
                DialogShower.showDialog(dialog);
        }
    }
}
