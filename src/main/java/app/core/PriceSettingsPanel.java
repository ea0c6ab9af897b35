/*
 * Builds the price-display settings screen in code and keeps its widgets in step with
 * AssistantPreferences. The add and create helpers build rows of labelled switches and minus/plus
 * buttons sized in dp. Each control's events go to a small listener object that carries this panel
 * and a preference key. The caller stores the returned widgets in the public fields. refresh then
 * pushes the stored flags, the four price colours and the two offsets into those fields, so every
 * one of them must be assigned before it runs.
 */
package app.core;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cymetia.recognition.prototype.MainActivity;

public final class PriceSettingsPanel {

    public final MainActivity activity;
    public final AssistantPreferences settings;
    public final ActionRunnable resetCallback;
    /**
     * Holds four slots, matching the fixed loop bound in refresh. Each slot must be filled before
     * refresh is called, or that call throws NullPointerException.
     */
    public final TextView[] priceViews = new TextView[4];
    public Switch labelPricesSwitch;
    public Switch singleCellSwitch;
    public Switch ammoGroupSwitch;
    public Switch scopeMaterialsSwitch;
    public Switch scopeMedicinesSwitch;
    public Switch scopeAttachmentsSwitch;
    public PriceSwatchView preview;
    public TextView offsetXView;
    public TextView offsetYView;
    /**
     * Raised only while refresh writes stored flags into the switches. It is public, and the
     * listener built in addSwitch receives this panel.
     */
    public boolean updating;

    public PriceSettingsPanel(MainActivity activity, AssistantPreferences settings, ActionRunnable resetCallback) {
        this.activity = activity;
        this.settings = settings;
        this.resetCallback = resetCallback;
    }

    public final Button createButton(String text, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(MainScreen.COLOR_ACCENT);
        button.setTextSize(13);
        button.setMinWidth(0);
        // The 48 dp minimum height keeps each button a full touch target, whatever the length of
        // its text.
        button.setMinimumHeight(dp(48));
        button.setOnClickListener(new RunnableClickListener(action, 4));
        return button;
    }

    public final void addDivider(LinearLayout container) {
        View divider = new View(activity);
        divider.setBackgroundColor(MainScreen.COLOR_BORDER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1));
        params.setMargins(0, dp(12), 0, dp(12));
        container.addView(divider, params);
    }

    /**
     * Scales by the screen density and rounds to the nearest pixel. For example, 48 dp at density
     * 2.75 gives 132.0 and returns 132, and 1 dp at 1.5 rounds 1.5 up to 2.
     */
    public final int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public final TextView addPriceRow(LinearLayout container, String label, String key) {
        LinearLayout row = createRow();
        row.setMinimumHeight(dp(58));
        row.addView(createTextView(label, 13, true, MainScreen.COLOR_TEXT), new LinearLayout.LayoutParams(0, -2, 1));
        TextView value = createTextView("", 12, false, MainScreen.COLOR_TEXT_DIM);
        value.setGravity(Gravity.CENTER);
        value.setMinWidth(dp(52));
        // Both buttons carry the same preference key and differ only in the trailing 0 or 1 given
        // to CountAdjustTask.
        Button minus = createButton("−", new CountAdjustTask(this, key, 0));
        Button plus = createButton("+", new CountAdjustTask(this, key, 1));
        minus.setContentDescription("价格" + label + "减少");
        plus.setContentDescription("价格" + label + "增加");
        row.addView(minus, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // The value view starts empty and is returned to the caller, so its text appears only
        // after refresh or another writer sets it.
        row.addView(value);
        row.addView(plus, new LinearLayout.LayoutParams(dp(48), dp(48)));
        container.addView(row);
        return value;
    }

    /**
     * The flag stays set only across the setChecked calls. The colour and offset updates run after
     * it is cleared.
     */
    public final void refresh() {
        updating = true;
        labelPricesSwitch.setChecked(settings.getFlag("label_prices"));
        singleCellSwitch.setChecked(settings.getFlag("price_single_cell"));
        ammoGroupSwitch.setChecked(settings.getFlag("price_ammo_group"));
        scopeMaterialsSwitch.setChecked(settings.getFlag("scope_materials"));
        scopeMedicinesSwitch.setChecked(settings.getFlag("scope_medicines"));
        scopeAttachmentsSwitch.setChecked(settings.getFlag("scope_attachments"));
        updating = false;
        for (int i = 0; i < 4; i++) {
            // Each row shows the hex form of its colour and is also painted in that colour, so the
            // text itself acts as a sample.
            priceViews[i].setText(ColorScheme.toHex(settings.getPriceColor(i)));
            priceViews[i].setTextColor(settings.getPriceColor(i));
        }
        offsetXView.setText(settings.getPriceOffset("price_offset_x") + " 像素");
        offsetYView.setText(settings.getPriceOffset("price_offset_y") + " 像素");
        // Invalidating the preview makes it redraw with the values that were just stored.
        preview.invalidate();
    }

    public final LinearLayout createRow() {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    public final TextView createTextView(String text, int sizeSp, boolean bold, int color) {
        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextSize(sizeSp);
        tv.setTextColor(color);
        tv.setIncludeFontPadding(false);
        tv.setLineSpacing(dp(3), 1.0f);
        if (bold) {
            tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return tv;
    }

    /**
     * The row holds a bold title on the left with weight 1, a clickable "说明" text, and the switch.
     * Tapping the text passes the title and description to ActionClickListener2. The switch starts
     * from the stored flag for the key.
     */
    public final Switch addSwitch(LinearLayout container, String title, String desc, String key) {
        LinearLayout row = createRow();
        LinearLayout textContainer = new LinearLayout(activity);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.addView(createTextView(title, 14, true, MainScreen.COLOR_TEXT));
        TextView descView = createTextView("说明", 11, false, MainScreen.COLOR_TEXT_DIM);
        descView.setPadding(0, dp(6), dp(8), 0);
        descView.setMinimumHeight(dp(44));
        descView.setGravity(Gravity.CENTER_VERTICAL);
        descView.setContentDescription(title.concat("说明"));
        descView.setOnClickListener(new ActionClickListener2(this, title, desc, 0));
        row.addView(textContainer, new LinearLayout.LayoutParams(0, -2, 1));
        Switch aSwitch = new Switch(activity);
        aSwitch.setContentDescription(title);
        aSwitch.setMinimumWidth(dp(48));
        aSwitch.setMinimumHeight(dp(58));
        aSwitch.setChecked(settings.getFlag(key));
        // A ColorStateList picks the first state set that matches. The checked entry must come
        // before the empty array, which matches every state and serves as the fallback.
        int[][] states = {{android.R.attr.state_checked}, new int[0]};
        aSwitch.setThumbTintList(new ColorStateList(states, new int[]{MainScreen.COLOR_ACCENT, MainScreen.COLOR_TEXT_DIM}));
        int[][] trackStates = {{android.R.attr.state_checked}, new int[0]};
        // When checked, the track uses the fixed colour int given here; otherwise it uses the
        // border colour.
        aSwitch.setTrackTintList(new ColorStateList(trackStates, new int[]{-12490417, MainScreen.COLOR_BORDER}));
        aSwitch.setOnCheckedChangeListener(new CheckedChangeListener(1, this, key));
        row.addView(descView);
        row.addView(aSwitch);
        container.addView(row);
        return aSwitch;
    }

}
