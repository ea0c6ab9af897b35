/*
 * Draws a preview of the overlay label style in three side-by-side slots, using fixed sample item
 * names with a quantity of 1 each. For each slot it fills a rounded card and a circle and asks the
 * PriceSyncManager snapshot for a quote. It colors the label box from the current ColorScheme.
 * When overlay_enabled is set, it draws the label through FrameSource.drawLabel, using the name
 * and box flags from settings. Settings and colors are read again on every draw, so the preview
 * follows changes once the view is invalidated.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.cymetia.recognition.prototype.MainActivity;

public final class OverlayPreviewView extends View {
    public final PriceSyncManager theme;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final MainScreen owner;

    public OverlayPreviewView(MainScreen activity, MainActivity context) {
        super(context);
        owner = activity;
        theme = PriceSyncManager.getInstance(context);
        setContentDescription("悬浮标注样式预览");
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(activity.dp(1));
        textPaint.setColor(MainScreen.COLOR_TEXT);
        boxPaint.setColor(FrameSource.COLOR_AMBER);
        shadowPaint.setColor(0xee081619);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        // The font size setting is multiplied by screen density. For example, a setting of 12 on a
        // density 2.0 screen gives 24 px text.
        textPaint.setTextSize(owner.settings.getLabelFontSize() * density);
        // The three slots share the width left after two 8 dp gaps. For a 1000 px view at density
        // 2, each slot is (1000 − 32) / 3 ≈ 322.7 px wide.
        float width = (getWidth() - owner.dp(16)) / 3f;
        String[] names = {"军用网络模块", "发条八音盒", "血氧仪"};
        int[] counts = {1, 1, 1};
        ColorScheme colors = owner.settings.getPriceConfig();
        for (int index = 0; index < 3; index++) {
            // Slot index starts at index × (width + 8 dp). Slot 2 therefore ends at 3 × width + 16
            // dp, which is exactly the view width.
            float left = index * (width + owner.dp(8));
            // Each slot runs from 8 dp below the top of the view to 6 dp above the bottom.
            RectF slot = new RectF(left, owner.dp(8), left + width, getHeight() - owner.dp(6));
            fillPaint.setColor(MainScreen.COLOR_SURFACE);
            canvas.drawRoundRect(slot, owner.dp(7), owner.dp(7), fillPaint);
            fillPaint.setColor(MainScreen.COLOR_BORDER);
            canvas.drawCircle(slot.centerX(), slot.centerY() + owner.dp(10), owner.dp(17), fillPaint);
            // The quote uses the current time and the scheme's singleCell setting. The
            // AmountResult it returns gives both the box color and the label text.
            AmountResult result = theme.snapshot.quote(names[index], false, System.currentTimeMillis(),
                    colors.singleCell, counts[index], false, 0);
            boxPaint.setColor(colors.colorFor(result));
            // With the overlay flag off, only the cards and circles are drawn.
            if (owner.settings.getFlag("overlay_enabled")) {
                FrameSource.drawLabel(canvas, names[index], slot,
                        density, strokePaint, textPaint, shadowPaint, null, null, owner.settings.getFlag("label_names"),
                        owner.settings.getFlag("label_boxes"), result.text, boxPaint, colors,
                        colors.labelPrices, null);
            }
        }
    }
}
