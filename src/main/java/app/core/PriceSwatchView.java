/*
 * Draws a strip of four sample price labels with the current price settings, so each tier color
 * can be seen at once. Cells are recolored on every redraw, and labels are drawn only while the
 * overlay flag is on.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.math.BigDecimal;
import java.util.Collections;

public final class PriceSwatchView extends View {
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint dividerPaint = new Paint(1);
    public final Paint swatchPaint = new Paint(1);
    public final PriceSettingsPanel style;

    public PriceSwatchView(PriceSettingsPanel panel) {
        super(panel.activity);
        style = panel;
        setContentDescription("价格颜色样式预览");
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(panel.dp(1));
        textPaint.setColor(MainScreen.COLOR_TEXT);
        dividerPaint.setColor(0xee081619);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float density = this.getResources().getDisplayMetrics().density;
        // Three 6 dp gaps take 18 dp, and the rest is split into four equal cells. For example, if
        // dp(18) is 18 px on a 418 px view, each cell is 100 px.
        float cellWidth = (getWidth() - style.dp(18)) / 4f;
        textPaint.setTextSize(style.settings.getLabelFontSize() * density);
        ColorScheme config = style.settings.getPriceConfig();
        // Each label is what PriceCatalog.formatWan gives for its price, e.g. 6800 → "0.68w". The
        // four prices fall in tiers 0 to 3 in order.
        String[] labels = {"0.68w", "2.79w", "16.27w", "26.48w"}; long[] prices = {6800, 27900, 162_700, 264_800};
        for (int i = 0; i < 4; i++) {
            RectF rect = new RectF(i * (cellWidth + style.dp(6)), style.dp(4), i * (cellWidth + style.dp(6)) + cellWidth, getHeight() - style.dp(4));
            String label = labels[i]; BigDecimal price = BigDecimal.valueOf(prices[i]);
            // Tier index is 0 below 10000, 1 below 30000, 2 below 200000, and 3 otherwise, so
            // 162700 picks tierColors[2].
            swatchPaint.setColor(price == null ? 0xff8b9c9f : config.tierColors[price.compareTo(BigDecimal.valueOf(10_000)) < 0 ? 0 : price.compareTo(BigDecimal.valueOf(30_000)) < 0 ? 1 : price.compareTo(BigDecimal.valueOf(200_000)) < 0 ? 2 : 3]);
            if (style.settings.getFlag("overlay_enabled")) FrameSource.drawLabel(canvas, "样式示例", rect, density, strokePaint, textPaint, dividerPaint, Collections.emptySet(), null, style.settings.getFlag("label_names"), style.settings.getFlag("label_boxes"), label, swatchPaint, config, config.labelPrices, null);
        }
    }
}
