package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.cymetia.recognition.prototype.CaptureService;

/**
 * Overlay window holding a 48dp collapsed button and an expanded panel with recognition, label and
 * exit controls. show and hide may alternate; destroy is final, and show, setExpanded and
 * syncSwitches do nothing after it.
 */
public final class FloatingControls {
    public final CaptureService service;
    public final ApiClient callbacks;
    public final WindowManager windowManager;
    public final AssistantPreferences settings;
    public final SharedPreferences prefs;
    public final FrameLayout root;
    public final ImageButton collapsedButton;
    public final LinearLayout expandedPanel;
    public final WindowManager.LayoutParams windowParams;
    public final Switch recognitionSwitch;
    public final Switch labelSwitch;
    /**
     * Registered in the constructor and unregistered only in destroy.
     */
    public final LabelPrefListener prefListener =
            new LabelPrefListener(this);

    public Rect screenBounds = new Rect();
    public boolean attached;
    public boolean expanded;
    public boolean released;
    /**
     * True only while syncSwitches sets the switches, so those calls can be told apart from user
     * toggles.
     */
    public boolean syncingSwitches;
    /**
     * Top-left of the collapsed button in screen pixels. updateLayout clamps it into screenBounds
     * and writes the clamped value back.
     */
    public int posX;
    public int posY;
    /** True from touch down to up or cancel on the collapsed button (DragTouchListener). */
    public boolean dragging;

    public FloatingControls(CaptureService service, ApiClient callbacks) {
        this.service = service;
        this.callbacks = callbacks;
        windowManager = service.getSystemService(WindowManager.class);
        settings = new AssistantPreferences(service);
        prefs = service.getSharedPreferences("capture_preferences",
                Context.MODE_PRIVATE);

        root = new FrameLayout(service);

        collapsedButton = new ImageButton(service);
        collapsedButton.setImageResource(2131165292);
        collapsedButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        collapsedButton.setPadding(dp(10), dp(10), dp(10), dp(10));
        GradientDrawable collapsedBackground = new GradientDrawable();
        collapsedBackground.setColor(0xFF19352D);
        collapsedBackground.setCornerRadius(dp(24));
        collapsedBackground.setStroke(dp(1), 0xFF466C5C);
        collapsedButton.setBackground(collapsedBackground);
        collapsedButton.setContentDescription("展开识别控制");
        collapsedButton.setOnClickListener(new FlagClickListener(this, 0));
        collapsedButton.setOnTouchListener(new DragTouchListener(this));
        root.addView(collapsedButton, new FrameLayout.LayoutParams(
                dp(48), dp(48)));

        expandedPanel = new LinearLayout(service);
        expandedPanel.setOrientation(LinearLayout.VERTICAL);
        expandedPanel.setPadding(dp(14), dp(6), dp(14), dp(8));
        GradientDrawable panelBackground = new GradientDrawable();
        panelBackground.setColor(0xFF162226);
        panelBackground.setCornerRadius(dp(16));
        panelBackground.setStroke(dp(1), 0xFF466C5C);
        expandedPanel.setBackground(panelBackground);

        LinearLayout title = new LinearLayout(service);
        title.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleText = new TextView(service);
        titleText.setText("游戏识别助手");
        titleText.setTextSize(15);
        titleText.setTextColor(0xFFEDF5F1);
        titleText.setGravity(Gravity.CENTER_VERTICAL);
        titleText.setTypeface(null, Typeface.BOLD);
        title.addView(titleText, new LinearLayout.LayoutParams(
                0, dp(44), 1.0f));

        Button collapse = createButton("收起");
        collapse.setContentDescription("收起识别控制");
        collapse.setOnClickListener(new FlagClickListener(this, 1));
        title.addView(collapse, new LinearLayout.LayoutParams(
                dp(58), dp(44)));
        expandedPanel.addView(title);

        recognitionSwitch = createSwitch("识别");
        labelSwitch = createSwitch("名称显示");
        expandedPanel.addView(recognitionSwitch, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));
        expandedPanel.addView(labelSwitch, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));
        recognitionSwitch.setOnCheckedChangeListener(
                new CheckChangeListener(this, callbacks, 0));
        labelSwitch.setOnCheckedChangeListener(
                new CheckChangeListener(this, callbacks, 1));

        Button exit = createButton("结束并退出");
        exit.setTextColor(0xFFE6B8AD);
        exit.setOnClickListener(new ClickActionHandler(1, this, callbacks));
        expandedPanel.addView(exit, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
        root.addView(expandedPanel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The controls start collapsed, matching the 48dp window size below.
        expandedPanel.setVisibility(View.GONE);

        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath the overlay.
        windowParams = new WindowManager.LayoutParams(
                dp(48),
                dp(48),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // With TOP|LEFT gravity, x and y are plain offsets from the top-left corner.
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.setTitle("DeltaLoot floating controls");

        computeBounds();
        // The button starts at the right edge, a quarter of the way down. Example: top 100 and
        // height 2000 give posY 600.
        posX = screenBounds.right - dp(48);
        posY = screenBounds.top + screenBounds.height() / 4;
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        syncSwitches();
    }

    /**
     * Example: at density 2.75, dp(48) is 132 pixels.
     */
    public int dp(int value) {
        return Math.round(value * service.getResources()
                .getDisplayMetrics().density);
    }

    public Switch createSwitch(String label) {
        Switch toggle = new Switch(service);
        toggle.setText(label);
        toggle.setContentDescription(label);
        toggle.setTextSize(14);
        toggle.setTextColor(0xFFEDF5F1);
        toggle.setShowText(false);
        int[][] states = {
                new int[]{android.R.attr.state_checked},
                new int[0]
        };
        toggle.setThumbTintList(new ColorStateList(
                states,
                new int[]{0xFF98E4C3, 0xFF849995}));
        toggle.setTrackTintList(new ColorStateList(
                states,
                new int[]{0xFF416E59, 0xFF30403E}));
        return toggle;
    }

    public Button createButton(String label) {
        Button button = new Button(service);
        button.setText(label);
        button.setTextSize(12);
        button.setAllCaps(false);
        button.setTextColor(0xFF98E4C3);
        button.setBackgroundColor(0x00000000);
        button.setPadding(0, 0, 0, 0);
        return button;
    }

    /**
     * Does nothing after destroy, when already attached, when the floating_window_enabled flag is
     * off, or without overlay permission. If addView throws, attached stays false and a later call
     * can retry.
     */
    public void show() {
        if (released || attached
                || !settings.getFlag("floating_window_enabled")
                || !Settings.canDrawOverlays(service)) {
            return;
        }
        // Layout is computed before adding the view, so the first frame already uses the clamped
        // position.
        updateLayout();
        try {
            windowManager.addView(root, windowParams);
            attached = true;
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Clears attached even when removal throws, and resets to collapsed so the next show starts
     * small.
     */
    public void hide() {
        if (!attached) {
            return;
        }
        try {
            windowManager.removeViewImmediate(root);
        } catch (RuntimeException ignored) {
        }
        attached = false;
        expanded = false;
        collapsedButton.setVisibility(View.VISIBLE);
        expandedPanel.setVisibility(View.GONE);
    }

    public void destroy() {
        if (released) {
            return;
        }
        // Set before removal, so a second call or a later show is a no-op.
        released = true;
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
        if (attached) {
            try {
                windowManager.removeViewImmediate(root);
            } catch (RuntimeException ignored) {
            }
            attached = false;
        }
    }

    public void syncSwitches() {
        if (released) {
            return;
        }
        syncingSwitches = true;
        // The recognition switch reads as on only while capture runs and is not paused.
        recognitionSwitch.setChecked(
                CaptureService.running && !CaptureService.paused);
        labelSwitch.setChecked(settings.getFlag("label_names"));
        syncingSwitches = false;
    }

    public void setExpanded(boolean shouldExpand) {
        if (released) {
            return;
        }
        expanded = shouldExpand;
        syncSwitches();
        collapsedButton.setVisibility(expanded ? View.GONE : View.VISIBLE);
        expandedPanel.setVisibility(expanded ? View.VISIBLE : View.GONE);
        updateLayout();
    }

    /**
     * On API 30 and later this uses the current window bounds minus system bars and display
     * cutout. Older versions fall back to display size with fixed 30dp top and 54dp bottom
     * margins. Both add a 6dp margin.
     */
    public void computeBounds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            Insets safe =
                    metrics.getWindowInsets().getInsetsIgnoringVisibility(
                            WindowInsets.Type.systemBars()
                                    | WindowInsets.Type.displayCutout());
            screenBounds = new Rect(
                    bounds.left + safe.left + dp(6),
                    bounds.top + safe.top + dp(6),
                    bounds.right - safe.right - dp(6),
                    bounds.bottom - safe.bottom - dp(6));
            return;
        }

        DisplayMetrics metrics = service.getResources().getDisplayMetrics();
        screenBounds = new Rect(
                dp(6),
                dp(30),
                metrics.widthPixels - dp(6),
                metrics.heightPixels - dp(54));
    }

    /**
     * The size is capped at the bounds first, then the position is moved so the whole rect fits.
     * Example: bounds 0..1000 wide, x 980 and width 132 give x 868.
     */
    public static Rect clampRect(
            int x,
            int y,
            int width,
            int height,
            Rect bounds) {
        int boundedWidth = Math.min(width, bounds.width());
        int boundedHeight = Math.min(height, bounds.height());
        int boundedX = Math.max(
                bounds.left,
                Math.min(x, bounds.right - boundedWidth));
        int boundedY = Math.max(
                bounds.top,
                Math.min(y, bounds.bottom - boundedHeight));
        return new Rect(
                boundedX,
                boundedY,
                boundedX + boundedWidth,
                boundedY + boundedHeight);
    }

    public void updateLayout() {
        int collapsedWidth = dp(48);
        int collapsedHeight = dp(48);
        int windowWidth = Math.min(
                screenBounds.width(),
                dp(expanded ? 252 : 48));
        int windowHeight = Math.min(
                screenBounds.height(),
                dp(expanded ? 202 : 48));

        // The anchor is always the collapsed button's rect, so expanding and collapsing keep the
        // button's spot.
        Rect anchor = clampRect(
                posX,
                posY,
                collapsedWidth,
                collapsedHeight,
                screenBounds);
        posX = anchor.left;
        posY = anchor.top;
        // When expanding on the right half, grow the window towards the left.
        int windowX = expanded && posX >= screenBounds.centerX()
                ? anchor.right - windowWidth
                : posX;
        Rect placed = clampRect(
                windowX,
                posY,
                windowWidth,
                windowHeight,
                screenBounds);
        windowParams.width = placed.width();
        windowParams.height = placed.height();
        windowParams.x = placed.left;
        windowParams.y = placed.top;

        if (attached) {
            try {
                windowManager.updateViewLayout(root, windowParams);
            } catch (RuntimeException ignored) {
                // A failed update tears the controls down for good rather than only hiding them.
                destroy();
            }
        }
    }

}
