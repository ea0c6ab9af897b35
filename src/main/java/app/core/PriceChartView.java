/*
 * Draws price samples as dots joined by lines over four horizontal grid lines that carry
 * abbreviated price labels. No line is drawn between two samples when a recorded gap range lies
 * between them. A tap picks the sample nearest in x, stores its index for a highlight and passes
 * it to the listener. The samples, gap ranges and min and max bounds are public fields that this
 * class only reads, so whoever fills them also sets the scale.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.cymetia.recognition.prototype.MainActivity;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class PriceChartView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final ValueSink listener;
    public List<QuoteSnapshot> points = Collections.emptyList();
    public List<TimeRange> segments = Collections.emptyList();
    public int selectedIndex = -1;
    public double minPrice;
    public double maxPrice;
    public long minTime;
    public long maxTime;

    public PriceChartView(MainActivity activity, ValueSink listener) {
        super(activity);
        this.listener = listener;
        setFocusable(true);
        setContentDescription("历史价格折线图；轻触选择真实采样时点");
    }

    public final float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Maps a time into the plot, which runs from dp(58) to dp(12) short of the right edge. The
     * time span is floored at 1 ms, so if all samples share one time they all land on the left
     * edge. With minTime 1000 and maxTime 3000, a time of 2000 lands halfway across.
     */
    public final float x(long time) {
        float left = dp(58); float width = getWidth() - dp(70);
        float ratio = (float) ((double) (time - minTime) / Math.max(1L, maxTime - minTime));
        return width * ratio + left;
    }

    /**
     * Higher prices are drawn higher: maxPrice maps to dp(16) below the top and minPrice to dp(30)
     * above the bottom. A price range under 0.001 is floored, so a flat series does not divide by
     * zero.
     */
    public final float y(BigDecimal price) {
        float top = dp(16); float height = getHeight() - dp(46);
        float ratio = (float) ((maxPrice - price.doubleValue()) / Math.max(0.001, maxPrice - minPrice));
        return height * ratio + top;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStrokeWidth(dp(1));
        paint.setColor(MainScreen.COLOR_BORDER);
        for (int i = 0; i < 4; i++) {
            float top = dp(16); float height = getHeight() - dp(46);
            float yy = top + height * i / 3f;
            paint.setColor(MainScreen.COLOR_BORDER);
            canvas.drawLine(dp(58), yy, getWidth() - dp(12), yy, paint);
            if (!points.isEmpty()) {
                double value = maxPrice - (maxPrice - minPrice) * i / 3.0; paint.setTextSize(dp(10)); paint.setColor(MainScreen.COLOR_TEXT_DIM);
                // Values from 1e8 up are shown in 亿 and values from 1e4 up in 万, each with one
                // decimal, so 123456 prints as 12.3万.
                double a = Math.abs(value); String label = a >= 1e8
                        ? String.format(Locale.CHINA, "%.1f亿", value / 1e8)
                        : a >= 1e4 ? String.format(Locale.CHINA, "%.1f万", value / 1e4) : String.format(Locale.CHINA, "%.1f", value);
                canvas.drawText(label, dp(2), yy + dp(3), paint);
            }
        }
        paint.setTextSize(dp(11)); paint.setColor(MainScreen.COLOR_TEXT_DIM);
        if (points.isEmpty()) {
            canvas.drawText("无可用历史采样", dp(16), getHeight() / 2f, paint);
            return;
        }
        paint.setColor(MainScreen.COLOR_ACCENT); paint.setStrokeWidth(dp(2));
        QuoteSnapshot previous = null;
        for (QuoteSnapshot point : points) {
            // No connecting line across a recorded gap between two samples.
            boolean gap = false;
            if (previous != null) {
                for (TimeRange segment : segments) {
                    // A range counts as a gap when it overlaps the time between the two samples.
                    // With previous at 100, point at 200 and a range from 150 to 160, 150 < 200
                    // and 160 > 100, so no line is drawn, but the dot is still drawn.
                    if (segment.fromAt < point.observedEpochMillis && segment.toAt > previous.observedEpochMillis) {
                        gap = true;
                        break;
                    }
                }
            }
            if (previous != null && !gap) canvas.drawLine(x(previous.observedEpochMillis), y(previous.price),
                    x(point.observedEpochMillis), y(point.price), paint);
            canvas.drawCircle(x(point.observedEpochMillis), y(point.price), dp(2), paint);
            previous = point;
        }
        if (selectedIndex >= 0) {
            QuoteSnapshot point = points.get(selectedIndex); paint.setColor(0xFFF6CE78);
            canvas.drawCircle(x(point.observedEpochMillis), y(point.price), dp(5), paint);
        }
        paint.setTextSize(dp(10)); paint.setColor(MainScreen.COLOR_TEXT_DIM);
        canvas.drawText("采样折线 · 空缺不补价", dp(58), getHeight() - dp(6), paint);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Every event other than up returns true, which keeps the later events of the gesture,
        // including the up, coming to this view.
        if (event.getAction() != MotionEvent.ACTION_UP) return true;
        if (points.isEmpty()) { super.performClick(); return true; }
        float best = Float.MAX_VALUE;
        // Only horizontal distance is compared, and the strict less-than keeps the earlier sample
        // when two are equally close.
        for (int i = 0; i < points.size(); i++) { QuoteSnapshot q = points.get(i);
            float d = Math.abs(x(q.observedEpochMillis) - event.getX());
            if (d < best) { best = d; selectedIndex = i; } }
        QuoteSnapshot selected = points.get(selectedIndex);
        listener.accept(selected);
        invalidate();
        super.performClick();
        return true;
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

}
