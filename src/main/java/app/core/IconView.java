/*
 * Draws a small line icon chosen by iconType on a 24 by 24 design grid scaled to fill the view's
 * padded area. Types 0, 1, 2, 4, 5 and 9 have their own drawings. Any other value draws a speech
 * bubble with a question mark. The stroke paint is set up once in the constructor.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

import com.cymetia.recognition.prototype.MainActivity;

public final class IconView extends View {
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final int iconType;

  public IconView(MainActivity context, int type, int color) {
    super(context);
    this.iconType = type;
    paint.setColor(color);
    paint.setStyle(Paint.Style.STROKE);
    // The width is in grid units and scales with the canvas: in a 48-pixel view the stroke is
    // about 2.7 pixels.
    paint.setStrokeWidth(1.35f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  @Override
  public final void onDraw(Canvas c) {
    c.save();
    float w = getWidth() - getPaddingLeft() - getPaddingRight(), h = getHeight() - getPaddingTop() - getPaddingBottom();
    c.translate(getPaddingLeft(), getPaddingTop());
    // For a 48 by 48 view without padding both factors are 2, so grid point (22, 22) lands at
    // pixel (44, 44).
    c.scale(w / 24f, h / 24f);
    Paint p = paint;
    if (iconType == 0) {
      // x and y each take 7 and 13, giving four 4-unit squares inside the corner brackets drawn
      // next.
      for (int y = 7; y < 18; y += 6) for (int x = 7; x < 18; x += 6) c.drawRect(x, y, x + 4, y + 4, p);
      c.drawLine(2, 8, 2, 2, p);
      c.drawLine(2, 2, 8, 2, p);
      c.drawLine(16, 2, 22, 2, p);
      c.drawLine(22, 2, 22, 8, p);
      c.drawLine(2, 16, 2, 22, p);
      c.drawLine(2, 22, 8, 22, p);
      c.drawLine(16, 22, 22, 22, p);
      c.drawLine(22, 22, 22, 16, p);
    } else if (iconType == 1) {
      android.graphics.Path bag = new android.graphics.Path();
      bag.moveTo(4, 18);
      bag.lineTo(6, 14);
      bag.lineTo(6, 9);
      bag.cubicTo(6, 1, 18, 1, 18, 9);
      bag.lineTo(18, 14);
      bag.lineTo(20, 18);
      bag.close();
      c.drawPath(bag, p);
      c.drawArc(9, 18, 15, 23, 0, 180, false, p);
    } else if (iconType == 2) {
      // y runs 5, 12 and 19, giving three lines whose knobs sit at x 8, 15 and 8.
      for (int y = 5; y < 22; y += 7) {
        c.drawLine(3, y, 21, y, p);
        c.drawCircle(y == 12 ? 15 : 8, y, 2.3f, p);
      }
    } else if (iconType == 4) {
      c.drawLine(3, 3, 3, 21, p);
      c.drawLine(3, 21, 22, 21, p);
      android.graphics.Path line = new android.graphics.Path();
      line.moveTo(5, 16);
      line.lineTo(10, 11);
      line.lineTo(14, 14);
      line.lineTo(21, 5);
      c.drawPath(line, p);
    } else if (iconType == 5) {
      c.drawCircle(12, 7, 4f, p);
      c.drawArc(3, 12, 21, 28, 180, 180, false, p);
    } else if (iconType == 9) {
      c.drawRoundRect(5, 3, 21, 22, 2, 2, p);
      c.drawLine(2, 8, 5, 11, p); c.drawLine(5, 11, 10, 6, p);
      c.drawLine(12, 9, 18, 9, p); c.drawLine(9, 15, 18, 15, p); c.drawLine(9, 19, 16, 19, p);
    } else {
      c.drawRoundRect(3, 3, 21, 19, 7, 7, p);
      c.drawLine(3, 15, 3, 23, p);
      c.drawLine(3, 23, 9, 19, p);
      // The shared paint switches to fill only for the glyph and goes back to stroke, because
      // later draws reuse it.
      p.setStyle(Paint.Style.FILL);
      p.setTextSize(14);
      p.setTypeface(Typeface.DEFAULT_BOLD);
      c.drawText("?", 8, 15, p);
      p.setStyle(Paint.Style.STROKE);
    }
    c.restore();
  }
}
