/*
 * Builds the app's styled views in code from one MainActivity: layouts, text, inputs, buttons and
 * rounded backgrounds, all sized in dp through dp(). It also has two helpers that open the system
 * overlay settings and send preferences to the capture service. Composite builders reuse the
 * simpler ones: createCard uses createColumn and createRoundedBackground, and
 * createSecondaryButton restyles what createButton returns, so style changes in a base builder
 * carry over.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.cymetia.recognition.prototype.CaptureService;
import com.cymetia.recognition.prototype.MainActivity;

public final class ViewFactory {
    public final MainActivity activity;

    public ViewFactory(MainActivity activity) {
        this.activity = activity;
    }

    public LinearLayout createColumn() {
        LinearLayout column = new LinearLayout(this.activity);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    public LinearLayout createRow() {
        LinearLayout row = new LinearLayout(this.activity);
        // Horizontal is LinearLayout's default orientation, so only vertical centering needs to be
        // set.
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    public LinearLayout createCard() {
        LinearLayout card = createColumn();
        card.setPadding(dp(14.0F), dp(13.0F), dp(14.0F), dp(13.0F));
        card.setBackground(createRoundedBackground(MainScreen.COLOR_SURFACE, 14, MainScreen.COLOR_BORDER));
        return card;
    }

    public TextView createText(String text, int textSizeSp, int color) {
        TextView view = new TextView(this.activity);
        view.setText(text);
        view.setTextSize((float)textSizeSp);
        view.setTextColor(color);
        // Turning off font padding removes the extra space above and below the glyphs, so the text
        // height follows the text size.
        view.setIncludeFontPadding(false);
        return view;
    }

    public TextView createTitle(int sizeSp, String title) {
        TextView view = createText(title, sizeSp, MainScreen.COLOR_TEXT);
        view.setTypeface(Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        return view;
    }

    public TextView createTag(String label) {
        TextView view = createText(label, 10, MainScreen.COLOR_GOLD);
        view.setPadding(dp(6.0F), dp(3.0F), dp(6.0F), dp(3.0F));
        view.setBackground(createRoundedBackground(-13620705, 4, 0));
        return view;
    }

    public EditText createInput(String hint, String text) {
        EditText input = new EditText(this.activity);
        input.setHint(hint);
        input.setText(text);
        input.setTextSize(14.0F);
        input.setTextColor(MainScreen.COLOR_TEXT);
        input.setHintTextColor(MainScreen.COLOR_TEXT_DIM);
        input.setPadding(dp(12.0F), dp(11.0F), dp(12.0F), dp(11.0F));
        input.setBackground(createRoundedBackground(MainScreen.COLOR_BG, 9, MainScreen.COLOR_BORDER));
        return input;
    }

    /**
     * Primary buttons get bold text in the background color on a gold fill with no stroke; other
     * buttons get gold text on the background color with a stroke. Both the TextView and View
     * minimum setters are reset, because each imposes its own minimum size. The null state
     * animator removes the default press elevation change.
     */
    public Button createButton(String text, boolean primary, Runnable clickAction) {
        Button button = new Button(this.activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(13.0F);
        button.setTypeface(Typeface.DEFAULT, primary ? android.graphics.Typeface.BOLD : 0);
        button.setTextColor(primary ? MainScreen.COLOR_BG : MainScreen.COLOR_GOLD);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(44.0F));
        button.setMinimumHeight(dp(44.0F));
        button.setPadding(dp(12.0F), dp(9.0F), dp(12.0F), dp(9.0F));
        GradientDrawable shape = createRoundedBackground(primary ? MainScreen.COLOR_GOLD : MainScreen.COLOR_BG, 10, primary ? 0 : -11450577);
        // The shape is passed as the ripple's content with no mask, so the ripple is drawn over
        // the rounded background.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(585088371), shape, null));
        button.setStateListAnimator(null);
        button.setOnClickListener(new RunnableClickListener(clickAction, 6));
        return button;
    }

    /**
     * Overrides the text color and replaces the background with a stroke-less 8 dp shape, keeping
     * the click listener that createButton set.
     */
    public Button createSecondaryButton(String text, Runnable action) {
        Button button = createButton(text, false, action);
        button.setTextColor(MainScreen.COLOR_TEXT_DIM);
        GradientDrawable bg = createRoundedBackground(MainScreen.COLOR_BG, 8, 0);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(585088371), bg, null));
        return button;
    }

    /**
     * A stroke color of 0 means no border; because 0 is also fully transparent black, a
     * transparent stroke cannot be requested. The radius is converted from dp, so 14 at density
     * 2.0 gives 28 px.
     */
    public GradientDrawable createRoundedBackground(int fillColor, int radiusDp, int strokeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fillColor);
        shape.setCornerRadius(dp(radiusDp));
        if (strokeColor != 0) {
            shape.setStroke(dp(1.0F), strokeColor);
        }
        return shape;
    }

    /**
     * In a horizontal layout, a width of 0 with a weight makes LinearLayout share the leftover
     * space by weight; -2 is WRAP_CONTENT height.
     */
    public static void addWeightedView(LinearLayout layout, View view, float weight) {
        layout.addView(view, new LinearLayout.LayoutParams(0, -2, weight));
    }

    public void addSpacer(LinearLayout layout, int widthDp) {
        // A height of 1 px is enough, since the Space only provides a horizontal gap.
        layout.addView(new Space(this.activity), new LinearLayout.LayoutParams(dp(widthDp), 1));
    }

    public void addSpacedView(LinearLayout layout, View view, int topMarginDp) {
        // -1 is MATCH_PARENT width and -2 is WRAP_CONTENT height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topMarginDp);
        layout.addView(view, params);
    }

    public void addDivider(LinearLayout layout, int topMarginDp) {
        View divider = new View(this.activity);
        divider.setBackgroundColor(MainScreen.COLOR_BORDER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1.0F));
        params.topMargin = dp(topMarginDp);
        layout.addView(divider, params);
    }

    /**
     * Opens the system overlay-permission page for this package. If no activity handles the intent
     * or the start is refused, a message is shown instead.
     */
    public void openOverlaySettings() {
        MainActivity act = this.activity;
        try {
            Intent settingsIntent = new Intent(
                "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                Uri.parse("package:" + act.getPackageName()));
            act.startActivity(settingsIntent);
        } catch (ActivityNotFoundException | SecurityException e) {
            act.showMessage("无法打开悬浮窗设置，请在系统设置中手动开启。");
        }
    }

    /**
     * Acts only when the service is already running. startService then delivers the PREFERENCES
     * intent to onStartCommand of that instance instead of creating a new one.
     */
    public void restartCaptureService() {
        if (CaptureService.running) {
            Intent prefsIntent = new Intent(this.activity, CaptureService.class)
                .setAction("com.cymetia.recognition.prototype.PREFERENCES");
            this.activity.startService(prefsIntent);
        }
    }

    /**
     * Rounds to the nearest pixel: for example, 22 dp at density 2.75 is 60.5, which Math.round
     * makes 61.
     */
    public int dp(float value) {
        float density = this.activity.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
}
